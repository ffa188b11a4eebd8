/*
 * Declares one operation that turns an order-record request into a list of order-record responses.
 */
package cn.mirevo.crm.jyxb.service;

import cn.mirevo.crm.jyxb.dto.req.OrderRecordReq;
import cn.mirevo.crm.jyxb.dto.resp.OrderRecordResp;

import java.util.List;

public interface OrderService {
    /**
     * 订单列表
     */
    List<OrderRecordResp> orderRecord(OrderRecordReq req);
}
