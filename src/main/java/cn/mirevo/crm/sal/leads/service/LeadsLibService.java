/*
 * Declares updates to the leads library: the bound user, department and time for one or many
 * leads, stage updates on withdrawal, and a resource type refresh.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.common.enums.LeadsType;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public interface LeadsLibService {
    void updateBindInfo(Long leadsId, Long toBindUserId, Long deptId, Date bindTime, LeadsType leadsType);

    void batchUpdateBindingInfo(Collection<Long> leadsIds, Long toBindUserId, Long deptId, Date bindTime, LeadsType leadsType, Long operatorId);

    /**
     * Takes a change record, while the do- variant below takes the business ID and the new column
     * values as a string map.
     */
    void updateStageWhenWithdraw(Long id, CanalKafkaData canalKafkaData);

    void doUpdateStageWhenWithdraw(Long id, Long bizId, Map<String, String> newData);

    void updateResourceType();
}
