/*
 * Updates rows of the lead library table: binding info for one or many leads, stage changes driven
 * by refund-status change events, and a scheduled pass that refreshes the resource type of older
 * leads. Each refund event row is mapped to a target stage by its status. The target is applied
 * through jyxbStageService only when it does not move the lead backward, or when the lead is
 * already at STAGE_7 or later. The resource pass visits each business with CRM opened and sets
 * BizTableContext to that business before querying its leads.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.common.enums.JyxbStageEnum;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.leads.service.JyxbStageService;
import cn.mirevo.crm.sal.leads.service.LeadsLibService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LeadsLibServiceImpl implements LeadsLibService {
    private final static Logger log = LoggerFactory.getLogger(LeadsLibServiceImpl.class);
    @Autowired
    private LeadsLibMapper leadsLibMapper;

    @Autowired
    private ScrmStageService stageService;

    @Autowired
    private JyxbStageService jyxbStageService;

    @Autowired
    private ScrmBizService bizService;

    /**
     * Loads the lead, overwrites its binding time, dept, user and customer type, and saves it by
     * id. A null leadsId or leadsType throws IllegalArgumentException from Preconditions.
     */
    @Override
    public void updateBindInfo(Long leadsId, Long bindUserId, Long bindDeptId, Date bindTime, LeadsType leadsType) {
        log.info("updateBindInfo with leadsId={}, bindUserId={}, bingDeptId={},bindTime={},leadsType={}",
                leadsId, bindUserId, bindDeptId, bindTime, leadsType);
        Preconditions.checkArgument(Objects.nonNull(leadsId),"leadsId不能为空");
        Preconditions.checkArgument(Objects.nonNull(leadsType),"leadsType不能为空");
        LeadsLib leadsLib = leadsLibMapper.selectById(leadsId);
        leadsLib.setBindingTime(bindTime);
        leadsLib.setBindingDeptId(bindDeptId);
        leadsLib.setBindingUserId(bindUserId);
        leadsLib.setCustomerType(leadsType.getValue());
        leadsLibMapper.updateById(leadsLib);
    }

    @Override
    public void batchUpdateBindingInfo(Collection<Long> leadsIds,Long bindingUserId,Long bindingDeptId,Date bindingTime
                                        ,LeadsType leadsType,Long updatorId) {
        log.info("batchUpdateBindingInfo with leadsIds={}, bindingUserId={}, bindingDeptId={},bindingTime={},leadsType={}", leadsIds, bindingUserId, bindingDeptId, bindingTime, leadsType);

        // leadsType is dereferenced without a check, so a null value throws NullPointerException
        // here.
        leadsLibMapper.batchUpdateBindingInfo(leadsIds,bindingUserId,bindingDeptId,bindingTime,updatorId,leadsType.getValue());
    }


    /**
     * A cancelled or failed refund returns the lead to the stage derived from the parent's current
     * state, a refund in progress maps to STAGE_7, and "success" maps to STAGE_8.
     */
    private static final Set<String> cancelRefundStatus = Sets.newHashSet("canceled", "auto_canceled", "failed");
    private static final Set<String> refundingStatus = Sets.newHashSet("apply", "processing", "verify");

    @Override
    public void updateStageWhenWithdraw(Long bizId, CanalKafkaData canalKafkaData) {
        log.info("updateStageWhenWithdraw with bizId={}, data={}", bizId, canalKafkaData);
        // Each changed row in the message is handled separately, and all rows share the message's
        // canal id for logging.
        for (Map<String, String> map : canalKafkaData.getData()) {
            doUpdateStageWhenWithdraw(bizId, canalKafkaData.getId(), map);
        }

    }

    @Override
    public void doUpdateStageWhenWithdraw(Long bizId, Long canalId, Map<String, String> map) {
        String status = map.get("status");
        String userType = map.get("user_type");
        String parentId = map.get("user_id");

        // The lead is looked up by the row's user_id before the user type is checked.
        LeadsLib leadsLib = leadsLibMapper.queryExtTypeExtValue(parentId);
        // Only rows with user_type "0" are processed; all others return early.
        if (!Objects.equals(userType, "0")) {
            log.info("not student, canalId={}", canalId);
            return;
        }
        if (Objects.isNull(leadsLib)) {
            log.info("leads not exists, parentId={}", parentId);
            return;
        }

        StageDto stageDto = stageService.getById(bizId, leadsLib.getStageId());
        JyxbStageEnum currentStage = JyxbStageEnum.getType(stageDto.getStageValue());
        JyxbStageEnum newStage = null;
        if (cancelRefundStatus.contains(status)) {
            newStage = jyxbStageService.getParentCurrentStage(Long.valueOf(parentId));
        }
        if (refundingStatus.contains(status)) {
            newStage = JyxbStageEnum.STAGE_7;
        }
        if ("success".equals(status)) {
            newStage = JyxbStageEnum.STAGE_8;
        }
        log.info("newStage={},currentStage={}", newStage, currentStage);
        // A status outside the three sets and not "success" leaves the stage unchanged.
        if (Objects.isNull(newStage)) {
            log.info("no stage for status={}, canalId={}", status, canalId);
            return;
        }

        // The new stage is applied if the current stage is at STAGE_7 or beyond, or if the new
        // value is not lower. For example, a lead below STAGE_7 that gets a cancel mapping to a
        // lower stage is left unchanged. The same lead getting "apply" moves to STAGE_7.
        if (currentStage.getValue() >= JyxbStageEnum.STAGE_7.getValue() || newStage.getValue() >= currentStage.getValue()) {
            jyxbStageService.updateLeadsStageBindingDay(leadsLib, newStage);
        } else {
            log.info("即将修改阶段值小于当前阶段值,newStage={},currentStage={},exit", newStage.getDesc(), currentStage.getDesc());
        }
    }

    /**
     * Skips any business whose isOpenCrm is null or 0. For each other business, it finds leads not
     * refreshed since three months before now and updates them in groups of 50; for example, 120
     * ids give updates of 50, 50 and 20.
     */
    @Override
    public void updateResourceType() {
        log.info("updateResourceType scan start");

        List<BizSimpleDto> bizInfoList = bizService.getAll();
        if (CollectionUtils.isEmpty(bizInfoList)) {
            log.info("no biz exists");
            return;
        }
        for (BizSimpleDto biz : bizInfoList) {
            if (biz.getIsOpenCrm() == null || biz.getIsOpenCrm() == 0) {
                continue;
            }
            Long bizId = biz.getId();
            BizTableContext.putBizId(bizId);
            Date threeMonthAgo = DateUtils.addMonths(new Date(),-3);
            List<Long> leadsIds = leadsLibMapper.queryNotRefreshResource(bizId,threeMonthAgo);
            // Calls size() before the emptiness check, so the mapper must return a non-null list.
            log.info("need update count={}",leadsIds.size());
            if (CollectionUtils.isNotEmpty(leadsIds)) {
                List<List<Long>> partition = Lists.partition(leadsIds, 50);
                partition.forEach(subList -> leadsLibMapper.updateResourceByIds(subList));
            }
            // Cleared before the next business is processed, so each business's queries run under
            // its own biz id.
            BizTableContext.clear();
        }
        log.info("updateResourceType scan end");
    }

}
