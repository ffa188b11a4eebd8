/*
 * Request body holding the department ids to set; Lombok generates its accessors.
 */
package cn.mirevo.crm.sal.conf.service.dto.req;

import lombok.Data;

import java.util.List;

@Data
public class AllocRuleSetDeptReqDto {

    private List<Long> deptIds;
}
