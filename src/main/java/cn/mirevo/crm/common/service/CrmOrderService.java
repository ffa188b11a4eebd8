package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmOrderReq;

/**
 * Its single method writes to both crm_order and crm_leads_trade.
 */
public interface CrmOrderService {

    /**
     * 订单审核通过后同步CRM - 添加订单数据到 crm_order
     * 同时将客户绑定的最近已领取的线索转为自动转化成交，并记录到crm_leads_trade
     * @param req 订单信息
     */
    void addLeadsByOrder(CrmOrderReq req);
}
