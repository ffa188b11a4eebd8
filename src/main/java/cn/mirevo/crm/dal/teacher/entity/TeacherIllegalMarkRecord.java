/*
 * Maps one teacher_illegal_mark_record row: a violation mark that a user places on a teacher, with
 * its type and status. nickname and mobile are marked exist = false, so MyBatis-Plus leaves them
 * out of SQL. They hold the teacher's details only after a caller fills them in, for example from
 * the Teacher row with the same teacherId.
 */
package cn.mirevo.crm.dal.teacher.entity;

import com.baomidou.mybatisplus.annotation.TableField;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 老师违规标记记录
 */
@Data
@Table(name = "teacher_illegal_mark_record")
public class TeacherIllegalMarkRecord {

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
     * 标记人
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 老师id
     */
    @Column(name = "teacher_id")
    private Long teacherId;

    /**
     * 违规类型
     */
    @Column(name = "illegal_type")
    private Integer illegalType;

    /**
     * 状态
     */
    private Integer status;

    /**
     * Row times for creation and the last change.
     */
    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;

    /**
     * 老师昵称
     */
    @TableField(exist = false)
    private String nickname;

    /**
     * 老师手机号
     */
    @TableField(exist = false)
    private String mobile;
}
