/*
 * Declares repair jobs that recompute user statistic columns over a start and end time window, one
 * method each for calls, lessons, charges and refunds, with boolean flags naming which columns in
 * that area are recomputed.
 */
package cn.mirevo.crm.statistics.service;

import java.util.Date;

/**
 * <p>
 * 组织用户统计列组信息
 * </p>
 *
 */
public interface UserStatisticColumnGroupService {

    void fixCall(Date startTime, Date endTime, boolean isLoadCall30sCount, boolean isLoadCall30sSuccessCount, boolean isLoadCallDurationCount, boolean isOnlyCallCount, boolean isCallValueSum);

    void fixLesson(Date startTime, Date endTime);


    void fixCharge(Date startTime, Date endTime, boolean orderCount, boolean orderChargeAmount, boolean classCount, boolean chargeTotalAmount);

    void fixRefund(Date startTime, Date endTime, boolean chargeRefundAmount, boolean classRefundCount);
}
