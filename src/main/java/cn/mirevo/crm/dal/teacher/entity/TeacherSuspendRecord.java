/*
 * Maps one teacher_suspend_record row: a complaint asking for a teacher to be suspended. It holds
 * the applicant and their department, the reason, and proof image URLs stored as a JSON array
 * string. It also holds the suggested number of days and, after the audit, the granted days, audit
 * status, time, auditor and remark. A suspendDay of 7 means seven days, while 999 stands for a
 * permanent ban, so 999 must not be added to a date as a plain day count.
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
 * 老师投诉封号记录
 */
@Data
@Table(name = "teacher_suspend_record")
public class TeacherSuspendRecord {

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
     * 申请人
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 申请人部门
     */
    @Column(name = "dept_id")
    private Long deptId;

    /**
     * 老师id
     */
    @Column(name = "teacher_id")
    private Long teacherId;

    /**
     * 投诉原因
     */
    private String reason;

    /**
     * 证明图片(json数组)
     */
    @Column(name = "img_urls")
    private String imgUrls;

    /**
     * 建议封号天数
     */
    @Column(name = "sug_suspend_day")
    private Integer sugSuspendDay;

    /**
     * 封号天数，999表示永久
     */
    @Column(name = "suspend_day")
    private Integer suspendDay;

    /**
     * 审核状态 @AuditStatus
     */
    @Column(name = "audit_status")
    private Integer auditStatus;

    /**
     * 审核时间
     */
    @Column(name = "audit_time")
    private Date auditTime;

    /**
     * 审核人
     */
    @Column(name = "auditor_user_id")
    private Long auditorUserId;

    /**
     * 审核备注
     */
    private String remark;

    /**
     * Row times for creation and the last change.
     */
    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;
}
