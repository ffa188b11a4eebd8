/*
 * Maps one row of the t_recharge_form table to a plain data object for MyBatis-Plus. Lombok
 * supplies accessors, equals/hashCode, toString, a builder, and both an empty and an all-fields
 * constructor, and the class has no logic of its own.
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

@TableName("t_recharge_form")
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TRechargeForm {
    /**
     * The key comes from the database's auto-increment column, so leave it null when building a
     * new row.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "user_type")
    private Integer userType;

    @Column(name = "account_id")
    private Long accountId;

    @Column(name = "account_type")
    private String accountType;

    private Long amount;

    @Column(name = "amount_type")
    private Integer amountType;

    @Column(name = "recharge_type")
    private Integer rechargeType;

    private Long balance;

    @Column(name = "payment_order_id")
    private Long paymentOrderId;

    @Column(name = "payment_order_type")
    private Integer paymentOrderType;

    @Column(name = "pay_channel")
    private Integer payChannel;

    /**
     * The gmt fields here and below are Integer rather than a date type, so any conversion happens
     * outside this class.
     */
    @Column(name = "gmt_paid")
    private Integer gmtPaid;

    private Integer state;

    @Column(name = "deal_charge_ratio")
    private Integer dealChargeRatio;

    @Column(name = "gmt_create")
    private Integer gmtCreate;

    @Column(name = "gmt_modify")
    private Integer gmtModify;

    @Column(name = "withdraw_ratio")
    private Integer withdrawRatio;

    private Integer channel;

    @Column(name = "gmt_expire")
    private Integer gmtExpire;
}
