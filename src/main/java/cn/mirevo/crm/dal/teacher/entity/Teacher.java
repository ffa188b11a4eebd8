/*
 * Maps one teacher row for a merchant. The stored columns cover identity and profile (name, nick
 * name, mobile, area, and preferred grades and subjects as comma-joined id lists such as "1,3,5"),
 * registration and modification times, verification, account and suspension states, the pool the
 * teacher sits in, and the bound consultant, department and allocator. scholarId is the id that
 * HomePageServiceImpl matches performance details against when it resolves teacher names. A second
 * block of fields is marked exist = false, so MyBatis-Plus leaves them out of SQL. These hold
 * per-request figures such as whether the current consultant collected the teacher, course counts,
 * prices in fen (12000 for 120.00) and student counts.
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
 * 老师
 */
@Data
@Table(name = "teacher")
public class Teacher {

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
     * 加油学霸的老师id
     */
    @Column(name = "scholar_id")
    private Long scholarId;

    /**
     * 姓名
     */
    private String name;

    /**
     * 昵称
     */
    @Column(name = "nick_name")
    private String nickName;

    private String mobile;

    /**
     * 地区
     */
    @Column(name = "area_code")
    private String areaCode;

    /**
     * 擅长年级，逗号分隔
     */
    @Column(name = "prefer_grade_ids")
    private String preferGradeIds;

    /**
     * 擅长科目，逗号分隔
     */
    @Column(name = "prefer_subject_ids")
    private String preferSubjectIds;

    /**
     * 注册时间
     */
    @Column(name = "gmt_register")
    private Date gmtRegister;

    /**
     * 最后修改时间
     */
    @Column(name = "gmt_last_modify")
    private Date gmtLastModify;

    /**
     * 审核状态
     */
    @Column(name = "verify_status")
    private Integer verifyStatus;

    /**
     * 账号状态 @TeacherSysStatus
     */
    @Column(name = "sys_status")
    private Integer sysStatus;

    /**
     * 封号状态 @TeacherSuspendStatus
     */
    @Column(name = "suspend_status")
    private Integer suspendStatus;

    /**
     * 是否线上老师
     */
    @Column(name = "boolean_flag")
    private Integer booleanFlag;

    /**
     * 是否内部老师
     */
    @Column(name = "inner_tea")
    private Integer innerTea;

    /**
     * 来源
     */
    @Column(name = "origin_id")
    private Integer originId;

    /**
     * 域
     */
    @Column(name = "domain_code")
    private Integer domainCode;

    /**
     * 客户编号
     */
    @Column(name = "customer_num")
    private String customerNum;

    /**
     * 所在库 @LeadsType
     */
    @Column(name = "customer_type")
    private Integer customerType;

    /**
     * 绑定的顾问
     */
    @Column(name = "binding_user_id")
    private Long bindingUserId;

    /**
     * 绑定的部门
     */
    @Column(name = "binding_dept_id")
    private Long bindingDeptId;

    /**
     * 绑定时间
     */
    @Column(name = "binding_time")
    private Date bindingTime;

    /**
     * 分配人
     */
    @Column(name = "alloc_user_id")
    private Long allocUserId;

    /**
     * This is the last mapped column. Every field below is transient (exist = false) and holds a
     * value only after a caller fills it in.
     */
    @Column(name = "create_time")
    private Date createTime;

    /**
     * 当前顾问是否收藏
     */
    @TableField(exist = false)
    private Integer isCollect;

    /**
     * 收藏时间
     */
    @TableField(exist = false)
    private Date collectTime;

    /**
     * 最近一节课价格(分)
     */
    @TableField(exist = false)
    private Integer latestCoursePrice;

    /**
     * 总课节数
     */
    @TableField(exist = false)
    private Integer totalCourseCount;

    /**
     * 总课时费(分)
     */
    @TableField(exist = false)
    private Integer totalCoursePrice;

    /**
     * 免费试听课数
     */
    @TableField(exist = false)
    private Integer totalFreeLessonCount;

    /**
     * 学生数
     */
    @TableField(exist = false)
    private Integer totalStudentCount;

    /**
     * 充值学生数
     */
    @TableField(exist = false)
    private Integer rechargeStudentCount;

    /**
     * 低消耗学生数
     */
    @TableField(exist = false)
    private Integer dangerStudentCount;

    /**
     * 退费学生数
     */
    @TableField(exist = false)
    private Integer refundStudentCount;

    /**
     * 评价数
     */
    @TableField(exist = false)
    private Integer appraiseCount;
}
