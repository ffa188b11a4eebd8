package cn.mirevo.crm.sal.transfer.service.impl;

import cn.mirevo.crm.common.dto.alloc.LeadsAllocRulesDto;
import cn.mirevo.crm.common.dto.conf.AllocRuleMatchResult;
import cn.mirevo.crm.common.dto.conf.ReleaseConf;
import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;
import cn.mirevo.crm.common.dto.transfer.TransferRulesDto;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.sal.conf.service.RuleMatchService;
import cn.mirevo.crm.sal.conf.service.SalesAreaRulesService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.conf.service.SystemAllocLogService;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.crm.sal.transfer.service.LeadsBindingInfoService;
import cn.mirevo.crm.sal.transfer.service.LeadsTransferLogService;
import cn.mirevo.crm.sal.transfer.service.TransferService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TransferServiceImpl implements TransferService {

    private static final Logger log = LoggerFactory.getLogger(TransferServiceImpl.class);

    @Autowired
    private IdGen idGen;
    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private SalesAreaRulesService salesAreaRulesService;
    @Autowired
    private RuleMatchService ruleMatchService;
    @Autowired
    private LeadsBindingInfoService leadsBindingInfoService;
    @Autowired
    private LeadsTransferLogService leadsTransferLogService;
    @Autowired
    private CustomerTrendService customerTrendService;
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Autowired
    private PublicLibMapper publicLibMapper;
    @Autowired
    private DeptLibMapper deptLibMapper;
    @Autowired
    private RawLeadsLibMapper rawLeadsLibMapper;

    @Autowired
    private LeadsTagService leadsTagService;
    @Autowired
    private SystemAllocLogService systemAllocLogService;

    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;

    private static long SYSTEM_USER_ID = 0L;
    @Override
    @Transactional
    public List<LeadsLib> doAllocOneRule(Long bizId, String corpId, Long productLine, AllocRuleMatchResult allocRuleMatchResult, List<LeadsLib> leadsLibList, Map<Long, List<String>> leadsIdTagListMap, Map<Long, String> customerId2CustomerNumMap) {
        log.info("doAllocOneRule allocRuleMatchResult:{}, leadsLibList:{}", allocRuleMatchResult, leadsLibList);
        List<LeadsLib> unAllocLeadsLibList = Lists.newArrayList();
        List<LeadsLib> allocLeadsLibList = Lists.newArrayList();
        List<Long> allocUserIds = allocRuleMatchResult.getUserIds();
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        currentUserInfo.setBizId(bizId);
        currentUserInfo.setCorpId(corpId);
        currentUserInfo.setId(SYSTEM_USER_ID);
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);
        leadsToEsServiceImp.convertLeadsLibToUpdateModel(leadsLibList, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);

        for (LeadsLib leadsLib : leadsLibList) {
            boolean matchAllocRule = ruleMatchService
                .matchAllocRule(bizId, leadsLib, leadsIdTagListMap.get(leadsLib.getId()), allocRuleMatchResult.getRuleId(), customerId2CustomerNumMap.get(leadsLib.getCustomerId()));
            if (matchAllocRule) {
                allocLeadsLibList.add(leadsLib);
            } else {
                unAllocLeadsLibList.add(leadsLib);
            }
        }

        log.info("doAllocOneRule allocLeadsLibList:{}", allocLeadsLibList);
        if (CollectionUtils.isEmpty(allocLeadsLibList)) {
            return unAllocLeadsLibList;
        }
        int option = allocRuleMatchResult.getOption();
        Date operatorTime = new Date();
        if (option == 0) {
            // 进入公共库
            List<PublicLib> newPublicList = Lists.newArrayListWithExpectedSize(allocLeadsLibList.size());
            for (LeadsLib leadsLib : allocLeadsLibList) {
                PublicLib publicLib = new PublicLib();
                publicLib.setNum(idGen.getNum());
                publicLib.setBizId(bizId);
                publicLib.setCorpId(corpId);
                publicLib.setLeadsId(leadsLib.getId());
                publicLib.setFromLibType(LeadsType.UN_ALLOC_CUSTOMER.getValue());
                publicLib.setLastBindingUserId(-1L);
                publicLib.setCreateBy(SYSTEM_USER_ID);
                publicLib.setCreateTime(operatorTime);
                publicLib.setUpdateBy(SYSTEM_USER_ID);
                publicLib.setUpdateTime(operatorTime);
                newPublicList.add(publicLib);
            }
            systemAllocLogService
                .addBatch(currentUserInfo, allocLeadsLibList, allocRuleMatchResult.getRuleId(), null, null);
            this.publicLibMapper.insertList(newPublicList);
            List<String> publibLibNums = newPublicList.stream().map(item -> item.getNum()).collect(Collectors.toList());
            List<PublicLib> publicLibs = this.publicLibMapper.selectList(Wrappers.<PublicLib>query().eq("biz_id", bizId).in("num", publibLibNums));
            leadsToEsServiceImp.convertPublicToUpdateModel(publicLibs, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
            List<Long> leadsIds = allocLeadsLibList.stream().map(LeadsLib::getId).collect(Collectors.toList());
            this.leadsLibMapper.updateStatus(bizId, leadsIds, LeadsStatus.ALLOC_FINISH.getValue());
            this.leadsTagService.allocByLeadsLibs(bizId, allocLeadsLibList, productLine);
        } else if (option == 1) {
            // 部门管辖
            // 多部门，根据bizId + leadsId 去重复
            List<Long> leadsIds = allocLeadsLibList.stream().map(LeadsLib::getId).collect(Collectors.toList());
            List<PublicLib> existPublicLibList = this.publicLibMapper.selectList(new QueryWrapper<PublicLib>().eq("biz_id", bizId).in("leads_id", leadsIds));
            if (CollectionUtils.isNotEmpty(existPublicLibList)) {
                // 排除公海池存在的线索
                leadsIds.removeAll(existPublicLibList.stream().map(PublicLib::getLeadsId).collect(Collectors.toList()));
            }
            List<DeptLib> existDeptLibList = this.deptLibMapper.selectList(new QueryWrapper<DeptLib>().eq("biz_id", bizId).in("leads_id", leadsIds));
            if (CollectionUtils.isNotEmpty(existDeptLibList)) {
                // 排除部门池存在的线索
                leadsIds.removeAll(existDeptLibList.stream().map(DeptLib::getLeadsId).collect(Collectors.toList()));
            }
            List<LeadsBindingInfo> existLeadsBindingInfoList = this.leadsBindingInfoMapper.selectList(new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId).in("leads_id", leadsIds));
            if (CollectionUtils.isNotEmpty(existLeadsBindingInfoList)) {
                // 排除已存在绑定关系的线索
                leadsIds.removeAll(existLeadsBindingInfoList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList()));
            }
            ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);
            // <deptId, leadsId> 分配
            Map<Long, Set<Long>> deptIdLeadIdsMap = roundRobinDispatch(bizId, allocRuleMatchResult, leadsIds, true);
            List<Long> allocLeadsIds = Lists.newArrayList();
            Map<Long, LeadsLib> leadsLibMap = allocLeadsLibList.stream().collect(Collectors.toMap(LeadsLib::getId, Function.identity()));
            for (Map.Entry<Long, Set<Long>> entry : deptIdLeadIdsMap.entrySet()) {
                List<DeptLib> deptLibList = Lists.newArrayList();
                List<LeadsLib> leadsLibs = Lists.newArrayList();
                for (Long leadsId : entry.getValue()) {
                    DeptLib deptLib = new DeptLib();
                    deptLib.setBizId(bizId);
                    deptLib.setNum(idGen.getNum());
                    deptLib.setLeadsId(leadsId);
                    deptLib.setDeptId(entry.getKey());
                    deptLib.setCorpId(corpId);
                    if ((releaseConf == null) || releaseConf.getOpenDeptRelease().intValue() == 0) {
                        // 部门释放规则 不开启
                        deptLib.setMaxBindingDays(-1);
                        deptLib.setRemainBindingDays(-1);
                    } else {
                        deptLib.setMaxBindingDays(releaseConf.getDeptRelease());
                        deptLib.setRemainBindingDays(releaseConf.getDeptRelease());
                    }
                    deptLib.setOperatorId(SYSTEM_USER_ID);
                    deptLib.setOperatorTime(operatorTime);
                    deptLib.setCreateBy(SYSTEM_USER_ID);
                    deptLib.setUpdateBy(SYSTEM_USER_ID);
                    deptLib.setCreateTime(operatorTime);
                    deptLib.setUpdateTime(operatorTime);
                    deptLibList.add(deptLib);
                    allocLeadsIds.add(leadsId);
                    leadsLibs.add(leadsLibMap.get(leadsId));
                }
                //更新DeptId到RawLeadsLib的deptId
                updateRawLeadsIfNecessary(entry.getValue(), null, entry.getKey(), bizId);
                // save dept_lib
                this.deptLibMapper.insertBatch(deptLibList);
                Set<String> deptLibNums = deptLibList.stream().map(item -> item.getNum()).collect(Collectors.toSet());
                this.deptLibMapper.selectList(Wrappers.<DeptLib>query().eq("biz_id", currentUserInfo.getBizId()).in("num", deptLibNums));
                leadsToEsServiceImp.convertDeptToUpdateModel(deptLibList, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
                // save transfer log
                LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                        .leadsIds(entry.getValue())
                        .fromLeadsType(LeadsType.LEADS.getValue())
                        .toLeadsType(LeadsType.DEPT_LIB.getValue())
                        .toBindingUserId(entry.getKey())
                        .operatorType(OperatorType.ALLOC)
                        .build();
                this.leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);
                systemAllocLogService.addBatch(currentUserInfo, leadsLibs, allocRuleMatchResult.getRuleId(), null, entry.getKey());
            }
            this.leadsLibMapper.updateStatus(bizId, allocLeadsLibList.stream().map(LeadsLib::getId).collect(Collectors.toList()), LeadsStatus.ALLOC_FINISH.getValue());
            List<LeadsLib> leadsLibs = allocLeadsLibList.stream().filter(leadsLib -> allocLeadsIds.contains(leadsLib.getId())).collect(Collectors.toList());
            this.leadsTagService.allocByLeadsLibs(bizId, leadsLibs, productLine);
        } else {
            // 进入临时池/分配
            // 1. 获取人员的待释放规则
            Integer toLeadsType = LeadsType.TEMP_LIB.getValue();
            Map<Long, TransferRulesDto> userIdTransferRulesMap = getTransferRules(bizId, allocUserIds, toLeadsType);
            // 2. 待释放剩余容量
            Map<Long, Integer> userIdRemainCapacity = getCapacityRemain(bizId, allocUserIds, userIdTransferRulesMap, toLeadsType);
            if (userIdRemainCapacity.isEmpty()) {
                unAllocLeadsLibList.addAll(allocLeadsLibList);
            } else {
                //  4. 销售管辖权配置 区域管辖
                Integer areaManageEnable = sysConfigService.getSalesAreaSwitch(bizId).getIsOpen();
                Map<Long, Set<String>> userIdAreaListMap = Maps.newHashMap();
                List<Long> userIds = Lists.newArrayList();
                Set<String> leadsLibAreaList = allocLeadsLibList.stream().map(LeadsLib::getAreaId).collect(Collectors.toSet());
                if (Objects.equals(areaManageEnable, 1)) {
                    userIdAreaListMap = this.salesAreaRulesService.getUserPLineManageAreaList(bizId, productLine, userIdRemainCapacity.keySet());
                    for (Map.Entry<Long, Set<String>> entry : userIdAreaListMap.entrySet()) {
                        Long userId = entry.getKey();
                        Set<String> manageAreaList = entry.getValue();
                        // concrete area or not
                        if (this.validateArea(manageAreaList, leadsLibAreaList)) {
                            userIds.add(userId);
                        }
                    }
                } else {
                    userIds.addAll(userIdRemainCapacity.keySet());
                }
                Set<String> allocLeadsNums = allocLeadsLibList.stream().map(LeadsLib::getNum).collect(Collectors.toSet());
                // 6. 分配算法， 轮询
                Map<Long, Set<String>> userIdLeadsIdListMap = roundRobinDispatch(bizId, allocRuleMatchResult, userIds, userIdRemainCapacity, allocLeadsNums, true);

                // 分配到个人的线索
                Map<String, Object> bindingReason = Maps.newHashMap();
                bindingReason.put("ruleId", allocRuleMatchResult.getRuleId());
                bindingReason.put("seq", allocRuleMatchResult.getSeq());
                for (Map.Entry<Long, Set<String>> entry : userIdLeadsIdListMap.entrySet()) {
                    Long userId = entry.getKey();
                    Set<String> leadsNums = entry.getValue();
                    List<LeadsLib> leadsLibs = allocLeadsLibList.stream().filter(e -> leadsNums.contains(e.getNum())).collect(Collectors.toList());
                    // 7. 绑定关系
                    List<Long> leadsIdList = leadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toList());
                    Map<Long, Long> leadsIdStageIdMap = leadsLibs.stream().collect(Collectors.toMap(LeadsLib::getId, LeadsLib::getStageId));
                    List<LeadsBindingInfo> leadsBindingInfos = this.leadsBindingInfoService.saveBindingInfoList(leadsIdStageIdMap, userIdTransferRulesMap.get(userId), currentUserInfo, operatorTime);
                    this.leadsToEsServiceImp.convertBindingToUpdateModel(leadsBindingInfos, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
                    //更新UserId到RawLeadsLib的userId
                    updateRawLeadsIfNecessary(leadsIdStageIdMap.keySet(), userId, null, bizId);

                    // 操作日志
                    LeadsTransferLogReqDto params = LeadsTransferLogReqDto.builder()
                            .leadsIds(leadsIdList)
                            .fromLeadsType(LeadsType.UN_ALLOC_CUSTOMER.getValue())
                            // 原来绑定关系为空
                            .fromLeadsUserIdMap(Maps.newHashMap())
                            .toLeadsType(toLeadsType)
                            .toBindingUserId(userId)
                            .operatorType(OperatorType.ALLOC)
                            .reason(bindingReason.toString())
                            .build();
                    this.leadsTransferLogService.saveTransferLogList(params, currentUserInfo, operatorTime);
                    Map<Long, LeadsAllocRulesDto> logMap = systemAllocLogService.addBatch(currentUserInfo, leadsLibs, allocRuleMatchResult.getRuleId(), userId, null);
                    log.info("doAllocOneRule addBatch alloc log, logMap:{}", logMap);
                    this.leadsLibMapper.updateStatus(bizId, leadsIdList, LeadsStatus.ALLOC_FINISH.getValue());
                    log.info("doAllocOneRule allocByLeadsLibs leadsIdList:{}", leadsIdList);
                    this.leadsTagService.allocByLeadsLibs(bizId, leadsLibs, productLine);
                    customerTrendService.bind(bizId, leadsIdList, OperatorType.ALLOC, userId, null, null, logMap, corpId);
                }
                Set<String> allocLeadsIds = Sets.newHashSet();
                userIdLeadsIdListMap.forEach((k, v) -> allocLeadsIds.addAll(v));
                unAllocLeadsLibList.addAll(allocLeadsLibList.stream().filter(e -> !allocLeadsIds.contains(e.getNum())).collect(Collectors.toList()));
            }

            // 进入到公共池: 规则id = 默认规则 且 未分配成功的线索
            if ((allocRuleMatchResult.getRuleId() == 0) && CollectionUtils.isNotEmpty(unAllocLeadsLibList)) {
                List<PublicLib> newPublicList = Lists.newArrayListWithExpectedSize(unAllocLeadsLibList.size());
                for (LeadsLib leadsLib : unAllocLeadsLibList) {
                    PublicLib publicLib = new PublicLib();
                    publicLib.setNum(idGen.getNum());
                    publicLib.setBizId(bizId);
                    publicLib.setCorpId(corpId);
                    publicLib.setLeadsId(leadsLib.getId());
                    publicLib.setFromLibType(LeadsType.UN_ALLOC_CUSTOMER.getValue());
                    publicLib.setLastBindingUserId(-1L);
                    publicLib.setCreateBy(SYSTEM_USER_ID);
                    publicLib.setCreateTime(operatorTime);
                    publicLib.setUpdateBy(SYSTEM_USER_ID);
                    publicLib.setUpdateTime(operatorTime);
                    newPublicList.add(publicLib);
                }
                this.publicLibMapper.insertList(newPublicList);
                List<String> publibLibNums = newPublicList.stream().map(item -> item.getNum()).collect(Collectors.toList());
                List<PublicLib> publicLibs = this.publicLibMapper.selectList(Wrappers.<PublicLib>query().eq("biz_id", bizId).in("num", publibLibNums));
                leadsToEsServiceImp.convertPublicToUpdateModel(publicLibs, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
                // 更新公开库状态
                log.info("doAllocOneRule updateStatus allocLeadsLibList:{}", allocLeadsLibList);
                this.leadsLibMapper.updateStatus(bizId, allocLeadsLibList.stream().map(LeadsLib::getId).collect(Collectors.toList()), LeadsStatus.ALLOC_FINISH.getValue());
                log.info("doAllocOneRule allocByLeadsLibs unAllocLeadsLibList:{}", unAllocLeadsLibList);
                this.leadsTagService.allocByLeadsLibs(bizId, unAllocLeadsLibList, productLine);
                unAllocLeadsLibList = Lists.newArrayList();
            }
        }
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
        return unAllocLeadsLibList;
    }

    private void updateRawLeadsIfNecessary(Set<Long> leadsIds, Long userId, Long deptId, Long bizId) {
        List<RawLeadsLib> rawLeadsLibs = this.rawLeadsLibMapper.selectList(new QueryWrapper<RawLeadsLib>().in("leads_lib_id", leadsIds).eq("biz_id", bizId));
        if (CollectionUtils.isNotEmpty(rawLeadsLibs)) {
            Set<Long> rawLeadsIds = rawLeadsLibs.stream().map(rawLeadsLib -> rawLeadsLib.getId()).collect(Collectors.toSet());
            if (userId != null) this.rawLeadsLibMapper.updateByIds(bizId, null, null, null, userId, null, null, null, rawLeadsIds);
            if (deptId != null) this.rawLeadsLibMapper.updateByIds(bizId, null, null, null, null, deptId, null, null, rawLeadsIds);
        }
    }

}
