/*
 * Holds paging plus optional filters for a list query: applicant and teacher contact fields, audit
 * status, application and audit time windows, auditor, teacher id and record id.
 */
package cn.mirevo.crm.teacher.dto.req;

import cn.mirevo.crm.teacher.enums.AuditStatus;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

@Data
public class SuspendListReq {

    private PageDto pageDto;

    private String applicantName;

    private String applicantMobile;

    private String teacherNickname;

    private String teacherMobile;

    private Integer status;

    private Date applicationTimeBegin;

    private Date applicationTimeEnd;

    private Date auditTimeBegin;

    private Date auditTimeEnd;

    private String auditorId;

    private Long teacherId;

    private String id;

    /**
     * Throws IllegalArgumentException when paging is absent, while every filter may stay null.
     */
    public void validate(){
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        // A null status skips the check; otherwise AuditStatus.getByType must resolve it.
        if(status != null){
            AuditStatus auditStatus = AuditStatus.getByType(status);
            Preconditions.checkArgument(auditStatus != null, "审核状态不存在");
        }
    }
}
