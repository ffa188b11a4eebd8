/*
 * Declares listing, viewing, editing and switching the status of a business's channel allocation
 * rules, and looking up one rule entity by source type.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.dal.leads.entity.LeadsChannelAllocRules;
import cn.mirevo.crm.sal.leads.service.impl.LeadsChannelAllocRulesDto;

import java.util.List;

public interface LeadsChannelAllocRulesService {

    List<LeadsChannelAllocRulesDto> leadsList(Long bizId);

    LeadsChannelAllocRulesDto detail(LeadsChannelAllocRulesDto dto);

    LeadsChannelAllocRules queryBySourceType(Long bizId, Integer sourceType);

    void edit(LeadsChannelAllocRulesDto dto);

    void status(LeadsChannelAllocRulesDto dto);
}
