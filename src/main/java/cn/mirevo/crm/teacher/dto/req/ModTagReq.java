/*
 * Request that changes one teacher's tags, with a list of tag IDs and lists of wework tag IDs to
 * add and remove.
 */
package cn.mirevo.crm.teacher.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ModTagReq {

    private String teacherId;
    /**
     * 新增的企微标签ID集合
     */
    private List<String> addWeworkTagIds;
    /**
     * 移除的企微标签ID集合
     */
    private List<String> rmWeworkTagIds;
    /**
     * 标签ID集合
     */
    private List<String> tagIds;

    /**
     * Only teacherId is checked, so all three lists may be null or empty.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(teacherId), "老师id不能为空");
    }
}
