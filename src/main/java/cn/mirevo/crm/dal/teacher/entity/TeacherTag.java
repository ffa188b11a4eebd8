/*
 * Maps one teacher_tag row: a link from one teacher of a merchant to one tag, with audit fields.
 * tagId is held as text although teacherId is numeric, so comparisons must use the string form.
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
 * 老师标签
 */
@Data
@Table(name = "teacher_tag")
public class TeacherTag {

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
     * 老师id
     */
    @Column(name = "teacher_id")
    private Long teacherId;

    /**
     * 标签id
     */
    @Column(name = "tag_id")
    private String tagId;

    /**
     * Audit fields that record the creator and the last updater, with their times.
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
