/*
 * Bundles the criteria for querying sales area rules by biz, departments, users, area and product
 * line; the Set fields cannot hold duplicate ids.
 */
package cn.mirevo.crm.dal.dto;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SalesAreaRuleQueryDto {

    private Long bizId;
    private Set<Long> deptIds;
    private Set<Long> userIds;
    private String areaId;
    private Long productLineId;

}
