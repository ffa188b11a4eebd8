/*
 * Per-employee call totals; every field is a boxed Long, so a missing figure stays null instead of
 * 0.
 */
package cn.mirevo.crm.common.dto.jyxb;

import lombok.Data;

/**
 * 员工通话统计
 */
@Data
public class CallStatisticResp {

    private Long userId;

    /**
     * 通话总次数
     */
    private Long totalCallCount;

    /**
     * 接通次数
     */
    private Long callSuccessCount;

    /**
     * 通话总时长
     */
    private Long callDuration;

    /**
     * 呼叫客户数
     */
    private Long callCustomerCount;

    /**
     * 接通客户数
     */
    private Long callCustomerSuccessCount;
}
