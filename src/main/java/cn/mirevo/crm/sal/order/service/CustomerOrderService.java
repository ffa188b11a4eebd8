/*
 * Declares customer order operations: listing orders, counting received leads and orders, adding
 * an order that returns lead info, and refreshing a stored order, either plainly or by rule type
 * alongside an add request.
 */
package cn.mirevo.crm.sal.order.service;

import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.dal.dto.CustomerAndOrderStatic;
import cn.mirevo.crm.dal.order.entity.CustomerOrder;
import cn.mirevo.crm.sal.order.service.dto.req.CustomerOrderListReq;
import cn.mirevo.crm.sal.order.service.dto.req.OrderAddReq;
import cn.mirevo.crm.sal.order.service.dto.req.OrderListReq;
import cn.mirevo.crm.sal.order.service.dto.resp.OrderListResp;

import java.util.List;

public interface CustomerOrderService {
    List<OrderListResp> list(final OrderListReq req);
    /**
     * Overload chosen by request type: the OrderListReq form lists one lead's orders, while this
     * form filters by product, customer and order time.
     */
    List<OrderListResp> list(CustomerOrderListReq req);
    /**
     * 获取接收线索及订单数
     */
    CustomerAndOrderStatic countCustomerAndOrder();

    /**
     * 添加订单
     *
     * @param req 添加订单参数
     * @return 线索信息
     */
    CrmLeadsInfoResp add(OrderAddReq req);
    /**
     * 刷新订单
     */
    void refresh(CustomerOrder customerOrder);

    /**
     * 根据规则类型刷新订单
     */
    void refreshByRuleType(CustomerOrder customerOrder,OrderAddReq addReq);


}
