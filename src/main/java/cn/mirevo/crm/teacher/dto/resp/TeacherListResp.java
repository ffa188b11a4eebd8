/*
 * One row of a teacher list: identity and preferences, registration, call counts, whether the
 * viewer collected the teacher, audit, interview, trial and training stages, lesson counts, tags,
 * and binding to a member and department. Several flags are 0/1 integers rather than booleans.
 * Most times are preformatted strings, but bindingTime is a Date, so a reader has to handle the
 * two kinds of time differently.
 */
package cn.mirevo.crm.teacher.dto.resp;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class TeacherListResp {

    /**
     * 老师id
     */
    private String id;

    /**
     * 学霸id
     */
    private Long scholarId;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * Holds the plain String as given; nothing in this class masks or formats it.
     */
    private String mobile;

    /**
     * 偏好年级id，逗号分隔
     */
    private String grade;

    /**
     * 偏好科目id，逗号分隔
     */
    private String subject;

    /**
     * 地区编码
     */
    private String areaCode;

    /**
     * 注册状态：0=未注册，1=已注册
     */
    private Integer registerStatus;

    /**
     * 注册时间
     */
    private String registerTime;

    /**
     * 创建时间
     */
    private String createTime;

    /**
     * 总通话次数
     */
    private Integer totalCallCount;

    /**
     * 通话成功次数
     */
    private Integer totalCallSuccessCount;

    /**
     * 是否收藏：0=否，1=是
     */
    private Integer isCollect;

    /**
     * 收藏时间
     */
    private String collectTime;

    /**
     * 审核状态
     */
    private Integer auditStatus;

    /**
     * 是否线上老师
     */
    private Integer isOnlineTeacher;

    /**
     * 资质面试状态
     */
    private Integer qualificationStatus;

    /**
     * 选择题状态
     */
    private Integer choiceQuestionStatus;

    /**
     * 试讲状态
     */
    private Integer trialLessonStatus;

    /**
     * 试讲通过次数
     */
    private Integer trialLessonCount;

    /**
     * 培训状态
     */
    private Integer trainStatus;

    /**
     * 评价数
     */
    private Integer appraiseCount;

    /**
     * 免费课数
     */
    private Integer freeLessonCount;

    /**
     * 标签
     */
    private List<TagResp> tags;

    /**
     * 老师来源
     */
    private String originName;

    /**
     * 是否关联企微：0=否，1=是
     */
    private Integer isAssociateWework;

    /**
     * 绑定时间
     */
    private Date bindingTime;

    /**
     * 绑定人
     */
    private String bindingUserName;

    /**
     * 绑定部门
     */
    private String bindingDeptName;

    /**
     * 分配人
     */
    private String operatorName;
}
