package cn.mirevo.crm.sal.transfer.service;

import cn.mirevo.crm.common.dto.transfer.TransferRulesDto;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Binding records between leads and owners. The two deleteBinding overloads differ in input and
 * result: one takes lead ids and returns the removed records, the other takes records the caller
 * already holds and returns nothing.
 */
public interface LeadsBindingInfoService {


    /**
     * 保存绑定关系，方便解绑等操作
     * @param leadsOwnerMap 线索和责任人对应关系
     * @param rule 规则类型
     * @param user 操作用户
     * @param now 当前时间
     * @return 绑定信息
     */
    List<LeadsBindingInfo> saveBindingInfoList(Map<Long, Long> leadsOwnerMap, TransferRulesDto rule, CurrentUserInfo user, Date now);

    /**
     * 删除绑定信息
     * @param bizId 商户id
     * @param leadsIdList 线索id
     * @param type 操作类型
     * @return 删除的绑定信息
     */
    List<LeadsBindingInfo> deleteBinding(Long bizId,Collection<String> leadsIdList, Integer type);

    /**
     * 删除绑定信息
     * @param bizId 商户id
     * @param bindingList 绑定信息
     * @param type 操作类型
     */
    void deleteBinding(Long bizId, List<LeadsBindingInfo> bindingList, Integer type);
}
