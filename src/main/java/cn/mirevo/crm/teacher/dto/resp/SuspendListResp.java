/*
 * Carries one row of a suspension-application list: the teacher's nickname and mobile, the
 * suggested pause length, proof URLs, the reason, the audit outcome and who applied. Lombok's
 * @Data generates accessors, equals, hashCode and toString. Both times are plain strings, so any
 * date formatting happens wherever this object is filled.
 */
package cn.mirevo.crm.teacher.dto.resp;

import java.util.List;

import lombok.Data;

@Data
public class SuspendListResp {

    private String id;

    /**
     * 接课老师
     */
    private String teacherNickname;

    /**
     * 接课老师手机号
     */
    private String teacherMobile;

    /**
     * 建议暂停天数
     */
    private Integer sugSuspendDay;

    /**
     * 证明材料url
     */
    private List<String> proveUrls;

    /**
     * 暂停原因
     */
    private String suspendReason;

    /**
     * 审核状态 0 待审核 1 审核通过 2 审核不通过
     */
    private Integer status;

    /**
     * 审核时间
     */
    private String auditTime;

    /**
     * 审核人
     */
    private String auditor;

    /**
     * 备注
     */
    private String remark;

    /**
     * 申请人
     */
    private String applicant;

    /**
     * 申请人所属部门
     */
    private String applicantDept;

    /**
     * 申请时间
     */
    private String applicantTime;

}
