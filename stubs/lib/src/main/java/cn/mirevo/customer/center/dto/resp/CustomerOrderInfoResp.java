/** Stand-in for the maker's customer center (cn.mirevo.customer.center): one order of a customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 客户订单
 */
@Data
public class CustomerOrderInfoResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 订单号 */
    private String orderNo;

    /** 客户编号 */
    private String customerNum;

    /** 下单客户名称 */
    private String customerName;

    /** 产品线id */
    private Long productLineId;

    /** 商品编号 */
    private String skuNo;

    /** 商品名称 */
    private String skuName;

    /** 订单金额(分) */
    private Long orderAmount;

    /** 实收金额(分) */
    private Long paidAmount;

    /** 退款金额(分) */
    private Long refundAmount;

    /** 下单时间 */
    private Date orderTime;

    /** 退款时间 */
    private Date refundTime;

    /** 成单成员id */
    private Long userId;

    /** 创建人id */
    private Long createBy;
}
