/*
 * Declares one entry point that turns a received trade order message into lead information.
 */
package cn.mirevo.crm.sal.order.service;

import cn.mirevo.crm.common.dto.msg.TradeOrderMsg;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;

public interface TradeOrderService {

    /**
     * 接收交易订单消息
     * @param tradeOrderMsg 交易订单消息参数
     * @return CrmLeadsInfoResp
     */
    CrmLeadsInfoResp onReceive(final TradeOrderMsg tradeOrderMsg);
}
