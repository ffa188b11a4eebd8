/*
 * Creates and removes lead binding records, which tie a lead to a binding user and that user's
 * department under a set of transfer rules. saveBindingInfoList builds one record per lead,
 * inserts the batch, passes it to the customer sync service and then reads the rows back. Both
 * deleteBinding variants group the affected records by lead id and delete the rows. They then give
 * the record numbers and the groups to the sync service so the binding is removed there as well.
 */
package cn.mirevo.crm.sal.transfer.service.impl;

import cn.mirevo.crm.common.dto.transfer.TransferRulesDto;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.sal.leads.service.CustomerSyncService;
import cn.mirevo.crm.sal.transfer.service.LeadsBindingInfoService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

@Service
public class LeadsBindingInfoServiceImpl implements LeadsBindingInfoService {
    private static final Logger log = LoggerFactory.getLogger(LeadsBindingInfoServiceImpl.class);
    @Autowired
    private IdGen idGen;
    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private CustomerSyncService customerSyncService;
    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;

    @Override
    public List<LeadsBindingInfo> saveBindingInfoList(Map<Long, Long> leadsIdStageIdMap, TransferRulesDto transferRulesDto, CurrentUserInfo currentUserInfo, Date operatorTime) {
        // A null or empty map returns a new empty list before any user lookup, insert or sync
        // takes place.
        if (null == leadsIdStageIdMap || leadsIdStageIdMap.isEmpty()) {
            return Lists.newArrayList();
        }
        List<LeadsBindingInfo> leadsBindingInfoList = Lists.newArrayListWithExpectedSize(leadsIdStageIdMap.size());
        Long bindingUserId = transferRulesDto.getBindingUserId();
        // The user is looked up once, so every record in the batch carries the same binding user
        // and department node.
        UserSimpleInfo userSimpleInfo = scrmUserService.getById(bindingUserId);
        Long bindingDeptId = userSimpleInfo.getNodeId();
        for (Map.Entry<Long, Long> leadsIdStageId : leadsIdStageIdMap.entrySet()) {
            Long leadsId = leadsIdStageId.getKey();
            Long stageId = leadsIdStageId.getValue();
            // Each record gets its own number from IdGen. Each remaining-days field starts equal
            // to its period, so a contract period of 30 gives maxBindingDays 30 and
            // remainBindingDays 30.
            LeadsBindingInfo leadsBindingInfo = LeadsBindingInfo.builder()
                    .num(idGen.getNum())
                    .bizId(currentUserInfo.getBizId())
                    .corpId(currentUserInfo.getCorpId())
                    .leadsId(leadsId)
                    .customerType(transferRulesDto.getLeadsType())
                    .bindingTime(operatorTime)
                    .bindingUserId(bindingUserId)
                    .bindingDeptId(bindingDeptId)
                    .stageId(stageId)
                    //合同周期和剩余绑定天数，跟进周期和剩余跟进天数
                    .maxBindingDays(transferRulesDto.getContractPeriod())
                    .remainBindingDays(transferRulesDto.getContractPeriod())
                    .followRateDays(transferRulesDto.getFollowPeriod())
                    .followRateRemainDays(transferRulesDto.getFollowPeriod())
                    .followStageUpdateRateDays(transferRulesDto.getFollowStagePeriod())
                    .followStageUpdateRemainDays(transferRulesDto.getFollowStagePeriod())
                    .createBy(currentUserInfo.getId())
                    .updateBy(currentUserInfo.getId())
                    .createTime(operatorTime)
                    .updateTime(operatorTime)
                    .recycleHandleType(transferRulesDto.getRecycleHandleType())
                    .build();
            leadsBindingInfoList.add(leadsBindingInfo);
        }
        // A duplicate key from the batch insert is turned into a business error telling the user a
        // customer is already bound. Sync is then never reached.
        try {
            //保存绑定信息
            leadsBindingInfoMapper.insertList(leadsBindingInfoList);
        } catch (DuplicateKeyException e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有客户已被绑定，请刷新后再绑定");
        }

        //同步绑定信息
        customerSyncService.syncBinding(currentUserInfo.getBizId(), leadsBindingInfoList);

        // The rows are reloaded by biz id and the generated numbers, so the result is what the
        // database holds rather than the built objects.
        List<String> leadsBindingNums = leadsBindingInfoList.stream().map(LeadsBindingInfo::getNum).collect(Collectors.toList());
        QueryWrapper<LeadsBindingInfo> query = Wrappers.<LeadsBindingInfo>query()
                .eq("biz_id", currentUserInfo.getBizId())
                .in("num", leadsBindingNums);

        return leadsBindingInfoMapper.selectList(query);
    }

    /**
     * 删除绑定关系
     */
    @Override
    public List<LeadsBindingInfo> deleteBinding(Long bizId, Collection<String> bindingInfoNumList, Integer deleteBindingType) {
        // A null or empty number collection returns an empty list, and nothing is deleted or
        // synced.
        if (CollectionUtils.isEmpty(bindingInfoNumList)) {
            return Lists.newArrayList();
        }
        QueryWrapper<LeadsBindingInfo> query = new QueryWrapper<LeadsBindingInfo>()
                .eq("biz_id", bizId).in("num", bindingInfoNumList);
        // The rows are read before deletion so they can be returned and grouped. The same query
        // then deletes them.
        List<LeadsBindingInfo> leadsBindingInfoList = leadsBindingInfoMapper.selectList(query);

        // For example, two records for lead 5 give key 5 mapped to a two-element list of whole
        // records.
        Map<Long, List<LeadsBindingInfo>> leadsId2BindingUserId = leadsBindingInfoList.stream().collect(Collectors.groupingBy(LeadsBindingInfo::getLeadsId));

        leadsBindingInfoMapper.delete(query);

        // Sync receives the numbers as requested, including any that matched no row.
        customerSyncService.deleteBinding(bizId, bindingInfoNumList, leadsId2BindingUserId);

        return leadsBindingInfoList;
    }

    /**
     * Deletes by the records' primary ids without reloading them, so each item must carry the id
     * of an existing row. The numbers sent to sync come from the same list.
     */
    @Override
    public void deleteBinding(Long bizId, List<LeadsBindingInfo> bindingInfoList, Integer mode) {
        if (CollectionUtils.isEmpty(bindingInfoList)) {
            return;
        }
        Map<Long, List<LeadsBindingInfo>> leadsId2BindingUserId = bindingInfoList.stream().collect(Collectors.groupingBy(LeadsBindingInfo::getLeadsId));

        List<Long> bindingIds = bindingInfoList.stream().map(item -> item.getId()).collect(Collectors.toList());
        leadsBindingInfoMapper.deleteBatchIds(bindingIds);

        List<String> bindingInfoNumList = bindingInfoList.stream().map(item -> item.getNum()).collect(Collectors.toList());
        customerSyncService.deleteBinding(bizId, bindingInfoNumList, leadsId2BindingUserId);
    }
}
