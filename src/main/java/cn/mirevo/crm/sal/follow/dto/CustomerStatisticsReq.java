/*
 * Request holder for counting lead binding data by business id, trend type, operator ids and a
 * start-to-end time window; Lombok generates the accessors.
 */
package cn.mirevo.crm.sal.follow.dto;

import cn.mirevo.crm.common.enums.TrendType;

import lombok.Data;

import java.util.Collection;
import java.util.Date;

/**
 * 按条件统计线索绑定数据的请求
 */
@Data
public class CustomerStatisticsReq {

    private Long bizId;

    /**
     * 动态类型
     */
    private TrendType trendType;

    /**
     * 操作人
     */
    private Collection<Long> userIds;

    private Date startTime;

    private Date endTime;
}
