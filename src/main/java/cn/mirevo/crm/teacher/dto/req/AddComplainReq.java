/*
 * Request to file a complaint against a teacher with a suggested suspension; callers run validate
 * before use.
 */
package cn.mirevo.crm.teacher.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AddComplainReq {

    private String teacherId;

    private Integer suspendDay;

    private List<String> proveUrls;

    private String suspendReason;

    /**
     * Throws IllegalArgumentException at the first failing rule; proveUrls is not checked, so it
     * may be null or empty.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(teacherId), "老师id不能为空");
        Preconditions.checkArgument(suspendDay != null, "建议封号时间不能为空");
        // Placed after the null check so unboxing cannot throw; zero or negative days fail.
        Preconditions.checkArgument(suspendDay > 0, "建议封号时间不正确");
        Preconditions.checkArgument(StringUtils.isNotBlank(suspendReason), "封号原因不能为空");
    }
}
