/** Stand-in for the maker's customer center (cn.mirevo.customer.center): order amounts of one customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户的订单金额汇总
 */
@Data
public class CustomerOrderAmountResq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 客户编号 */
    private String customerNum;

    /** 订单数 */
    private Integer orderCount;

    /** 实收金额(分) */
    private Long paidAmount;

    /** 退款金额(分) */
    private Long refundAmount;
}
