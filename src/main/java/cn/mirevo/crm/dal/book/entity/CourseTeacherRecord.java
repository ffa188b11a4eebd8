/*
 * Maps one row of course_teacher_record, which ties a teacher to a course booking within a
 * business. It has creation audit columns only and no update columns.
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
 * 约课的老师记录
 */
@Data
@Table(name = "course_teacher_record")
public class CourseTeacherRecord {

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
     * 老师id
     */
    @Column(name = "teacher_id")
    private Long teacherId;

    /**
     * Creator id and creation time are the only audit fields.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;
}
