/*
 * Wraps one teacher id for requests needing only that id.
 */
package cn.mirevo.crm.teacher.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class TeacherIdReq {

    private String teacherId;

    /**
     * Rejects null, empty or whitespace-only ids.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(teacherId), "teacherId不能为空");
    }
}
