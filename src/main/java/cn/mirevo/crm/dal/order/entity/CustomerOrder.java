/*
 * Maps one customer_order row: an order linked to a merchant, the salesperson who closed it and
 * the customer, with its price and its running collected and refunded sums, all in fen.
 * useOrderChannelAlloc is marked exist = false, so MyBatis-Plus leaves it out of SQL and it only
 * travels with the object in memory. A price of 199.00 is stored as 19900.
 */
package cn.mirevo.crm.dal.order.entity;

import com.baomidou.mybatisplus.annotation.TableField;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 客户订单
 */
@Data
@Table(name = "customer_order")
public class CustomerOrder {

    /**
     * Identity key that the database fills on insert.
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
     * Held as text, unlike the numeric bizId.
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

    private String mobile;

    /**
     * 产品线id
     */
    @Column(name = "product_line_id")
    private Long productLineId;

    /**
     * 订单号
     */
    @Column(name = "order_no")
    private String orderNo;

    /**
     * 订单金额(分)
     */
    @Column(name = "order_price")
    private Long orderPrice;

    /**
     * 下单时间
     */
    @Column(name = "order_time")
    private Date orderTime;

    /**
     * 订单备注
     */
    @Column(name = "order_remark")
    private String orderRemark;

    /**
     * 商品编号
     */
    @Column(name = "sku_no")
    private String skuNo;

    /**
     * 商品名称
     */
    @Column(name = "sku_name")
    private String skuName;

    /**
     * 已收金额(分)
     */
    @Column(name = "paid_amount")
    private Long paidAmount;

    /**
     * 已退金额(分)
     */
    @Column(name = "refund_amount")
    private Long refundAmount;

    /**
     * 退款时间
     */
    @Column(name = "refund_time")
    private Date refundTime;

    /**
     * Audit columns that record the creator and the last updater, with their times.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;

    /**
     * 是否按订单渠道分配
     */
    @TableField(exist = false)
    private boolean useOrderChannelAlloc;
}
