/** Stand-in for the maker's customer center (cn.mirevo.customer.center): order statistics of one customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 客户的订单统计
 */
@Data
public class OrderStatisticsResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 客户编号 */
    private String customerNum;

    /** 订单数 */
    private Integer orderCount;

    /** 实收总额(分) */
    private Long totalPaidAmount;

    /** 退款总额(分) */
    private Long totalRefundAmount;

    /** 最近订单号 */
    private String lastOrderNo;

    /** 最近下单时间 */
    private Date lastOrderTime;
}
