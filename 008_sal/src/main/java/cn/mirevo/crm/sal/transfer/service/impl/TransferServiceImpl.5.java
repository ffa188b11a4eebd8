package cn.mirevo.crm.sal.transfer.service.impl;
import cn.mirevo.crm.common.dto.conf.ReleaseConf;
import cn.mirevo.crm.common.dto.conf.SalesModelConf;
import cn.mirevo.crm.common.dto.transfer.BindingReqDto;
import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;
import cn.mirevo.crm.common.dto.transfer.TransferRulesDto;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.dal.config.entity.LeadsTransferRules;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.mapper.AbandonLibMapper;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.sal.conf.service.LeadsTransferRulesService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.transfer.service.LeadsBindingInfoService;
import cn.mirevo.crm.sal.transfer.service.LeadsTransferLogService;
import cn.mirevo.crm.sal.transfer.service.TransferService;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class TransferServiceImpl implements TransferService {
    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private LeadsTransferRulesService leadsTransferRulesService;
    @Autowired
    private LeadsBindingInfoService leadsBindingInfoService;
    @Autowired
    private LeadsTransferLogService leadsTransferLogService;
    @Autowired
    private AreaService areaService;
    @Autowired
    private CustomerTrendService customerTrendService;
    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Autowired
    private AbandonLibMapper abandonLibMapper;
    @Autowired
    private PublicLibMapper publicLibMapper;
    @Autowired
    private DeptLibMapper deptLibMapper;
    @Resource
    private ScrmUserService scrmUserService;
    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;

    /**
     * 城市是否在管辖范围内
     */
    private boolean validateArea(Set<String> manageAreaIds, String areaId) {
        if (StringUtils.isBlank(areaId)) {
            throw new IllegalArgumentException("抱歉，您无该客户的城市管辖权限，暂时无法绑定");
        }

        // 直接在管辖范围内
        if (manageAreaIds.contains(areaId)) {
            return true;
        }

        // 下级城市是否在上级管辖范围内
        for (String manageAreaId : manageAreaIds) {
            if (areaService.isChild(manageAreaId, areaId)) {
                return true;
            }
        }

        return false;
    }

    private boolean validateArea(Set<String> manageAreaIds, Set<String> leadsLibAreaIds) {
        if (manageAreaIds.containsAll(leadsLibAreaIds)) {
            return true;
        }

        for (String leadsAreaId : leadsLibAreaIds) {
            if (!this.validateArea(manageAreaIds, leadsAreaId)) {
                return false;
            }
        }

        return true;
    }

    public void validateSalesModel(List<Long> leadsIds, Long bizId, Collection<Long> toBindingUserIds,
                                   SourceType sourceType) {
        SalesModelConf salesModelConf = sysConfigService.getSalesModeConf(bizId);

        List<LeadsBindingInfo> existLeadsBindingList = leadsBindingInfoMapper.selectByLeadsIds(bizId, leadsIds);

        Preconditions.checkArgument(CollectionUtils.isEmpty(existLeadsBindingList.stream()
                .filter(e -> toBindingUserIds.contains(e.getBindingUserId())).collect(Collectors.toList())), "绑定失败，一个客户不能被同一个用户重复绑定");

        // 允许多人跟进时，校验每个客户的绑定人数上限
        if (Objects.equals(salesModelConf.getSalesModel(), 1) && Objects.equals(salesModelConf.getMultiFollow(), 1) && salesModelConf.getMultiFollowLimit() > 1) {
            Map<Long, Long> leadsIdCountMap = existLeadsBindingList.stream().collect(
                    Collectors.groupingBy(LeadsBindingInfo::getLeadsId,
                            Collectors.counting()));

            Set<Long> exceedBindingLeadsIds = leadsIdCountMap.entrySet().stream().filter(e ->
                    e.getValue() >= salesModelConf.getMultiFollowLimit()).map(Map.Entry::getKey).collect(Collectors.toSet());

            String errorMsg = "";
            if (Objects.equals(sourceType, SourceType.BATCH_IMPORT)) {
                errorMsg = "线索客户的跟进人数已达上限";
            } else {
                errorMsg = "抱歉，该客户绑定人已达到上限";
            }
            Preconditions.checkArgument(CollectionUtils.isEmpty(exceedBindingLeadsIds), errorMsg);

        } else {
            String errorMsg = "";
            if (Objects.equals(sourceType, SourceType.BATCH_IMPORT)) {
                errorMsg = "线索客户的跟进人数已达上限";
            } else {
                errorMsg = "该客户已被其他人操作，暂无法绑定，请通过客户搜索查看详情";
            }
            Preconditions.checkArgument(CollectionUtils.isEmpty(existLeadsBindingList), errorMsg);

        }
    }

    private void validateRecycle(List<Long> leadsIds, Integer fromLeadsType, Long toBindingUserId, Long bizId) {
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);

        // 从废弃回收
        if (Objects.equals(LeadsType.ABANDON_LIB.getValue(), fromLeadsType)) {
            List<AbandonLib> existAbandonLibList = abandonLibMapper.selectByLeadsIds(bizId, leadsIds);
            Preconditions.checkArgument(existAbandonLibList.size() == leadsIds.size(), "该客户已被其他人操作，暂无法绑定，请通过客户搜索查看详情");

            Integer lastAbandonUserBindingEnable = releaseConf.getBindingAfterAbandon();
            if (Objects.equals(1, lastAbandonUserBindingEnable)) {
                List<AbandonLib> filterAbandonLibList = existAbandonLibList.stream()
                        .filter(e -> Objects.equals(e.getLastBindingUserId(), toBindingUserId))
                        .collect(Collectors.toList());
                Preconditions.checkArgument(CollectionUtils.isEmpty(filterAbandonLibList), "该客户已被您废弃，无法再次绑定");
            }
        }

        // 从公海回收
        if (Objects.equals(LeadsType.PUBLIC_LIB.getValue(), fromLeadsType)) {
            List<PublicLib> existPublicLibList = publicLibMapper.selectList(new QueryWrapper<PublicLib>()
                    .eq("biz_id", bizId)
                    .in("leads_id", leadsIds));
            Preconditions.checkArgument(existPublicLibList.size() == leadsIds.size(), "该客户已被其他人操作，暂无法绑定，请通过客户搜索查看详情");

            Integer openBindingAfterRelease = releaseConf.getOpenBindingAfterReleaseLimit();
            if (Objects.equals(1, openBindingAfterRelease)) {
                Integer publicLibBindingIntervalDays = releaseConf.getBindingAfterReleaseLimit();
                if (Objects.nonNull(publicLibBindingIntervalDays)) {
                    Date beforeDate = Date.from(LocalDateTime.now().minusDays(publicLibBindingIntervalDays).atZone(ZoneId.systemDefault()).toInstant());

                    List<PublicLib> filterPublicLibList = existPublicLibList.stream()
                            .filter(e -> Objects.equals(e.getLastBindingUserId(), toBindingUserId)
                                    && e.getLastReleaseTime() != null && e.getLastReleaseTime().after(beforeDate))
                            .collect(Collectors.toList());
                    Preconditions.checkArgument(CollectionUtils.isEmpty(filterPublicLibList), String.format("抱歉，因规则“%d天内不能再次绑定公海回收的商机”限制，暂时无法绑定", publicLibBindingIntervalDays));
                }
            }
        }
    }

    private Map<Long, TransferRulesDto> getTransferRules(Long bizId, List<Long> bindingUserIds, Integer leadsType) {
        Map<Long, TransferRulesDto> result = Maps.newHashMap();

        Map<Long, LeadsTransferRules> userIdLeadsTransferRulesMap = leadsTransferRulesService.getUserRuleMap(bizId, bindingUserIds);
        userIdLeadsTransferRulesMap.forEach((userId, leadsTransferRules) -> {
            TransferRulesDto transferRulesDto = new TransferRulesDto();

            if (Objects.equals(leadsType, LeadsType.TEMP_LIB.getValue())) {
                transferRulesDto = TransferRulesDto.builder()
                        .bindingUserId(userId)
                        .leadsType(leadsType)
                        .capacity(leadsTransferRules.getTempLibCapacity())
                        .followPeriod(leadsTransferRules.getTempLibFollowPeriod())
                        .followStagePeriod(leadsTransferRules.getTempLibStagePeriod())
                        .contractPeriod(leadsTransferRules.getTempLibContractPeriod())
                        .recycleHandleType(leadsTransferRules.getRecycleHandleType())
                        .build();
            }

            if (Objects.equals(leadsType, LeadsType.PRIVATE_LIB.getValue())) {
                transferRulesDto = TransferRulesDto.builder()
                        .leadsType(leadsType)
                        .capacity(leadsTransferRules.getPrivateLibCapacity())
                        .followPeriod(leadsTransferRules.getPrivateLibFollowPeriod())
                        .followStagePeriod(leadsTransferRules.getPrivateLibStagePeriod())
                        .contractPeriod(leadsTransferRules.getPrivateLibContractPeriod())
                        .recycleHandleType(leadsTransferRules.getRecycleHandleType())
                        .build();
            }

            if (Objects.equals(leadsType, LeadsType.CONTRACT_LIB.getValue())) {
                transferRulesDto = TransferRulesDto.builder()
                        .leadsType(leadsType)
                        .followPeriod(leadsTransferRules.getContractLibFollowPeriod())
                        .followStagePeriod(leadsTransferRules.getContractLibStagePeriod())
                        .contractPeriod(leadsTransferRules.getContractLibContractPeriod())
                        .recycleHandleType(leadsTransferRules.getRecycleHandleType())
                        .build();
            }
            result.put(userId, transferRulesDto);
        });

        return result;
    }

    private void validateCapacity(Long bizId, TransferRulesDto transferRulesDto, Long userId, Integer leadsType,
                                  Integer bindingLeadsSize) {
        if (Objects.nonNull(transferRulesDto)) {
            Map<Long, Integer> userIdBindingCountMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId, Lists.newArrayList(userId),
                    leadsType);
            Integer bindingCount = userIdBindingCountMap.getOrDefault(userId, 0);
            int remainCapacity = transferRulesDto.getCapacity() - bindingCount;
            if (remainCapacity < 0) {
                remainCapacity = 0;
            }
            UserSimpleInfo userSimpleInfo = scrmUserService.getById(userId);
            String username = ObjectUtils.isEmpty(userSimpleInfo) ? "" : userSimpleInfo.getName();

            Preconditions.checkArgument(remainCapacity >= bindingLeadsSize, String.format("抱歉，%s当前%s剩余库容量%d个，库容不足", username, LeadsType.getType(leadsType).getDesc(), remainCapacity));

        }
    }

    private Map<Long, Integer> getAndValidateCapacityRemain(Long bizId, Map<Long, TransferRulesDto> userIdTransferRulesMap,
                                                            Integer leadsType, Integer bindingLeadsSize, Boolean ignoreSingleUser) {
        Map<Long, Integer> userIdRemainCapacityMap = Maps.newHashMap();

        if (Objects.nonNull(userIdTransferRulesMap) && !userIdTransferRulesMap.isEmpty()) {
            Map<Long, Integer> userIdBindingCountMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId, userIdTransferRulesMap.keySet(),
                    leadsType);

            Integer remainCapacitySum = 0;
            for (Map.Entry<Long, TransferRulesDto> entry : userIdTransferRulesMap.entrySet()) {

                Long userId = entry.getKey();
                Integer bindingCount = userIdBindingCountMap.getOrDefault(userId, 0);
                int remainCapacity = 0;
                TransferRulesDto transferRulesDto = entry.getValue();
                if (Objects.nonNull(bindingCount)) {
                    remainCapacity = transferRulesDto.getCapacity() - bindingCount;
                }

                if (!ignoreSingleUser) {
                    Preconditions.checkArgument(remainCapacity > 0, String.format("抱歉，当前%s剩余库容量0个，库容不足", LeadsType.getType(leadsType).getDesc()));
                }

                userIdRemainCapacityMap.put(userId, remainCapacity);

                remainCapacitySum += remainCapacity;
            }

            Preconditions.checkArgument(remainCapacitySum >= bindingLeadsSize, String.format("抱歉，当前%s剩余库容量不足", LeadsType.getType(leadsType).getDesc()));
        }

        return userIdRemainCapacityMap;
    }

    public void doBinding(BindingReqDto params, List<LeadsLib> leadsLibList, TransferRulesDto transferRulesDto,
                          CurrentUserInfo currentUserInfo) {
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(currentUserInfo.getBizId());
        if (Objects.equals(params.getFromLeadsType(), LeadsType.PUBLIC_LIB.getValue())) {
            List<PublicLib> publicLibs = publicLibMapper.selectByLeadsIds(currentUserInfo.getBizId(), params.getLeadsIdList());
            leadsToEsServiceImp.convertPublicToDeleteModel(publicLibs, leadsToEsModel);
            publicLibMapper.delete(Wrappers.<PublicLib>query().eq("biz_id", currentUserInfo.getBizId()).in("leads_id", params.getLeadsIdList()));
        }
        if (Objects.equals(params.getFromLeadsType(), LeadsType.ABANDON_LIB.getValue())) {
            List<AbandonLib> abandonLibs = abandonLibMapper.selectByLeadsIds(currentUserInfo.getBizId(), params.getLeadsIdList());
            leadsToEsServiceImp.convertAbandonToDeleteModel(abandonLibs, leadsToEsModel);
            abandonLibMapper.delete(Wrappers.<AbandonLib>query().eq("biz_id", currentUserInfo.getBizId()).in("leads_id", params.getLeadsIdList()));
        }
        if (Objects.equals(params.getFromLeadsType(), LeadsType.DEPT_LIB.getValue())) {
            List<DeptLib> deptLibs = deptLibMapper.selectByLeadsIds(currentUserInfo.getBizId(), params.getLeadsIdList());
            leadsToEsServiceImp.convertDeptToDeleteModel(deptLibs, leadsToEsModel);
            deptLibMapper.delete(Wrappers.<DeptLib>query().eq("biz_id", currentUserInfo.getBizId()).in("leads_id", params.getLeadsIdList()));
        }

        Date operatorTime = new Date();

        transferRulesDto.setBindingUserId(params.getToBindingUserId());
        Map<Long, Long> leadsIdStageIdMap = leadsLibList.stream().collect(Collectors.toMap(LeadsLib::getId, LeadsLib::getStageId));
        List<LeadsBindingInfo> bindingInfos = leadsBindingInfoService.saveBindingInfoList(leadsIdStageIdMap, transferRulesDto,
                currentUserInfo, operatorTime);
        leadsToEsServiceImp.convertBindingToUpdateModel(bindingInfos, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(params.getLeadsIdList())
                .fromLeadsType(params.getFromLeadsType())
                .toLeadsType(params.getToLeadsType())
                .toBindingUserId(params.getToBindingUserId())
                .operatorType(OperatorType.BINDING)
                .build();
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);

        customerTrendService.bind(currentUserInfo.getBizId(), params.getLeadsIdList(), params.getOperatorType(),
                params.getToBindingUserId(), currentUserInfo.getId(), null, null, currentUserInfo.getCorpId());
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

}
