/*
 * Request to audit a complaint-suspension record; validate() throws IllegalArgumentException
 * through Guava Preconditions when a field is missing or out of range.
 */
package cn.mirevo.crm.teacher.dto.req;

import cn.mirevo.crm.teacher.enums.AuditStatus;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AuditReq {

    /**
     * 投诉封号记录id
     */
    private String id;

    /**
     * 审核结果：1=审核通过，2=审核不通过
     */
    private Integer status;

    /**
     * 封号天数，审核通过时必填（999=永久）
     */
    private Integer suspendDay;

    /**
     * 审核备注
     */
    private String remark;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "id不能为空");
        Preconditions.checkArgument(status != null, "审核结果不能为空");
        AuditStatus auditStatus = AuditStatus.getByType(status);
        // status must map to a known AuditStatus other than TRUANCY; an unknown code gives null
        // and fails here.
        Preconditions.checkArgument(auditStatus != null && auditStatus != AuditStatus.TRUANCY, "审核结果不正确");
        // Only this status needs a suspension length, and it must be positive; for any other
        // status suspendDay is not checked.
        if (auditStatus == AuditStatus.LATE_ARRIVAL_EARLY_LEAVE) {
            Preconditions.checkArgument(suspendDay != null, "封号时间不能为空");
            Preconditions.checkArgument(suspendDay > 0, "封号时间不正确");
        }
    }
}
