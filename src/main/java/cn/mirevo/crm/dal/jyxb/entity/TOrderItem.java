/*
 * Maps one line of an order in t_order_item: the goods, the unit price and the quantity, linked to
 * its order through orderId. Price here is a Long, but CoursePlan.price is a Double in yuan, so
 * check the units before comparing the two.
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
 * 订单明细
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("t_order_item")
public class TOrderItem {

    /**
     * The database generates this key, and it stays null until the row is inserted.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 订单id
     */
    @Column(name = "order_id")
    private Long orderId;

    /**
     * 商品id
     */
    @Column(name = "goods_id")
    private Long goodsId;

    /**
     * 单价
     */
    private Long price;

    /**
     * 数量
     */
    private Integer amount;
}
