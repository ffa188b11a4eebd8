/*
 * Declares checking whether leads were already merged (answered as an Integer), listing merge logs
 * and merging leads.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.sal.leads.dto.LeadsMergeLogDto;
import cn.mirevo.crm.sal.leads.dto.req.LeadsMergeLogListReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsMergeReq;

import java.util.List;

public interface LeadsMergeService {

    Integer checkLeadsHasMerged(LeadsMergeReq leadsMergeReq);

    List<LeadsMergeLogDto> list(LeadsMergeLogListReq req);

    void mergeLeads(LeadsMergeReq leadsMergeReq);
}
