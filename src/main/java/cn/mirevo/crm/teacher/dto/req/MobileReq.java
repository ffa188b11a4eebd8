/*
 * Carries a teacher's mobile number; validate() throws IllegalArgumentException when it is null,
 * empty or only whitespace.
 */
package cn.mirevo.crm.teacher.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class MobileReq {

    /**
     * 老师手机号
     */
    private String mobile;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "手机号不能为空");
    }
}
