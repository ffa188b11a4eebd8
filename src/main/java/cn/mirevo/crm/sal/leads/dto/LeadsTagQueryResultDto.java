/*
 * Holds two id sets from a tag query: leads included and leads excluded.
 */
package cn.mirevo.crm.sal.leads.dto;

import lombok.Data;

import java.util.Set;

/**
 * @description: 线索查询结果
 */
@Data
public class LeadsTagQueryResultDto {

    private Set<Long> includeLeadsIds;

    private Set<Long> excludeLeadsIds;
}
