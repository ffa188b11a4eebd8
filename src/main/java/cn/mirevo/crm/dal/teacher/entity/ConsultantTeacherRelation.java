/*
 * Maps one consultant_teacher_relation row: a link between a consultant (userId) and a teacher
 * under a merchant. The row carries three independent tracks. The collect track has a flag and its
 * time. The call track has a flag, the number of attempts, the number of connected calls and the
 * last call time. The arrange track has a flag, a count and the last arrangement time. Every flag,
 * isDeleted included, is an Integer column rather than a boolean.
 */
package cn.mirevo.crm.dal.teacher.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 顾问与老师的关系（收藏、拨打、排课）
 */
@Data
@Table(name = "consultant_teacher_relation")
public class ConsultantTeacherRelation {

    /**
     * Identity key that the database generates on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 编号
     */
    private String num;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * 顾问id
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 老师id
     */
    @Column(name = "teacher_id")
    private Long teacherId;

    /**
     * 是否收藏
     */
    @Column(name = "is_collect")
    private Integer isCollect;

    /**
     * 收藏时间
     */
    @Column(name = "collect_time")
    private Date collectTime;

    /**
     * 是否拨打过
     */
    @Column(name = "is_call")
    private Integer isCall;

    /**
     * 拨打次数
     */
    @Column(name = "total_call_count")
    private Integer totalCallCount;

    /**
     * 接通次数
     */
    @Column(name = "total_call_success_count")
    private Integer totalCallSuccessCount;

    /**
     * 最近拨打时间
     */
    @Column(name = "recent_call_time")
    private Date recentCallTime;

    /**
     * 是否排过课
     */
    @Column(name = "is_arrange")
    private Integer isArrange;

    /**
     * 排课次数
     */
    @Column(name = "total_arrange_count")
    private Integer totalArrangeCount;

    /**
     * 最近排课时间
     */
    @Column(name = "recent_arrange_time")
    private Date recentArrangeTime;

    /**
     * Integer flag column, like isCollect, isCall and isArrange.
     */
    @Column(name = "is_deleted")
    private Integer isDeleted;

    /**
     * Row times for creation and the last change.
     */
    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;
}
