/*
 * Declares storage of leads binding records: single and batch inserts, setting an end time for the
 * bindings of given leads, lookup, and syncing from a string payload.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.sal.leads.dto.BindingRecordDto;

import java.util.Date;
import java.util.List;

public interface LeadsBindingRecordEsService {
    void add(BindingRecordDto bindingRecordDto);

    void batchAdd(List<BindingRecordDto> bindingRecordDtos);

    void updateBindingEndTime(Long bizId, List<Long> leadsIds, Date bindEndTime);

    /**
     * Takes a single leads ID, even though the name is plural.
     */
    List<BindingRecordDto> selectBindingRecordsByLeadsIds(Long bizId, Long leadsId);

    void syncBindingRecord(String syncDatas);
}
