/*
 * Declares upkeep of per-lead extension info. It covers initialising it for leads and rebuilding
 * it for customer ids. It also merges order statistics and applies follow-up messages, tag changes
 * and call records.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.common.dto.call.CallRecord;
import cn.mirevo.crm.common.dto.follow.FollowRecordMsg;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.customer.center.dto.req.OrderStatisticsResp;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface LeadsExtInfoService {

    void initLeadsExtInfo(List<LeadsLib> leadsLibs);

    void handleLeadsData(Long bizId, Collection<Long> customerIdsParam);

    void buildLeadsExtInfoList(Long bizId, List<LeadsLib> leadsLibs);

    /**
     * Takes the order statistics together with the leads they apply to and a map from customer id
     * to a set of customer numbers.
     */
    void updateLeadsExtInfo(Long bizId, List<OrderStatisticsResp> orderStatisticsResps, Collection<LeadsLib> leadsLibs, Map<Long, Set<String>> customerIdMapCustomerNums);

    void insertOrUpdateByFollowRecordMsg(FollowRecordMsg msg);

    void insertOrUpdateFollowInfo(FollowRecordMsg msg);

    void updateFollowCount(FollowRecordMsg msg);

    /**
     * Takes a list of lead ids for one business, so tag counts are updated in batch.
     */
    void updateTagCount(Long bizId, List<Long> leadsIds);

    /**
     * 根据通话记录更新线索扩展信息（CallRecordStatisticServiceImpl 调用）
     */
    void updateLeadExtInfoCallInfo(CallRecord record);
}
