/*
 * Query criteria for per-employee statistics: a merchant, a collection of user ids, and a start
 * and end time.
 */
package cn.mirevo.crm.dal.dto;

import java.util.Collection;
import java.util.Date;

import lombok.Data;

/**
 * 员工统计查询条件
 */
@Data
public class UserStatisticQuery {

    private Long bizId;

    private Collection<Long> userIds;

    private Date startTime;

    private Date endTime;
}
