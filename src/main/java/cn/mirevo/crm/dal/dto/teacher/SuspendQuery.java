/*
 * Carries search filters for suspension applications: business, a set of applicant ids, status,
 * auditor, teacher nickname and mobile, begin and end bounds for application and audit time, and
 * paging settings.
 */
package cn.mirevo.crm.dal.dto.teacher;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Set;

import lombok.Data;

@Data
public class SuspendQuery {

    private Long bizId;

    /**
     * 申请人ID
     */
    private Set<Long> applicantUserIds;

    /**
     * 停课状态
     */
    private Integer status;

    /**
     * 申请时间-开始
     */
    private Date applicationTimeBegin;

    /**
     * 申请时间-结束
     */
    private Date applicationTimeEnd;

    /**
     * 审核时间-开始
     */
    private Date auditTimeBegin;

    /**
     * 审核时间-结束
     */
    private Date auditTimeEnd;

    /**
     * 审核人id
     */
    private Long auditorId;

    /** 分页参数 */
    private PageDto pageDto;

    /**
     * 老师昵称
     */
    private String teacherNickname;


    /**
     * 老师手机号
     */

    private String teacherMobile;

}
