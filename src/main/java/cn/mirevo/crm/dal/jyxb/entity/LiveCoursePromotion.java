/*
 * Holds one row of the live_course_promotion table, which records a paid live-course order
 * together with its course, student, teacher, and the follow-up and ownership user it is credited
 * to. MyBatis-Plus binds the class to the table, and the database assigns id by auto-increment on
 * insert, so id stays null until then. Lombok generates the accessors, a builder, and constructors
 * with no arguments and with all arguments. Column names are declared with javax.persistence
 * @Column annotations alongside the MyBatis-Plus ones. Order, create and modify times are held as
 * Long values rather than date types.
 */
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
 * <p>
 * 直播课程推广信息
 * </p>
 *
 */
@Data
@TableName("live_course_promotion")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LiveCoursePromotion {

    /**
     * id
     *
     */
    @TableId(value = "id",type = IdType.AUTO)
    private Long id;

    /**
     * 订单id
     *
     */
    @Column(name = "order_id")
    private Long orderId;

    /**
     * 订单类型 new：新订单  renew:续费
     *
     */
    @Column(name = "order_type")
    private String orderType;

    /**
     * 购课分类 1：定金 3:全款
     *
     */
    @Column(name = "order_class")
    private Integer orderClass;

    /**
     * 订单状态 SUCCESS：支付成功 PARTREFUND:退费
     *
     */
    @Column(name = "order_status")
    private String orderStatus;

    /**
     * 支付方式
     *
     */
    @Column(name = "pay_channel")
    private String payChannel;

    /**
     * 课程id
     *
     */
    @Column(name = "course_id")
    private Long courseId;

    /**
     * 是否是内部直播课
     *
     */
    @Column(name = "inner_course")
    private Integer innerCourse;

    /**
     * 支付金额
     *
     */
    @Column(name = "total_pay")
    private Long totalPay;

    /**
     * 购买学生id
     *
     */
    @Column(name = "student_id")
    private Long studentId;

    /**
     * 授课老师id
     *
     */
    @Column(name = "teacher_id")
    private Long teacherId;

    /**
     * 首次下单是，友拓客信息是否链接上crm 1：未上 2：上
     *
     */
    @Column(name = "promotion_from")
    private Integer promotionFrom;

    /**
     * 跟单意向 1: 有跟单  2:无跟单
     *
     */
    @Column(name = "link_order")
    private Integer linkOrder;

    /**
     * 跟单信息
     *
     */
    @Column(name = "link_user_id")
    private Long linkUserId;

    /**
     * 跟单人类型 1:员工  2.渠道 3.公海
     *
     */
    @Column(name = "link_user_type")
    private Integer linkUserType;

    /**
     * 归属信息
     *
     */
    @Column(name = "belong_user_id")
    private Long belongUserId;

    /**
     * 归属人类型 1:员工  2.渠道 3.公海
     *
     */
    @Column(name = "belong_user_type")
    private Integer belongUserType;

    /**
     * 下单时间
     *
     */
    @Column(name = "gmt_order")
    private Long gmtOrder;

    /**
     * 创建时间
     *
     */
    @Column(name = "gmt_create")
    private Long gmtCreate;

    /**
     * 修改时间
     *
     */
    @Column(name = "gmt_modify")
    private Long gmtModify;

    private Integer deleted;

}
