/*
 * Per-mobile call aggregates: counts as Integer, the latest call's number and times, and the
 * employee who made it.
 */
package cn.mirevo.crm.common.dto.jyxb;

import java.util.Date;

import lombok.Data;

/**
 * 客户（手机号）通话统计
 */
@Data
public class CustomerCallStatisticData {

    private String mobile;

    /**
     * 通话总次数
     */
    private Integer totalCallCount;

    /**
     * 接通次数
     */
    private Integer callSuccessCount;

    /**
     * 最近一次通话编号
     */
    private String latestCallRecordNum;

    /**
     * 最近一次通话时间
     */
    private Date latestCallTime;

    /**
     * 最近一次接通时间
     */
    private Date latestCallSuccessTime;

    /**
     * 最近一次通话的员工
     */
    private Long latestFollowUserId;
}
