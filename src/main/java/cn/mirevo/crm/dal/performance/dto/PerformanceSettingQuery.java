/*
 * Filters targets or statistics by merchant, year and month, optionally narrowed to sets of
 * departments and users.
 */
package cn.mirevo.crm.dal.performance.dto;

import java.util.Set;

import lombok.Data;

/**
 * 业绩目标/统计查询条件
 */
@Data
public class PerformanceSettingQuery {

    private Long bizId;

    private Integer year;

    private Integer month;

    private Set<Long> deptIds;

    private Set<Long> userIds;
}
