/*
 * Order totals for one customer: the order count plus the collected and refunded sums, keyed by
 * customerId.
 */
package cn.mirevo.crm.dal.order.dto;

import lombok.Data;

/**
 * 客户订单金额汇总
 */
@Data
public class CustomerOrderAmount {

    private Long customerId;

    /**
     * 订单数
     */
    private Integer orderCount;

    /**
     * 收款金额
     */
    private Long paidAmount;

    /**
     * 退款金额
     */
    private Long refundAmount;
}
