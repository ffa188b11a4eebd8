/*
 * Maps t_user_order, a link row that joins a user id to an order id and records the creation time
 * in seconds. TOrderItem rows refer to the same orderId.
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

/**
 * 用户订单关系
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("t_user_order")
public class TUserOrder {

    /**
     * This database-generated key belongs to the link row and is separate from orderId.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 用户id
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 订单id
     */
    @Column(name = "order_id")
    private Long orderId;

    /**
     * 创建时间(秒)
     */
    @Column(name = "gmt_create")
    private Long gmtCreate;
}
