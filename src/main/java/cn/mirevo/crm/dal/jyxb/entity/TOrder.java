package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.persistence.Column;

/**
 * 订单表
 */
@Data
@NoArgsConstructor
@Builder
@AllArgsConstructor
@TableName("t_order")
public class TOrder {

    /**
     * 订单id
     */
    @TableId(value = "order_id", type = IdType.AUTO)
    @Column(name = "order_id")
    private Long orderId;
    /**
     * 订单来源
     */
    @Column(name = "order_type")
    private String orderType;
    /**
     * 对外关联id（如试听订单对应的学号）
     */
    @Column(name = "ext_order_id")
    private String extOrderId;
    /**
     * 实际支付方标识
     */
    @Column(name = "seller_id")
    private Long sellerId;
    /**
     * 实际支付方类型（0：学生 1：机构）
     */
    @Column(name = "seller_type")
    private Integer sellerType;
    /**
     * 购买的学生id
     */
    @Column(name = "buyer_id")
    private Long buyerId;
    /**
     * 购买方类型
     */
    @Column(name = "buyer_type")
    private Integer buyerType;
    /**
     * 订单状态（待支付，预定，失败，关闭,结算中断，已结算，已取消，已完成，待开课，交易成功，交易关闭）
     */
    private String status;
    /**
     * 商品原单价
     */
    private Long price;
    /**
     * 数量
     */
    private Integer amount;
    /**
     * 原金额
     */
    @Column(name = "total_fee")
    private Long totalFee;
    /**
     * 折扣减免金额
     */
    @Column(name = "discount_fee")
    private Long discountFee;
    /**
     * 折扣类型
     */
    @Column(name = "discount_type")
    private String discountType;
    /**
     * 折扣ID
     */
    @Column(name = "discount_id")
    private Long discountId;
    /**
     * 手续费
     */
    @Column(name = "deal_charge")
    private Long dealCharge;
    /**
     * 创建时间戳
     */
    @Column(name = "gmt_create")
    private Long gmtCreate;
    /**
     * 修改时间戳
     */
    @Column(name = "gmt_modify")
    private Long gmtModify;
    /**
     * 描述
     */
    private String description;
    /**
     * 业务id(如班级id)
     */
    @Column(name = "biz_id")
    private Long bizId;
    /**
     * 名称
     */
    private String title;
    /**
     * 扩展字段
     */
    private String ext;
    /**
     * 报课时使用
     * 0-试听 1-体验课 2-班次报名 3-修改报名 4-退课  5-赠课 6-修改赠课
     */
    @Column(name = "order_class")
    private Integer orderClass;
    /**
     * 报课时使用
     * 收货地址
     */
    @Column(name = "address_id")
    private String addressId;
    /**
     * 报课时使用
     * 物流编号
     */
    @Column(name = "logistics_no")
    private String logisticsNo;
    /**
     * 报课使用
     * 物流状态
     */
    @Column(name = "logistics_state")
    private Integer logisticsState;
    /**
     * 报课时使用
     * 发货时间
     */
    @Column(name = "gmt_delivery")
    private Long gmtDelivery;
    /**
     * 校区
     */
    @Column(name = "pay_channel")
    private String payChannel;
    /**
     * 推广人
     */
    @Column(name = "promoter_id")
    private Long promoterId;
    /**
     * 推广人类型
     */
    @Column(name = "promoter_type")
    private Integer promoterType;
    /**
     * 来源：线上\线下\手动
     */
    @Column(name = "order_source")
    private Integer orderSource;

}
