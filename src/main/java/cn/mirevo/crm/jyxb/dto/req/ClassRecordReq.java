/*
 * Request for a paged class-record query by customer number, class type code, student id and
 * source; validate() throws IllegalArgumentException with the given message on the first check
 * that fails.
 */
package cn.mirevo.crm.jyxb.dto.req;

import cn.mirevo.crm.jyxb.enums.ClassType;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import org.apache.commons.lang3.StringUtils;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ClassRecordReq {
    PageDto pageDto;
    Integer type;
    String customerNum;
    Long jyxbStudentId;
    Integer source;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "customerNum不能为空");
        Preconditions.checkArgument(type != null, "type不能为空");
        // The null check above must run first, so a missing type gets its own message before the
        // code is looked up; a code that getByType cannot resolve fails here.
        Preconditions.checkArgument(ClassType.getByType(type) != null, "type类型不存在");
    }

}
