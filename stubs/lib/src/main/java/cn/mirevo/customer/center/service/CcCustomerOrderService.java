/** Stand-in for the maker's customer center (cn.mirevo.customer.center): orders of customers and their pay/refund amounts; written from how this code uses it. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.OrderStatisticsResp;
import cn.mirevo.customer.center.dto.req.QueryOrderListReq;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.PayAmountReq;
import cn.mirevo.customer.center.dto.req.order.RefundReq;
import cn.mirevo.customer.center.dto.resp.CustomerAndOrderResp;
import cn.mirevo.customer.center.dto.resp.CustomerOrderAmountResq;
import cn.mirevo.customer.center.dto.resp.CustomerOrderInfoResp;
import cn.mirevo.customer.center.dto.resp.CustomerOrderSimpleInfoResp;
import cn.mirevo.customer.center.dto.resp.PageCustomerOrderResp;
import cn.mirevo.customer.center.dto.resp.PageOrderListResp;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 客户订单服务，金额单位为分
 */
public interface CcCustomerOrderService {

    /**
     * 客户的订单，下单时间倒序分页
     */
    PageCustomerOrderResp queryByCustomerNum(Long bizId, List<String> customerNums, PageDto pageDto);

    /**
     * 成员成单的订单，按商品名称、客户、下单时间（毫秒）筛选，下单时间倒序分页
     */
    PageCustomerOrderResp queryCustomerOrderList(Long bizId, Long userId, String skuName, List<String> customerNums,
                                                 Long orderTimeBegin, Long orderTimeEnd, PageDto pageDto);

    /**
     * 成员成单的客户和订单数，按商品名称、下单时间（毫秒）筛选
     */
    CustomerAndOrderResp countCustomerAndOrder(Long bizId, Long userId, String skuName, Long orderTimeBegin,
                                               Long orderTimeEnd);

    /**
     * 各客户的订单统计
     */
    List<OrderStatisticsResp> queryByCustomerNums(Long bizId, Collection<String> customerNums);

    /**
     * 客户的订单，成员为空时不限成员
     */
    List<CustomerOrderInfoResp> queryOrderListByUserAndCustomerNums(Long bizId, Long userId,
                                                                    Collection<String> customerNums);

    /**
     * 各客户的订单金额汇总
     */
    List<CustomerOrderAmountResq> sumAmountByCustomerNum(Long bizId, Collection<String> customerNums);

    /**
     * 各客户在某成员名下的订单金额汇总
     */
    List<CustomerOrderAmountResq> sumAmountByUserAndCustomerNum(Long bizId, Long userId,
                                                                Collection<String> customerNums);

    /**
     * 客户的首单，没有订单时 null
     */
    CustomerOrderSimpleInfoResp queryCustomerFirstOrderSimpleInfoByCustomerNums(Long bizId, String customerNum);

    /**
     * 按下单时间统计各成员的实收金额：成员id -> 金额
     */
    Map<Long, Long> countPayAmountByOrderTime(PayAmountReq req);

    /**
     * 按退款时间统计各成员的退款金额：成员id -> 金额
     */
    Map<Long, Long> countRefundAmount(RefundReq req);

    /**
     * 各成员在时间段内实收不低于 leastAmount 的订单的客户：成员id -> 客户编号
     */
    Map<Long, List<String>> countCustomers(Long bizId, Date startTime, Date endTime, Set<Long> userIds,
                                           Long leastAmount);

    /**
     * 符合订单条件的客户编号
     */
    List<String> queryAllOrderCustomers(OrderReq req);

    /**
     * 客户的订单列表，按请求里的分页
     */
    PageOrderListResp orderList(QueryOrderListReq req);
}
