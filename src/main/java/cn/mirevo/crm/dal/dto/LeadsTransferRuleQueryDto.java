/*
 * Query object built with Lombok that holds a business id, department and user id sets, and an
 * updater id.
 */
package cn.mirevo.crm.dal.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LeadsTransferRuleQueryDto {
    private Long bizId;

    private Set<Long> deptIds;

    private Set<Long> userIds;

    private Long updateBy;
}
