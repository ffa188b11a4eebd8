/*
 * Maps one row of table t_promotion_record for MyBatis-Plus, tying a promotion's course and order
 * to its promoter and buyer along with status codes, the order amount and integer timestamps.
 * Lombok generates accessors, equals, hashCode, toString, a builder and both constructors.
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

@TableName("t_promotion_record")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TPromotionRecord {

    /**
     * With AUTO, inserts leave the key to the database's auto-increment.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    /**
     * 营销活动id
     */
    @Column(name = "course_id")
    private Long courseId;
    /**
     * 当前阶段下单id
     */
    @Column(name = "order_id")
    private Long orderId;
    /**
     * 活动来源
     */
    @Column(name = "promotion_from")
    private Integer promotionFrom;
    /**
     * 推广者id
     */
    private Long promoter;
    /**
     * 推广者类型
     */
    @Column(name = "promoter_type")
    private Integer promoterType;
    /**
     * 转介绍状态
     */
    private Integer state;
    /**
     * 创建时间
     */
    @Column(name = "gmt_create")
    private Integer gmtCreate;
    /**
     * 最后一次修改订单的时间
     */
    @Column(name = "gmt_modify")
    private Integer gmtModify;
    /**
     * 购买者id
     */
    @Column(name = "buyer_id")
    private Integer buyerId;
    /**
     * 购买者类型
     */
    @Column(name = "buyer_type")
    private Integer buyerType;
    /**
     * 转介绍阶段
     */
    @Column(name = "course_phase")
    private String coursePhase;
    /**
     * 下单的订单状态
     */
    @Column(name = "order_status")
    private String orderStatus;
    /**
     * 订单金额
     */
    @Column(name = "order_total_fee")
    private Integer orderTotalFee;
    @Column(name = "real_course_id")
    private Long realCourseId;
    /**
     * 回放标志
     */
    @Column(name = "playback_flag")
    private Integer playbackFlag;
    /**
     * 内部流转数据
     */
    @Column(name = "inner_data")
    private Integer innerData;
}
