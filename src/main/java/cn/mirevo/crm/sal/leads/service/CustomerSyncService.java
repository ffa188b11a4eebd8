/*
 * Contract for syncing lead-side data with the customer center per bizId: customers and their
 * details, tags, stage, bindings, trends and follow records. It also has per-business jobs for
 * contact ids, association flags and channel assignment.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.leads.entity.CustomerTrend;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsFollowRecord;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CustomerSyncService {

    boolean sync(Long bizId, boolean syncEventOnly);

    /**
     * 同步客户到客户中心，并在有moduleType时新增ADD_MOBILE事件
     * @param channelId 线索的渠道ID
     * @param unionId 产品系上的unionId
     * @return customerNum
     */
    String syncCustomer(Long bizId, String phone,String name, String moduleType,Long channelId,String unionId);

    /**
     * 客户中心客户详情同步
     * @param customerLib 潜在客户信息
     * @param channelId 渠道ID
     * @param productLineId 产品线
     */
    void syncCustomerDetail(CustomerLib customerLib, Long channelId,Long productLineId);

    /**
     * 同步潜在客户的标签信息
     * @param bizId 业务Id
     * @param leadsIds 潜在客户ID
     * @param tagIds 标签ID集合
     */
    void syncTag(Long bizId, Collection<Long> leadsIds, Collection<String> tagIds);

    /**
     * 在线索已有标签的基础上移除旧标签并新增标签
     * @param cloneExistTags 要删除的旧标签
     * @param cloneNewTags 新添加的标签信息
     */
    void addTag(Long bizId, Collection<Long> leadsIds, Collection<String> cloneExistTags, Collection<String> cloneNewTags);

    /**
     * syncStage shares stage id, remark, final stage id and reason with
     * CustomerInfoService.modStage, but targets many leads by id at once.
     */
    void syncStage(Long bizId, Collection<Long> leadsIds, Long stageId, String remark,Long finalStageId,String stageReason);

    void syncBinding(Long bizId, List<LeadsBindingInfo> leadsBindingInfoList);

    /**
     * deleteBinding takes binding numbers plus a map from lead id to that lead's LeadsBindingInfo
     * rows.
     */
    void deleteBinding(Long bizId, Collection<String> bindingNums, Map<Long, List<LeadsBindingInfo>> leadsId2BindingUserId);

    /**
     * Trends and follow records each come as a single-item overload and a list overload.
     */
    void syncTrend(Long bizId, CustomerTrend trend);

    void syncTrends(Long bizId, List<CustomerTrend> trends);

    void syncFollows(Long bizId, List<LeadsFollowRecord> leadsFollowRecords);

    void syncFollow(Long bizId, LeadsFollowRecord leadsFollowRecord);

    /**
     * These five take bizId, channelAssignment also a corpId, and all return void.
     */
    void fetchContactId(Long bizId);

    void isAssociateWework(Long bizId);

    void isAssociateMini(Long bizId);

    void isAssociateOfficial(Long bizId);

    void channelAssignment(Long bizId, String corpId);
}
