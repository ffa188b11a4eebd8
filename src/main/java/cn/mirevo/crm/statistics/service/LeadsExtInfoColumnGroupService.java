/*
 * Declares refreshes of per-lead statistic columns: six take a set of lead ids, two of them with
 * boolean flags naming which charge or consume columns to recompute, one takes a list of
 * lead-library ids, and two take no arguments.
 */
package cn.mirevo.crm.statistics.service;

import java.util.List;
import java.util.Set;

/**
 * <p>
 * 潜在客户列组信息
 * </p>
 *
 */
public interface LeadsExtInfoColumnGroupService {


    void refreshCharge(Set<Long> leadIds, boolean chargeCount, boolean chargeAmount, boolean refundAmount);

    void refreshConsume(Set<Long> leadIds, boolean consumeCount, boolean consumeAmount, boolean remainAmount, boolean orderIds);

    void refreshRemainAmount(Set<Long> leadIds);

    void refreshRefundAmount(Set<Long> leadIds);

    void refreshLesson(Set<Long> leadIds, Integer type);

    void refreshCall(Set<Long> leadIds);
    
    /**
     * 刷新用户通话记录
     */
    void refreshBindingUserCallRecord();

    void refreshUserCallRecord(List<Long> leadsLibIds);

    void refreshConsume();
}
