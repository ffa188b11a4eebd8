/*
 * Holds one row of the refund_order table as a MyBatis-Plus entity. Lombok generates getters,
 * setters, equals, hashCode, toString, a builder and both constructors. Rows are filled either by
 * the mapper on reads or through the builder or setters before a write.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("refund_order")
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class RefundOrder {

    /**
     * Leave this null before an insert, because the AUTO id type lets the database's
     * auto-increment column assign the key.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * Stored as Integer, like gmtModify and gmtOrder, while gmtRefund and gmtReturn are Long, so
     * bring these times to one type before comparing them.
     */
    @Column(name = "gmt_create")
    private Integer gmtCreate;

    @Column(name = "gmt_modify")
    private Integer gmtModify;

    /** 下单时间 **/
    @Column(name = "gmt_order")
    private Integer gmtOrder;

    /** 订单id **/
    @Column(name = "order_id")
    private Long orderId;

    @Column(name = "order_title")
    private String orderTitle;

    /** 退款原因（枚举值） **/
    private Integer reason;

    /** 退款原因描述 **/
    private String description;

    /** 订单总金额(包含赠送课) **/
    @Column(name = "total_fee")
    private Long totalFee;

    /** 订单实际金额 **/
    @Column(name = "limit_fee")
    private Long limitFee;

    @Column(name = "refund_fee")
    private Long refundFee;

    @Column(name = "service_fee")
    private Long serviceFee;

    /** 退款类型（枚举值） -1旧数据，无法识别 1在线原路返回 2线下返回 3第三方渠道 **/
    @Column(name = "refund_type")
    private Integer refundType;

    /** 退款渠道 **/
    @Column(name = "refund_channel")
    private Integer refundChannel;

    /** 第三方退款单号 **/
    @Column(name = "third_refund_no")
    private String thirdRefundNo;

    /** 退款状态(枚举值) -1等待卖家同意 1卖家已退款 3特殊状态 4退款关闭 **/
    private Integer state;

    /** 退款时间 **/
    @Column(name = "gmt_refund")
    private Long gmtRefund;

    /**
     * Read together with buyerType, which is kept in a separate column.
     */
    @Column(name = "buyer_id")
    private Long buyerId;

    @Column(name = "buyer_type")
    private Integer buyerType;

    /** 扩展字段 **/
    private String ext;

    @Column(name = "refund_tag_id")
    private Long refundTagId;

    /** 可退金额 **/
    @Column(name = "refundable_fee")
    private Long refundableFee;

    /** 是否返课 0未返课 1已返课 **/
    @Column(name = "return_state")
    private Integer returnState;

    /**
     * Belongs with returnState, which records whether the course has been returned.
     */
    @Column(name = "gmt_return")
    private Long gmtReturn;

    /** 已退次数 **/
    @Column(name = "refund_count")
    private Integer refundCount;

    /** 订单类型 **/
    @Column(name = "order_type")
    private String orderType;


}
