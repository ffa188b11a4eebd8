/*
 * Declares the lead pool lists (unallocated, transferred, system-allocated, abandoned) and a phone
 * batch id for the unallocated list. It also declares moving leads by shuffle, batch shuffle,
 * transfer and transfer-release.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.sal.leads.dto.req.LeadsCommonReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsMoveReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsShuffleReq;
import cn.mirevo.crm.sal.leads.dto.resp.AbandonLeadsResp;
import cn.mirevo.crm.sal.leads.dto.resp.AllocLeadsResp;
import cn.mirevo.crm.sal.leads.dto.resp.UnAllocLeadsResp;

import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;

import java.util.List;

public interface LeadsService {

    List<UnAllocLeadsResp> unAllocList(Long bizId, LeadsCommonReq req);

    /**
     * Takes the same request as unAllocList but no separate business id.
     */
    BatchPhoneDto unAllocPhoneBatchId(LeadsCommonReq req);

    List<AllocLeadsResp> transferredList(Long bizId, LeadsCommonReq req);

    List<AllocLeadsResp> systemAllocList(Long bizId, LeadsCommonReq req);

    List<AbandonLeadsResp> abandonedList(Long bizId, LeadsCommonReq req);

    void shuffle(Long bizId, LeadsShuffleReq req);

    void batchShuffle(Long bizId, LeadsShuffleReq req);

    void transfer(Long bizId, LeadsMoveReq req);

    /**
     * Takes only the shuffle request, with no separate business id.
     */
    void transferRelease(LeadsShuffleReq req);
}
