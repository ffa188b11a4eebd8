/*
 * Declares the operations that record moves of leads between owners. These cover releases to
 * another owner, a department pool, a public pool or an abandon pool, and binds to a department or
 * a user. A single-record insert is also declared. Every id is scoped by a bizId.
 */
package cn.mirevo.crm.sal.follow.service;

import cn.mirevo.crm.common.enums.JyxbOperatorType;
import cn.mirevo.crm.dal.leads.entity.CustomerTrend;

import java.util.Collection;

public interface JyxbCustomerTrendService {

    /**
     * Records a batch of leads leaving a user or department for a user or department, with the
     * operator and a reason.
     */
    void release(Long bizId, Collection<Long> leadsIds, JyxbOperatorType operatorType, Long fromUserId,
                 Long fromDeptId, Long toUserId, Long toDeptId, Long opUserId, String releaseReason);

    /**
     * 释放到部门库
     */
    void release2DeptLib(Long bizId, Long leadsId, JyxbOperatorType operatorType, Long fromUserId,
                         Long fromDeptId, Long toDeptId, Long opUserId,String releaseReason);


    void release2PublicLib(Long bizId, Long leadsId, JyxbOperatorType operatorType, Long fromUserId,
                           Long fromDeptId, Long opUserId, String releaseReason);


    void release2AbandonLib(Long bizId, Collection<Long> leadsIds, JyxbOperatorType operatorType,
                            Long bindingUserId, Long opUserId, String releaseReason);

    void bind2Dept(Long bizId, Long leadsId, JyxbOperatorType operatorType, Long bindDeptId, Long operatorId);

    void bind2User(Long bizId, Collection<Long> leadsIds, JyxbOperatorType operatorType, Long toUserId, Long opUserId);

    /**
     * writeFollow decides whether the stored record is also handed to the sync service.
     */
    void insertCustomerTrend(CustomerTrend trend, boolean writeFollow);
}
