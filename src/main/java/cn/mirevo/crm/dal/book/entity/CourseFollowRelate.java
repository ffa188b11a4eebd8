/*
 * Maps one row of course_follow_relate, which links a follow-up record and its booking to a
 * course. The fields after the audit columns (course type, price in fen, grade, subject and class
 * times) carry @TableField(exist = false). They are therefore not stored in this table, and
 * Obj2MapUtils.convert2Map leaves them out.
 */
package cn.mirevo.crm.dal.book.entity;

import com.baomidou.mybatisplus.annotation.TableField;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 约课跟进记录关联的课程
 */
@Data
@Table(name = "course_follow_relate")
public class CourseFollowRelate {

    /**
     * Database identity key; null until the row is inserted.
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
     * 约课记录id
     */
    @Column(name = "book_course_id")
    private Long bookCourseId;

    /**
     * 跟进记录id
     */
    @Column(name = "course_follow_id")
    private Long courseFollowId;

    /**
     * 关联的课程id
     */
    @Column(name = "course_id")
    private Long courseId;

    /**
     * Creator and creation time.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    /**
     * Last updater and update time.
     */
    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;

    /**
     * 课程类型
     */
    @TableField(exist = false)
    private Integer courseType;

    /**
     * 课程价格(分)
     */
    @TableField(exist = false)
    private Long coursePrice;

    /**
     * 年级
     */
    @TableField(exist = false)
    private Long gradeId;

    /**
     * 科目
     */
    @TableField(exist = false)
    private Long subjectId;

    /**
     * 上课时间
     */
    @TableField(exist = false)
    private Date startTime;

    /**
     * 下课时间
     */
    @TableField(exist = false)
    private Date endTime;
}
