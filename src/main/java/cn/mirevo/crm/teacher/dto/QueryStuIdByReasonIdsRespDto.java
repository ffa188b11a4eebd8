/*
 * Holds two sets of student ids, the full set and a recent subset by name.
 */
package cn.mirevo.crm.teacher.dto;

import java.util.Set;

import lombok.Data;

@Data
public class QueryStuIdByReasonIdsRespDto {

    private Set<Long> stuIds;

    private Set<Long> recentStuIds;
}
