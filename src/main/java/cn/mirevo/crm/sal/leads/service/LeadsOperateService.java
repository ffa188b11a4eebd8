/*
 * Declares lead operations for a business. These include searching by mobile, and building
 * response lists of a caller-chosen LeadsCommonResp subtype from lead rows or ES rows. The lists
 * are built using per-lead maps of bindings and department, abandoned, public and raw library
 * rows. It also covers releasing and binding, checking remaining library capacity, two global
 * search modes and batch tagging.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.common.dto.conf.RemainLibCapacityDto;
import cn.mirevo.crm.dal.dto.EsLeads;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsExtInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.sal.leads.LeadsCommonResp;
import cn.mirevo.crm.sal.leads.LeadsSearchResp;
import cn.mirevo.crm.sal.leads.dto.req.GlobalSearchReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsBatchTagsReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsBindReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsMobileReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsReleaseReq;
import cn.mirevo.crm.sal.leads.dto.resp.GlobalSearchResultDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface LeadsOperateService {

    /**
     * Searches with a request object holding the mobile.
     */
    List<LeadsSearchResp> search(Long bizId, LeadsMobileReq req);

    /**
     * Takes the mobile string directly instead of a request object.
     */
    List<LeadsSearchResp> searchBindings(Long bizId, String mobile);

    <T extends LeadsCommonResp> List<T> buildLeadsInfo(List<LeadsLib> leadsLibList, Long bizId, Map<Long, List<LeadsBindingInfo>> leadsBindingInfoMap, Map<Long, List<DeptLib>> deptLibMap, Map<Long, List<AbandonLib>> abandonLibMap, Map<Long, List<PublicLib>> publicLibMap, Map<Long, List<RawLeadsLib>> rawLeadsMap, Class<T> cls);

    /**
     * 同 buildLeadsInfo，通话、跟进、订单统计取 leads_ext_info 里的值（有时）
     *
     * @param userId 当前成员id
     */
    <T extends LeadsCommonResp> List<T> buildLeadsInfo(Map<Long, List<RawLeadsLib>> rawLeadsMap, List<LeadsLib> leadsLibList, Long bizId, Long userId, Map<Long, List<LeadsBindingInfo>> leadsBindingInfoMap, Map<Long, List<DeptLib>> deptLibMap, Map<Long, List<AbandonLib>> abandonLibMap, Map<Long, List<PublicLib>> publicLibMap, Class<T> cls, Map<Long, LeadsExtInfo> leadsExtInfoMap);

    <T extends LeadsCommonResp> List<T> buildEsLeadsInfo(List<? extends EsLeads> leadsLibList, Long bizId, Map<Long, List<LeadsBindingInfo>> leadsBindingInfoMap, Map<Long, List<DeptLib>> deptLibMap, Map<Long, List<AbandonLib>> abandonLibMap, Map<Long, List<PublicLib>> publicLibMap, Map<Long, List<RawLeadsLib>> rawLeadsMap, Class<T> cls);

    /**
     * Answers per business, so callers can branch on whether department library handling applies.
     */
    boolean isDeptLibEnabled(Long bizId);

    /**
     * Release and bind each take their own request type and return nothing.
     */
    void release(Long bizId, LeadsReleaseReq params);

    void bind(Long bizId, LeadsBindReq params);

    /**
     * Returns remaining library capacity keyed by user id, for the given users only.
     */
    Map<Long, RemainLibCapacityDto> getRemainLibCapacity(Long bizId, Collection<Long> userIds);

    /**
     * Wild and exact global search share the request and result types and both take the current
     * user id.
     */
    List<GlobalSearchResultDto> globalSearchWild(Long bizId, Long userId, GlobalSearchReq req);

    List<GlobalSearchResultDto> globalSearch(Long bizId, Long userId, GlobalSearchReq req);

    /**
     * Applies a batch of tags on behalf of the given user.
     */
    void attachTags(Long bizId, Long userId, LeadsBatchTagsReq req);
}
