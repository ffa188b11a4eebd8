/*
 * Reads refund data by business-side refund id: a record's refund status for a trade number, and
 * the per-refund set-amount records, returned either as a list or as a map keyed by a string.
 */
package cn.mirevo.crm.sal.performance.service;

import cn.mirevo.crm.sal.performance.dto.resp.RecordTradeNoStatus;
import cn.mirevo.crm.sal.performance.dto.resp.RefundSetAmountRecord;

import java.util.List;
import java.util.Map;

public interface RefundMongoService {

    /**
     * 根据tradeNo和refundId查询记录的退款状态
     */
    RecordTradeNoStatus queryRecordTradeNoStatusByTradeNo(String tradeNo, Long refundId);

    /**
     * 根据B端退款Id查询退款设置金额记录
     */
    Map<String, RefundSetAmountRecord> getRefundSetAmountMapByRefundId(Long refundId);

    /**
     * 根据B端退款Id查询退款设置金额记录
     */
    List<RefundSetAmountRecord> getRefundSetAmountRecordByRefundId(Long refundId);
}
