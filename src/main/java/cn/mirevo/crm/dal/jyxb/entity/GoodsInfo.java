/*
 * Maps a goods_info row to a data object that holds only the auto-increment id and the goods name.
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
 * 商品
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("goods_info")
public class GoodsInfo {

    /**
     * This is an Integer, while TOrderItem.goodsId is a Long, and Integer.equals(Long) is always
     * false, so convert one side before comparing them.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    /**
     * 商品名称
     */
    @Column(name = "goods_name")
    private String goodsName;
}
