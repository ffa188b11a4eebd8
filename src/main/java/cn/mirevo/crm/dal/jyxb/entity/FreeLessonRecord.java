/*
 * Maps one row of the free_lesson_record table to an object that holds a trial-lesson booking.
 * Each row carries the student and parent identity, the course consultant, the booked lesson time
 * and subject, and the proof screenshot. It also carries the verification outcome and the recharge
 * data. Lombok supplies accessors, equals/hashCode/toString, a builder, and both a no-argument and
 * an all-argument constructor. FieldDefaults makes every field private. Instances are plain data
 * carriers, so callers decide what the numeric status and flag fields such as verifyStatus,
 * chargeStatus and isTransfer mean.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import javax.persistence.Column;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * TableName binds this class to the table for MyBatis-Plus. The id field uses IdType.AUTO, so it
 * should stay null when a record is built for insert, and the database-assigned key is used
 * instead. Because of Builder, any field not set on the builder is left null, including the Long
 * time fields and Integer status fields, rather than zero.
 */
@TableName("free_lesson_record")

/**
 * 试听课记录表
 */
@Data
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
public class FreeLessonRecord {

    /**
     * 主键id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 学员id
     */
    @Column(name = "scholar_id")
    private Long scholarId;

    /**
     * 学员昵称
     */
    @Column(name = "scholar_nick_name")
    private String scholarNickName;

    /**
     * 学员手机号
     */
    @Column(name = "scholar_mobile")
    private String scholarMobile;

    /**
     * 家长id
     */
    @Column(name = "parent_id")
    private Long parentId;

    /**
     * 家长昵称
     */
    @Column(name = "parent_name")
    private String parentName;

    /**
     * 家长手机号
     */
    @Column(name = "parent_mobile")
    private String parentMobile;

    /**
     * 家长注册时间
     */
    @Column(name = "gmt_parent_register")
    private Long gmtParentRegister;

    /**
     * 课程顾问
     */
    @Column(name = "course_consultant")
    private String courseConsultant;

    /**
     * 创建时间
     */
    @Column(name = "gmt_create")
    private Long gmtCreate;

    /**
     * 预约试听课时间
     */
    @Column(name = "take_course_time")
    private Long takeCourseTime;

    /**
     * 科目id
     */
    @Column(name = "subject_id")
    private Long subjectId;

    /**
     * 截图地址
     */
    @Column(name = "proof_url")
    private String proofUrl;

    /**
     * 审核时间
     */
    @Column(name = "verify_time")
    private Long verifyTime;

    /**
     * 审核人
     */
    @Column(name = "verify_person")
    private String verifyPerson;

    /**
     * 审核备注
     */
    @Column(name = "verify_reason")
    private String verifyReason;

    /**
     * 审核状态
     */
    @Column(name = "verify_status")
    private Integer verifyStatus;

    /**
     * 充值家长id
     */
    @Column(name = "recharge_parent_id")
    private Long rechargeParentId;

    /**
     * 充值家长手机号
     */
    @Column(name = "recharge_parent_mobile")
    private String rechargeParentMobile;

    /**
     * 年级id
     */
    @Column(name = "grade_id")
    private Long gradeId;

    /**
     * 活动来源
     */
    private String source;

    /**
     * 修改时间
     */
    @Column(name = "gmt_modify")
    private Long gmtModify;

    /**
     * 充值状态
     */
    @Column(name = "charge_status")
    private Integer chargeStatus;

    /**
     * 最后一次充值时间
     */
    @Column(name = "gmt_last_charge")
    private Integer gmtLastCharge;

    /**
     * 课程顾问id
     */
    @Column(name = "course_consultant_id")
    private Long courseConsultantId;

    /**
     * 是否移交
     */
    @Column(name = "is_transfer")
    private Integer isTransfer;

    /**
     * 客资来源标签
     */
    private String tag;

    /**
     * 数量上限
     */
    @Column(name = "quantity_cap")
    private Integer quantityCap;

}
