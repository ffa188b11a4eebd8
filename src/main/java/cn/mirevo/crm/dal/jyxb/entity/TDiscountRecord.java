/*
 * Maps one row of t_discount_record to a MyBatis-Plus entity, with Lombok generating accessors,
 * equals/hashCode, toString, a builder and both constructors. Money is a Long count of 0.01 units,
 * so an amount of 1250 means 12.50 yuan. Times are raw Long timestamps. The amount field has no
 * @Column, so it maps by its field name.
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
 * Builder relies on the all-args constructor, while the no-args one lets the mapper instantiate
 * rows; with IdType.AUTO, discountId stays null until the database assigns it on insert.
 */
@TableName("t_discount_record")
@Data
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TDiscountRecord {

    /**
     * Id
     */
    @TableId(value ="discount_id", type = IdType.AUTO)
    @Column(name ="discount_id")
    private Long discountId;

    /**
     * 优惠类型
     */
    @Column(name ="discount_type")
    private String discountType;

    /**
     * 用户id
     */
    @Column(name ="user_id")
    private Long userId;

    /**
     * 用户类型
     */
    @Column(name ="user_type")
    private Integer userType;

    /**
     * 金额(0.01元)
     */
    private Long amount;

    /**
     * 业务id
     */
    @Column(name ="biz_id")
    private Long bizId;

    /**
     * 业务组合id
     */
    @Column(name ="composite_id")
    private Long compositeId;

    /**
     * 创建时间(时间戳)
     */
    @Column(name ="gmt_create")
    private Long gmtCreate;

    /**
     * 更新时间(时间戳)
     */
    @Column(name ="gmt_modify")
    private Long gmtModify;

}
