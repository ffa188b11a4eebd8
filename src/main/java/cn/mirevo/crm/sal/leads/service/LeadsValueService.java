/*
 * Declares writing a column value for leads and syncing grade and subject from a leads entity.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.dal.leads.entity.LeadsLib;

import org.springframework.transaction.annotation.Transactional;

public interface LeadsValueService {
    void insertColumnValue(Long bizId, Long columnId, String columnName, String address);

    /**
     * With rollbackFor set to Exception, Spring rolls back on checked exceptions as well as
     * runtime ones.
     */
    @Transactional(rollbackFor = Exception.class)
    void syncGradeSubject(LeadsLib leadsLib);
}
