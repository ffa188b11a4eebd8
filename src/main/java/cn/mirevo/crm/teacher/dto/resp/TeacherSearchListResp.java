/*
 * One row of a teacher search result. It combines profile data, lesson and price totals, student
 * counts by outcome, complaint and violation marks, and suspension state. illegalRemarks nests one
 * IllegalRemarkResp per violation type with its count. registerTime is a millisecond number while
 * the suspension times are strings, so a reader handles the two kinds of time differently.
 */
package cn.mirevo.crm.teacher.dto.resp;

import java.util.List;

import lombok.Data;

@Data
public class TeacherSearchListResp {

    /**
     * 老师id
     */
    private String id;

    /**
     * 学霸id
     */
    private Long scholarId;

    /**
     * 系统状态
     */
    private Integer sysStatus;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * 手机号（脱敏）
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
     * 评价数
     */
    private Integer appraiseCount;

    /**
     * 最近课程价格
     */
    private Integer lastLessonPrice;

    /**
     * 总课程数
     */
    private Integer totalLessonCount;

    /**
     * 总课程金额
     */
    private Integer totalLessonPrice;

    /**
     * 是否接受低价课
     */
    private Integer isAcceptLow;

    /**
     * 总免费课数
     */
    private Integer totalFreeLessonCount;

    /**
     * 总学生数
     */
    private Integer totalStudentCount;

    /**
     * 充值学生数
     */
    private Integer rechargeStudentCount;

    /**
     * 危险学生数
     */
    private Integer dangerStudentCount;

    /**
     * 退费学生数
     */
    private Integer refundStudentCount;

    /**
     * 是否收藏：0=否，1=是
     */
    private Integer isCollect;

    /**
     * 被投诉次数
     */
    private Integer complainCount;

    /**
     * 违规标记
     */
    private List<IllegalRemarkResp> illegalRemarks;

    /**
     * 注册时间（毫秒）
     */
    private Long registerTime;

    /**
     * 封号状态
     */
    private Integer suspendStatus;

    /**
     * 封号开始时间
     */
    private String suspendStartTime;

    /**
     * 封号结束时间
     */
    private String suspendEndTime;

    /**
     * 是否关联企微：0=否，1=是
     */
    private Integer isAssociateWework;
}
