/*
 * Filters performance details by a set of owner user ids and a time window, with paging through
 * pageDto.
 */
package cn.mirevo.crm.dal.performance.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;

import lombok.Data;

/**
 * 业绩明细查询条件
 */
@Data
public class PerformanceListQuery {

    private Collection<Long> userIds;

    private Date startTime;

    private Date endTime;

    private PageDto pageDto;
}
