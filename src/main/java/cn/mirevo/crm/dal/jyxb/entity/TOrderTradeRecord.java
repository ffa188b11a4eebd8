/*
 * Maps one row of t_order_trade_record to a MyBatis-Plus entity that holds an order's settled
 * trade money: buyer payment, seller receipt and fee, plus the discount applied. All amounts are
 * Long counts of 0.01 units, so a buyerPay of 9900 means 99.00 yuan. Times are raw Long
 * timestamps.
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
import lombok.ToString;

/**
 * orderId is the key, filled by the database on insert (IdType.AUTO), so builders leave it unset.
 * Lombok's equals compares every field, including that key.
 */
@TableName("t_order_trade_record")
@Data
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TOrderTradeRecord {

    /**
     * 订单id
     */
    @TableId(value ="order_id", type = IdType.AUTO)
    @Column(name ="order_id")
    private Long orderId;

    /**
     * 买家实际支付金额(0.01元)
     */
    @Column(name ="buyer_pay")
    private Long buyerPay;

    /**
     * 商家实际到账金额(0.01元)
     */
    @Column(name ="seller_get")
    private Long sellerGet;

    /**
     * 实际交易手续费(0.01元)
     */
    @Column(name ="deal_charge")
    private Long dealCharge;

    /**
     * 最终抵扣本金
     */
    @Column(name ="discount_id")
    private Long discountId;

    /**
     * 抵扣类型
     */
    @Column(name ="discount_type")
    private String discountType;

    /**
     * 最终抵扣金额
     */
    @Column(name ="discount_amount")
    private Long discountAmount;

    /**
     * 创建时间(时间戳)
     */
    @Column(name ="create_time")
    private Long createTime;

    /**
     * 最大更新时间(时间戳)
     */
    @Column(name ="modify_time")
    private Long modifyTime;

}
