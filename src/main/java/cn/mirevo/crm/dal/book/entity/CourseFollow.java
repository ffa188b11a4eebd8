/*
 * Maps one row of course_follow, a follow-up note on a course booking; Lombok @Data supplies the
 * accessors, equals, hashCode and toString.
 */
package cn.mirevo.crm.dal.book.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 约课跟进记录
 */
@Data
@Table(name = "course_follow")
public class CourseFollow {

    /**
     * Identity key filled in by the database on insert; null on a new object.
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
     * 上课状态
     */
    @Column(name = "attend_course_status")
    private Integer attendCourseStatus;

    /**
     * 跟进原因
     */
    @Column(name = "follow_reason")
    private String followReason;

    /**
     * 缺课标记 @SkipCourseTypeEnum
     */
    @Column(name = "skip_course_type")
    private Integer skipCourseType;

    /**
     * Audit columns: creator and creation time, followed by last updater and update time.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
