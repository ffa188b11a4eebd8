/*
 * Maps one customer_order_trade_log row: a single collection or refund against an order, linked by
 * orderNo and identified by its own tradeNo, with the channel it went through and its time.
 * tradeType separates the two directions (0 for a collection, 1 for a refund). Amounts are in fen,
 * so 12.34 is stored as 1234.
 */
package cn.mirevo.crm.dal.order.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 客户订单交易流水
 */
@Data
@Table(name = "customer_order_trade_log")
public class CustomerOrderTradeLog {

    /**
     * Identity key that the database generates on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 编号
     */
    private String num;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * The corp id is held as text.
     */
    @Column(name = "corp_id")
    private String corpId;

    /**
     * 成单人
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 客户id
     */
    @Column(name = "customer_id")
    private Long customerId;

    /**
     * 订单号
     */
    @Column(name = "order_no")
    private String orderNo;

    /**
     * 交易号
     */
    @Column(name = "trade_no")
    private String tradeNo;

    /**
     * 交易渠道
     */
    @Column(name = "trade_channel")
    private String tradeChannel;

    /**
     * 交易类型 0:收款 1:退款
     */
    @Column(name = "trade_type")
    private Integer tradeType;

    /**
     * 交易金额(分)
     */
    @Column(name = "trade_amount")
    private Long tradeAmount;

    /**
     * 交易时间
     */
    @Column(name = "trade_time")
    private Date tradeTime;

    /**
     * 交易备注
     */
    @Column(name = "trade_remark")
    private String tradeRemark;

    /**
     * Audit fields that record who created or last changed the row, and when.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
