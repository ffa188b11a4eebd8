/*
 * Request to collect or uncollect a teacher; validate() throws IllegalArgumentException unless
 * teacherId is non-blank and type is 0 or 1.
 */
package cn.mirevo.crm.teacher.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class CollectReq {

    private String teacherId;

    /**
     * 1=收藏，0=取消收藏
     */
    private Integer type;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(teacherId), "老师id不能为空");
        Preconditions.checkArgument(type != null, "收藏类型不能为空");
        // The null check runs first, so these comparisons never unbox null.
        Preconditions.checkArgument(type == 0 || type == 1, "收藏类型不正确");
    }
}
