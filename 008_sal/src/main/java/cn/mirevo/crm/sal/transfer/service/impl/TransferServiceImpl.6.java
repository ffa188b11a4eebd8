package cn.mirevo.crm.sal.transfer.service.impl;
import cn.mirevo.crm.common.dto.transfer.BindingToDeptLibReqDto;
import cn.mirevo.crm.common.dto.transfer.DeptLibBindingReqDto;
import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;
import cn.mirevo.crm.common.dto.transfer.TransferRulesDto;
import cn.mirevo.crm.common.enums.DeleteBindingType;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.RecycleHandleType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.transfer.service.LeadsBindingInfoService;
import cn.mirevo.crm.sal.transfer.service.LeadsTransferLogService;
import cn.mirevo.crm.sal.transfer.service.TransferService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TransferServiceImpl implements TransferService {
    private static final Logger log = LoggerFactory.getLogger(TransferServiceImpl.class);

    @Autowired
    private IdGen idGen;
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
    private LeadsToEsServiceImp leadsToEsServiceImp;
    private static long SYSTEM_USER_ID = 0L;

    /**
     * 绑定人员
     *
     * @param params          参数
     * @param existDeptLib         当前Leads关联的关系信息
     * @param userIdRemainCapacity    绑定人员的剩余容量
     * @param userIdTransferRulesMap 绑定人员的分配规则信息
     */
    private void doBinding(DeptLibBindingReqDto params, List<DeptLib> existDeptLib, Map<Long, Integer> userIdRemainCapacity,
                           Map<Long, TransferRulesDto> userIdTransferRulesMap, CurrentUserInfo currentUserInfo) {
        // 轮询分配
        Map<Long, Set<String>> userIdLeadsNumsMap = roundRobinDispatch(params.getToBindingUserIdList(),
                userIdRemainCapacity, params.getDeptLibNumList(), true);
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(currentUserInfo.getBizId());
        leadsToEsServiceImp.convertDeptToDeleteModel(existDeptLib, leadsToEsModel);

        // 删除之前的关系
        deptLibMapper.delete(Wrappers.<DeptLib>query()
                .eq("biz_id", currentUserInfo.getBizId())
                .in("num", params.getDeptLibNumList()));
        Date operatorTime = new Date();
        userIdLeadsNumsMap.forEach((userId, leadsNums) -> {
            // 获取各人员对应的绑定信息
            List<DeptLib> bindingDeptLibList = existDeptLib.stream()
                    .filter(e -> leadsNums.contains(e.getNum()))
                    .collect(Collectors.toList());
            List<Long> leadsIds = bindingDeptLibList.stream().map(DeptLib::getLeadsId).collect(Collectors.toList());
            QueryWrapper query = (QueryWrapper) new QueryWrapper().in("id", leadsIds);
            List<LeadsLib> leadsLibList = leadsLibMapper.selectList(query);
            Map<Long, Long> leadsIdStageIdMap = leadsLibList.stream()
                    .collect(Collectors.toMap(LeadsLib::getId, LeadsLib::getStageId));
            TransferRulesDto transferRules = userIdTransferRulesMap.get(userId);
            if (null != transferRules) {
                transferRules.setBindingUserId(userId);
                List<LeadsBindingInfo> bindingInfos = leadsBindingInfoService.saveBindingInfoList(leadsIdStageIdMap, transferRules, currentUserInfo, operatorTime);
                // 记录转移日志
                LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                        .leadsIds(leadsIds)
                        .fromLeadsType(LeadsType.DEPT_LIB.getValue())
                        // 当前线索所在部门ID
                        .fromLeadsUserIdMap(bindingDeptLibList.stream().collect(Collectors.toMap(DeptLib::getLeadsId, DeptLib::getDeptId)))
                        .toLeadsType(params.getToLeadsType())
                        .toBindingUserId(userId)
                        .operatorType(OperatorType.BINDING)
                        .build();
                leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);

                customerTrendService.bind(
                        currentUserInfo.getBizId()
                        , leadsIds
                        , params.getOperatorType()
                        , userId
                        , currentUserInfo.getId()
                        , null
                        , null
                        , currentUserInfo.getCorpId());
                leadsToEsServiceImp.convertBindingToUpdateModel(bindingInfos, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
            }
        });
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    /**
     * 绑定关系处理
     *
     * @param leadsIds          相关线索
     * @param toBindingUserId   绑定用户
     * @param customerType      线索类型
     * @param currentUserInfo   当前用户
     */
    private List<LeadsBindingInfo> doBinding(List<Long> leadsIds, Long toBindingUserId, Integer customerType, OperatorType operatorType, CurrentUserInfo currentUserInfo, Date bindingTime) {
        // leadsIds可能为空
        if(CollectionUtils.isNotEmpty(leadsIds)) {
            LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
            leadsToEsModel.setBizId(currentUserInfo.getBizId());
            QueryWrapper query = (QueryWrapper) new QueryWrapper().in("id", leadsIds);
            List<LeadsLib> leadsLibList = leadsLibMapper.selectList(query);
            Map<Long,Long> leadsIdStageIdMap = leadsLibList.stream().collect(Collectors.toMap(LeadsLib::getId,LeadsLib::getStageId));

            Map<Long, TransferRulesDto> userIdBindingInfoMap = getTransferRules(currentUserInfo.getBizId(), Lists.newArrayList(toBindingUserId), customerType);
            TransferRulesDto transferRulesDto = userIdBindingInfoMap.get(toBindingUserId);
            // 如果是从合同库流转，则跳过容量检测
            if (!customerType.equals(LeadsType.CONTRACT_LIB.getValue())) {
                validateCapacity(currentUserInfo.getBizId(), transferRulesDto, toBindingUserId, customerType, leadsIds.size());
            }
            transferRulesDto.setBindingUserId(toBindingUserId);
            List<LeadsBindingInfo> bindingInfos = leadsBindingInfoService.saveBindingInfoList(leadsIdStageIdMap, transferRulesDto, currentUserInfo, bindingTime);
            // 记录转移日志
            LeadsTransferLogReqDto tempBindingTransferLogReqDto = LeadsTransferLogReqDto.builder()
                    .leadsIds(leadsIds)
                    .fromLeadsType(-1)
                    .toLeadsType(customerType)
                    .toBindingUserId(toBindingUserId)
                    .operatorType(OperatorType.TRANSFER_BINDING)
                    .build();
            leadsTransferLogService.saveTransferLogList(tempBindingTransferLogReqDto, currentUserInfo, bindingTime);

            customerTrendService.bind(
                    currentUserInfo.getBizId()
                    , leadsIds
                    , operatorType
                    , toBindingUserId
                    , currentUserInfo.getId()
                    , null
                    , null
                    , currentUserInfo.getCorpId());
            return bindingInfos;
        }
        return Lists.newArrayList();
    }

    private void systemRelease(BizSimpleDto bizSimpleDto, Integer leadsType) {
        Stopwatch.createStarted();
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        currentUserInfo.setBizId(bizSimpleDto.getId());
        currentUserInfo.setCorpId(bizSimpleDto.getCorpId());
        currentUserInfo.setId(SYSTEM_USER_ID);
        Long bizId = bizSimpleDto.getId();

        // 依次获取三种类型的释放列表
        if (!Objects.equals(leadsType, LeadsType.DEPT_LIB.getValue())) {
            List<LeadsBindingInfo> maxBindingDaysBindingInfoList = leadsBindingInfoMapper.selectMaxBindingDayExpireRelease(bizId, leadsType);
            doSystemRelease(maxBindingDaysBindingInfoList, currentUserInfo);

            List<LeadsBindingInfo> followRateDaysBindingInfoList = leadsBindingInfoMapper.selectFollowRateDayExpireRelease(bizId, leadsType);
            doSystemRelease(followRateDaysBindingInfoList, currentUserInfo);

            List<LeadsBindingInfo> followStageUpdateDaysBindingInfoList = leadsBindingInfoMapper.selectMaxBindingDayExpireRelease(bizId, leadsType);
            doSystemRelease(followStageUpdateDaysBindingInfoList, currentUserInfo);
        } else {
            List<DeptLib> deptLibList = deptLibMapper.selectMaxBindingDayExpireRelease(bizId);
            doSystemReleaseDept(deptLibList, currentUserInfo);
        }
    }

    private void doSystemRelease(List<LeadsBindingInfo> leadsBindingInfoList, CurrentUserInfo currentUserInfo) {
        if (CollectionUtils.isEmpty(leadsBindingInfoList)) {
            return;
        }
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(currentUserInfo.getBizId());
        Long bizId = currentUserInfo.getBizId();
        Stopwatch stopwatch = Stopwatch.createStarted();
        Map<Long, List<LeadsBindingInfo>> leadsIdLeadLibListMap = leadsBindingInfoList.stream()
                .collect(Collectors.groupingBy(LeadsBindingInfo::getLeadsId));
        Set<Long> allLeadsIds = leadsIdLeadLibListMap.keySet();  // 去重后的所有leadsId
        Set<String> leadsBindingInfoNums = leadsBindingInfoList.stream().map(LeadsBindingInfo::getNum).collect(Collectors.toSet());

        leadsToEsServiceImp.convertBindingToDeleteModel(leadsBindingInfoList, leadsToEsModel);

        // 从绑定表中删除到期释放的leads
        leadsBindingInfoService.deleteBinding(bizId, leadsBindingInfoNums, DeleteBindingType.SYSTEM_RELEASE.getValue());

        Date operatorTime  = new Date();
        // 回收到公共池中 leadsToEsServiceImp 需要PublicLib最新数据，放在了后面
        // 查询仍存在绑定关系的leads
        List<LeadsBindingInfo> existLeadsBindingList = leadsBindingInfoMapper.selectList(Wrappers.<LeadsBindingInfo>query()
                .eq("biz_id", bizId)
                .in("leads_id", allLeadsIds));
        List<Long> existLeadBindingLeadsIds = existLeadsBindingList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
        List<Long> newPublicLeadsIds = allLeadsIds.stream().filter(e -> !existLeadBindingLeadsIds.contains(e)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(newPublicLeadsIds)) {
            List<PublicLib> newPublicList = Lists.newArrayListWithExpectedSize(newPublicLeadsIds.size());
            List<Long> updateLeadsIds = Lists.newArrayList();
            Map<Long, List<Long>> deptLeadsIdMap = Maps.newHashMap();
            for (Long newPubicLeadsId : newPublicLeadsIds) {
                List<LeadsBindingInfo> leadsBindingInfos = leadsIdLeadLibListMap.get(newPubicLeadsId);
                if(CollectionUtils.isNotEmpty(leadsBindingInfos)) {
                    LeadsBindingInfo leadsBindingInfo = leadsBindingInfos.get(0);
                    Integer recycleHandleType = leadsBindingInfo.getRecycleHandleType();
                    log.info("release bindingInfo: {}",leadsBindingInfo);
                    if (recycleHandleType == RecycleHandleType.SYSTEM_ALLOC.getValue()) {  // 自动分配
                        updateLeadsIds.add(newPubicLeadsId);
                    } else if (recycleHandleType == RecycleHandleType.DEPT_LIB.getValue()) {
                        if(deptLeadsIdMap.containsKey(leadsBindingInfo.getBindingDeptId())) {
                            deptLeadsIdMap.get(leadsBindingInfo.getBindingDeptId()).add(newPubicLeadsId);
                        } else {
                            deptLeadsIdMap.put(leadsBindingInfo.getBindingDeptId(),Lists.newArrayList(newPubicLeadsId));
                        }
                    } else if (recycleHandleType == RecycleHandleType.PUBLIC_LIB.getValue()) { // 公海池
                        PublicLib publicLib = new PublicLib();
                        publicLib.setNum(idGen.getNum());
                        publicLib.setBizId(currentUserInfo.getBizId());
                        publicLib.setCorpId(currentUserInfo.getCorpId());
                        publicLib.setLeadsId(newPubicLeadsId);
                        publicLib.setFromLibType(leadsBindingInfo.getCustomerType());
                        publicLib.setLastBindingUserId(leadsBindingInfo.getBindingUserId());
                        publicLib.setCreateBy(currentUserInfo.getId());
                        publicLib.setCreateTime(operatorTime);
                        publicLib.setUpdateBy(currentUserInfo.getId());
                        publicLib.setUpdateTime(operatorTime);
                        newPublicList.add(publicLib);
                    }
                    customerTrendService.release(
                            bizId
                            , currentUserInfo.getCorpId()
                            , newPubicLeadsId
                            , OperatorType.SYSTEM_RELEASE
                            , leadsBindingInfo.getBindingUserId()
                            , null
                            , "系统释放");
                }
            }
            if (CollectionUtils.isNotEmpty(updateLeadsIds)) { // 更新线索状态为待分配
                leadsLibMapper.updateStatus(bizId, updateLeadsIds, LeadsStatus.AUTO_ALLOC.getValue());
            }
            if(MapUtils.isNotEmpty(deptLeadsIdMap)) {
                for(Long deptId : deptLeadsIdMap.keySet()) {
                    BindingToDeptLibReqDto binding = new BindingToDeptLibReqDto();
                    binding.setLeadsIds(deptLeadsIdMap.get(deptId));
                    binding.setToDeptId(deptId);
                    binding.setBizId(bizId);
                    binding.setFromLeadsType(LeadsType.LEADS.getValue());
                    bindToDeptLib(binding, currentUserInfo);
                }
            }
            if(CollectionUtils.isNotEmpty(newPublicList)) {
                publicLibMapper.insertList(newPublicList);
                List<String> publibLibNums = newPublicList.stream().map(item -> item.getNum()).collect(Collectors.toList());
                List<PublicLib> publicLibs = publicLibMapper.selectList(Wrappers.<PublicLib>query()
                        .eq("biz_id", bizId)
                        .in("num", publibLibNums));
                leadsToEsServiceImp.convertPublicToUpdateModel(publicLibs, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
            }
        }
        // 记录转移日志
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(leadsIdLeadLibListMap.keySet())
                .fromLeadsTypeMap(leadsBindingInfoList.stream().collect(Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getCustomerType, (k1, k2) -> k1)))
                // 当前线索的绑定人ID
                .fromLeadsUserIdMap(leadsBindingInfoList.stream().collect(Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getBindingUserId, (k1, k2) -> k1)))
                .toLeadsType(LeadsType.PUBLIC_LIB.getValue())
                .toBindingUserId(-1L)
                .operatorType(OperatorType.SYSTEM_RELEASE)
                .build();
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);
        // 批量写入最近一次释放信息
        leadsLibMapper.updateLatestReleaseInfo(bizId, leadsIdLeadLibListMap.keySet(), "系统释放(到期释放/未按时跟进)",
                operatorTime, currentUserInfo.getId());

        log.info("systemRelease 个数:{}, 耗时:{}毫秒", leadsBindingInfoList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));

        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    private void doSystemReleaseDept(List<DeptLib> deptLibList, CurrentUserInfo currentUserInfo) {
        if (CollectionUtils.isEmpty(deptLibList)) {
            return;
        }
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(currentUserInfo.getBizId());
        leadsToEsServiceImp.convertDeptToDeleteModel(deptLibList, leadsToEsModel);
        Stopwatch stopwatch = Stopwatch.createStarted();

        List<Long> leadsIds = deptLibList.stream().map(DeptLib::getLeadsId).collect(Collectors.toList());
        // 从部门库中删除到期释放的leads
        deptLibMapper.delete(Wrappers.<DeptLib>query()
                .eq("biz_id", currentUserInfo.getBizId())
                .in("leads_id", leadsIds));

        // 回收到公共池中
        Date operatorTime  = new Date();
        List<PublicLib> newPublicList = Lists.newArrayListWithExpectedSize(leadsIds.size());
        for (DeptLib deptLib : deptLibList) {
            PublicLib publicLib = new PublicLib();
            publicLib.setNum(idGen.getNum());
            publicLib.setBizId(currentUserInfo.getBizId());
            publicLib.setCorpId(currentUserInfo.getCorpId());
            publicLib.setLeadsId(deptLib.getLeadsId());
            publicLib.setFromLibType(LeadsType.DEPT_LIB.getValue());
            publicLib.setLastBindingUserId(-1L);
            publicLib.setCreateBy(currentUserInfo.getId());
            publicLib.setCreateTime(operatorTime);
            publicLib.setUpdateBy(currentUserInfo.getId());
            publicLib.setUpdateTime(operatorTime);
            newPublicList.add(publicLib);
        }
        publicLibMapper.insertList(newPublicList);
        List<String> publibLibNums = newPublicList.stream().map(item -> item.getNum()).collect(Collectors.toList());
        List<PublicLib> publicLibs = publicLibMapper.selectList(Wrappers.<PublicLib>query()
                .eq("biz_id", currentUserInfo.getBizId())
                .in("num", publibLibNums));
        leadsToEsServiceImp.convertPublicToUpdateModel(publicLibs, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);

        // 记录转移日志
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(leadsIds)
                .fromLeadsType(LeadsType.DEPT_LIB.getValue())
                .fromLeadsUserIdMap(deptLibList.stream().collect(Collectors.toMap(DeptLib::getLeadsId, DeptLib::getDeptId)))
                .toLeadsType(LeadsType.PUBLIC_LIB.getValue())
                .toBindingUserId(-1L)
                .operatorType(OperatorType.SYSTEM_RELEASE)
                .build();
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);

        log.info("systemRelease 个数:{}, 耗时:{}毫秒", deptLibList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

}
