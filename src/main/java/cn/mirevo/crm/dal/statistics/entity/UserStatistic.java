/*
 * Maps one user_statistic row: daily activity counters for one employee of a merchant and
 * department on statisticDate. The counters cover calls, lessons counted for students and for
 * teachers, recharges, refunds and first charges. Counts are Integer, money is Long in fen, and
 * call time is in seconds, so a 2.5-minute call adds 150 to callDuration and a 99.90 recharge adds
 * 9990 to rechargeAmount. needUpdate is an Integer flag column that marks a row for a new count.
 * The lesson counters are split three ways (normal, trial and student/teacher), so a single lesson
 * may show up in more than one of them.
 */
package cn.mirevo.crm.dal.statistics.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 员工每日统计
 */
@Data
@Table(name = "user_statistic")
public class UserStatistic {

    /**
     * Identity key that the database generates on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * 员工id
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 部门id
     */
    @Column(name = "dept_id")
    private Long deptId;

    /**
     * 统计日期
     */
    @Column(name = "statistic_date")
    private Date statisticDate;

    /**
     * 呼出次数
     */
    @Column(name = "total_call_count")
    private Integer totalCallCount;

    /**
     * 接通次数
     */
    @Column(name = "call_success_count")
    private Integer callSuccessCount;

    /**
     * 呼出客户数
     */
    @Column(name = "call_customer_count")
    private Integer callCustomerCount;

    /**
     * 接通客户数
     */
    @Column(name = "call_customer_success_count")
    private Integer callCustomerSuccessCount;

    /**
     * 通话时长(秒)
     */
    @Column(name = "call_duration")
    private Integer callDuration;

    /**
     * 正式课节数
     */
    @Column(name = "normal_lesson_count")
    private Integer normalLessonCount;

    /**
     * 试听课节数
     */
    @Column(name = "trail_lesson_count")
    private Integer trailLessonCount;

    /**
     * 学生正式课节数
     */
    @Column(name = "student_normal_lesson_count")
    private Integer studentNormalLessonCount;

    /**
     * 学生试听课节数
     */
    @Column(name = "student_trail_lesson_count")
    private Integer studentTrailLessonCount;

    /**
     * 老师全部课节数
     */
    @Column(name = "teacher_all_lesson_count")
    private Integer teacherAllLessonCount;

    /**
     * 老师正式课节数
     */
    @Column(name = "teacher_normal_lesson_count")
    private Integer teacherNormalLessonCount;

    /**
     * 老师试听课节数
     */
    @Column(name = "teacher_trail_lesson_count")
    private Integer teacherTrailLessonCount;

    /**
     * 充值笔数
     */
    @Column(name = "recharge_count")
    private Integer rechargeCount;

    /**
     * 充值金额(分)
     */
    @Column(name = "recharge_amount")
    private Long rechargeAmount;

    /**
     * 退款笔数
     */
    @Column(name = "refund_count")
    private Integer refundCount;

    /**
     * 退款金额(分)
     */
    @Column(name = "refund_amount")
    private Long refundAmount;

    /**
     * 学生首充笔数
     */
    @Column(name = "student_first_charge_count")
    private Integer studentFirstChargeCount;

    /**
     * 学生首充金额(分)
     */
    @Column(name = "student_first_charge_amount")
    private Long studentFirstChargeAmount;

    /**
     * 是否需要重新统计
     */
    @Column(name = "need_update")
    private Integer needUpdate;

    /**
     * Only the row times are kept; there are no creator or updater ids.
     */
    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;
}
