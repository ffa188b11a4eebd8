/*
 * Request to change a remark's status by id; validate rejects blank ids and status codes that
 * RemarkStatus does not recognise.
 */
package cn.mirevo.crm.teacher.dto.req;

import cn.mirevo.crm.teacher.enums.RemarkStatus;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ChangeRemarkStatusReq {
    private String id;

    private Integer remarkStatus;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "id不能为空");
        Preconditions.checkArgument(remarkStatus != null, "remarkStatus不能为空");
        // A null from getByType counts as an unknown code; the previous check keeps a null code
        // from reaching this lookup.
        Preconditions.checkArgument(RemarkStatus.getByType(remarkStatus) != null, "remarkStatus不存在");
    }
}
