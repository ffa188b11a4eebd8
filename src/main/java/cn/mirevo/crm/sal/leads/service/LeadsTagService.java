/*
 * Declares lead tag handling. Tags are read per lead id as strings, tag ids or id-and-name pairs,
 * or read from the customer center by customer number. Tags are saved or allocated for batches of
 * leads, marked on WeChat Work for one lead, and saved or added with follow-up content.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface LeadsTagService {

    /**
     * Both getters map lead id to a list of strings for one business; the second is keyed on tag
     * ids.
     */
    Map<Long, List<String>> getByLeadsIds(Long bizId, Collection<Long> leadsIds);

    Map<Long, List<String>> getTagIdsByLeadsIds(Long bizId, Collection<Long> leadsIds);

    void save(Long bizId, List<Long> leadsIds, List<String> tagIds, boolean toWework);

    /**
     * allocByLeadsLibs takes a product line id, allocByRawLeadsLibs does not.
     */
    void allocByLeadsLibs(Long bizId, List<LeadsLib> leadsLibs, Long productLineId);

    void allocByRawLeadsLibs(Long bizId, List<RawLeadsLib> rawLeadsLibs);

    void markWeworkTag(Long bizId, String corpId, LeadsLib leadsLib, List<String> tags);

    Map<Long, List<StrIdAndNameDto>> queryTagMap(Collection<Long> leadsIds);

    List<StrIdAndNameDto> queryTags(Long leadsId);

    /**
     * Looks up tags by customer number, product line number, source and a WeChat Work user id
     * rather than by lead id.
     */
    List<StrIdAndNameDto> queryCustomerCenterTags(Long bizId, String customerNum, String productLineNum, String source, String weworkUserId);

    List<String> queryTagIds(Long leadsId);

    /**
     * saveTags and addTags share one signature: a lead id, tag ids, follow-up JSON content and a
     * follow type.
     */
    void saveTags(Long leadsId, List<String> tagIds, JsonContentDto jsonContentDto, Integer customerFollowType);

    void addTags(Long leadsId, List<String> tagIds, JsonContentDto jsonContentDto, Integer customerFollowType);
}
