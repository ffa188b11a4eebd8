/*
 * Request that marks one teacher with a set of IllegalType codes. validate requires a non-blank
 * teacher id, a non-null set and known codes.
 */
package cn.mirevo.crm.teacher.dto.req;

import cn.mirevo.crm.teacher.enums.IllegalType;

import com.google.common.base.Preconditions;

import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class IllegalRemarkReq {

    private String teacherId;

    private Set<Integer> types;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(teacherId), "老师id不能为空");
        Preconditions.checkArgument(types != null, "投诉类型不能为空");
        // An empty set passes, since forEach then checks nothing.
        types.forEach(type -> {
            IllegalType byType = IllegalType.getByType(type);
            Preconditions.checkArgument(byType != null, "投诉类型不存在");

        });
    }

}
