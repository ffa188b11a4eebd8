package cn.mirevo.crm.sal.transfer.service.impl;

import cn.mirevo.crm.common.dto.conf.ReleaseConf;
import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;
import cn.mirevo.crm.common.dto.transfer.TransferReqDto;
import cn.mirevo.crm.common.dto.transfer.UnbindingReqDto;
import cn.mirevo.crm.common.enums.DeleteBindingType;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.transfer.service.LeadsBindingInfoService;
import cn.mirevo.crm.sal.transfer.service.LeadsTransferLogService;
import cn.mirevo.crm.sal.transfer.service.TransferService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Resource;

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

    @Resource
    private ScrmUserService scrmUserService;

    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;

    @Override
    @Transactional
    public void transfer(TransferReqDto params, CurrentUserInfo currentUserInfo) {
        log.info("transfer params:{}, operatorId:{}", params, currentUserInfo.getId());
        params.validate();
        Long bizId = currentUserInfo.getBizId();
        QueryWrapper<LeadsBindingInfo> query = new QueryWrapper<LeadsBindingInfo>().eq("biz_id", LoginUtils.getCurrentUserBizId());
        query.in("num", params.getBindingInfoNumList());
        List<LeadsBindingInfo> leadsBindingInfoList = leadsBindingInfoMapper.selectList(query);
        Preconditions.checkArgument(CollectionUtils.isEmpty(leadsBindingInfoList.stream().filter(
            e -> Objects.equals(e.getBindingUserId(), params.getToBindingUserId())).collect(Collectors.toSet())),
            "不能转移给自己");

        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);

        // 解绑，并记录日志
        leadsToEsServiceImp.convertBindingToDeleteModel(leadsBindingInfoList, leadsToEsModel);
        List<LeadsBindingInfo> bindingInfos = leadsBindingInfoService.deleteBinding(bizId, params.getBindingInfoNumList(),
            DeleteBindingType.TRANSFER.getValue());
        leadsToEsServiceImp.convertBindingToDeleteModel(bindingInfos, leadsToEsModel);
        Date releaseTime = new Date();
        List<Long> leadsIds = leadsBindingInfoList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
        Map<Long, Integer> leadsIdLeadsTypeMap = leadsBindingInfoList.stream().collect(
            Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getCustomerType, (k1, k2) -> k1));
        log.info("transfer leadsIdLeadsTypeMap: {}，leadsIds: {}", leadsIdLeadsTypeMap, leadsIds);
        Map<Long, Long> fromBindUserIdMap = leadsBindingInfoList.stream().collect(
            Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getBindingUserId, (k1, k2) -> k1));
        LeadsTransferLogReqDto releaseTransferLogReqDto = LeadsTransferLogReqDto.builder().leadsIds(leadsIds)
            .fromLeadsTypeMap(leadsIdLeadsTypeMap)
            .fromLeadsUserIdMap(fromBindUserIdMap).toLeadsType(-1).toBindingUserId(-1L).operatorType(OperatorType.TRANSFER_RELEASE)
            .build();
        leadsTransferLogService.saveTransferLogList(releaseTransferLogReqDto, currentUserInfo, releaseTime);

        Map<Long, List<Long>> userId2LeadsIds = Maps.newHashMap();
        for (Map.Entry<Long, Long> entry : fromBindUserIdMap.entrySet()) {
            List<Long> userLeadsIds = userId2LeadsIds.get(entry.getValue());
            if (CollectionUtils.isEmpty(userLeadsIds)) {
                userLeadsIds = Lists.newArrayList();
            }
            userLeadsIds.add(entry.getKey());
            userId2LeadsIds.put(entry.getValue(), userLeadsIds);
        }

        for (Map.Entry<Long, List<Long>> userIdLeadIds : userId2LeadsIds.entrySet()) {
            customerTrendService.release(bizId, currentUserInfo.getCorpId(), userIdLeadIds.getValue(),
                params.getOperatorType(), userIdLeadIds.getKey(), currentUserInfo.getId(), "转移");
        }

        // 绑定
        if (CollectionUtils.isNotEmpty(leadsIds)) {
            List<LeadsLib> leadsLibList = leadsLibMapper.selectList(new QueryWrapper<LeadsLib>().eq("biz_id",
                LoginUtils.getCurrentUserBizId()).in("id", leadsIds));
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsLibList), "客户信息不存在");
            Preconditions.checkArgument(1 == leadsLibList.stream().map(LeadsLib::getProductLineId).collect(Collectors.toSet()).size(), "只能分配一个销售线的客户");
            Long productLineId = leadsLibList.get(0).getProductLineId();

            validateSalesModel(leadsIds, bizId, Lists.newArrayList(params.getToBindingUserId()), null);

            List<LeadsBindingInfo> distinctList = leadsBindingInfoList.stream().filter(distinctByKey(LeadsBindingInfo::getLeadsId)).collect(
                Collectors.toList());
            // 转入后绑定时间需要大于transfer_release的时间
            Date bindingTime = new Date(releaseTime.getTime() + 1000);
            Integer leadsType = params.getLeadsType();
            List<Long> tempLeadsIds = Lists.newArrayList();
            List<Long> privateLeadsIds = Lists.newArrayList();
            List<Long> contractLeadsIds = Lists.newArrayList();
            if (leadsType == null || leadsType == LeadsType.TEMP_LIB.getValue()) {
                tempLeadsIds = distinctList.stream().filter(e -> Objects.equals(e.getCustomerType(), LeadsType.TEMP_LIB.getValue()))
                    .map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
                privateLeadsIds = distinctList.stream().filter(e -> Objects.equals(e.getCustomerType(), LeadsType.PRIVATE_LIB.getValue()))
                    .map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
                contractLeadsIds = distinctList.stream().filter(e -> Objects.equals(e.getCustomerType(), LeadsType.CONTRACT_LIB.getValue()))
                    .map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
            } else {
                privateLeadsIds = leadsIds;
            }
            log.info("transfer tempLeadsIds: {}, privateLeadsIds: {}, contractLeadsIds: {}", tempLeadsIds, privateLeadsIds, contractLeadsIds);
            List<LeadsBindingInfo> tmpBindingInfos = doBinding(tempLeadsIds, params.getToBindingUserId(), LeadsType.TEMP_LIB.getValue(),
                OperatorType.TRANSFER_BINDING, currentUserInfo, bindingTime);
            List<LeadsBindingInfo> priBindingInfo = doBinding(privateLeadsIds, params.getToBindingUserId(), LeadsType.PRIVATE_LIB.getValue(),
                OperatorType.TRANSFER_BINDING, currentUserInfo, bindingTime);
            List<LeadsBindingInfo> conBindingInfos = doBinding(contractLeadsIds, params.getToBindingUserId(), LeadsType.CONTRACT_LIB.getValue(),
                OperatorType.TRANSFER_BINDING, currentUserInfo, bindingTime);
            tmpBindingInfos.addAll(priBindingInfo);
            tmpBindingInfos.addAll(conBindingInfos);

            leadsToEsServiceImp.convertBindingToUpdateModel(tmpBindingInfos, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
            leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
        }
    }

    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    @Override
    @Transactional
    public void unbinding(UnbindingReqDto params, CurrentUserInfo currentUserInfo) {
        log.info("unbinding params:{}, operatorId:{}", params, currentUserInfo.getId());
        params.validate();
        Long bizId = currentUserInfo.getBizId();
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);

        QueryWrapper<LeadsBindingInfo> query = new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId);
        query.in("num", params.getBindingInfoNumList());
        List<LeadsBindingInfo> leadsBindingInfoList = leadsBindingInfoMapper.selectList(query);

        Map<Long, LeadsBindingInfo> leadsIdBindingInfoMap = leadsBindingInfoList.stream().collect(Collectors.toMap(
            LeadsBindingInfo::getLeadsId, Function.identity(), (k1, k2) -> k1));
        List<Long> allLeadsIds = leadsBindingInfoList.stream().map(LeadsBindingInfo::getLeadsId)
            .collect(Collectors.toList());
        List<String> bindingInfoNumList = leadsBindingInfoList.stream().map(LeadsBindingInfo::getNum)
            .collect(Collectors.toList());
        //  一个客户被多个成员绑定，暂无法归类
        Map<Long,List<LeadsBindingInfo>> leadsId2BindingInfo = leadsBindingInfoMapper.
                selectByLeadsIds(bizId, allLeadsIds).stream().collect(Collectors.groupingBy(a->a.getLeadsId()));
        log.info("bindToDeptLib, leadsId2BindingInfo:{}",leadsId2BindingInfo);

        List<Long> transferLeadsIds = Lists.newArrayList();
        for(Map.Entry<Long, List<LeadsBindingInfo>> leadsBindingEntry : leadsId2BindingInfo.entrySet()){
            if(leadsBindingEntry.getValue().size()>1){
                log.info("bindToDeptLib, leadsBindingEntry.getKey():{}",leadsBindingEntry.getKey());
                allLeadsIds.remove(leadsBindingEntry.getKey());
                bindingInfoNumList.removeAll(leadsBindingEntry.getValue().stream()
                        .map(LeadsBindingInfo :: getNum).collect(Collectors.toList()));
                continue;
            }
            transferLeadsIds.add(leadsBindingEntry.getKey());
        }
        log.info("bindToDeptLib, allLeadsIds:{}",allLeadsIds);
        log.info("bindToDeptLib, transferLeadsIds:{}",transferLeadsIds);
        log.info("bindToDeptLib, bindingInfoNumList:{}",bindingInfoNumList);

        if(CollectionUtils.isEmpty(transferLeadsIds)||CollectionUtils.isEmpty(bindingInfoNumList)){
            throw new IllegalArgumentException("客户被多个成员绑定，暂无法释放");
        }


        // 解绑，并记录日志
        leadsBindingInfoList = leadsBindingInfoList.stream().filter(leadsBindingInfo1 -> bindingInfoNumList.contains(leadsBindingInfo1.getNum())).collect(Collectors.toList());
        Map<Long, Long> leadsId2BindingUserIdMap = leadsBindingInfoList.stream().collect(
            Collectors.toMap(a -> a.getLeadsId(), a -> a.getBindingUserId()));

        leadsToEsServiceImp.convertBindingToDeleteModel(leadsBindingInfoList, leadsToEsModel);
        leadsBindingInfoService.deleteBinding(bizId, bindingInfoNumList, DeleteBindingType.UNBIND.getValue());


        QueryWrapper<LeadsBindingInfo> queryExist = new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId);
        queryExist.in("leads_id", transferLeadsIds);
        List<LeadsBindingInfo> existLeadsBindingList = leadsBindingInfoMapper.selectList(queryExist);
        List<Long> existBindingLeadsIds = existLeadsBindingList.stream().map(LeadsBindingInfo::getLeadsId)
            .collect(Collectors.toList());
        // 需要新增公库、院校库的客户
        List<Long> leadsIds = transferLeadsIds.stream().filter(e -> !existBindingLeadsIds.contains(e))
            .collect(Collectors.toList());
        Date operatorTime = new Date();
        if (CollectionUtils.isNotEmpty(leadsIds)) {
            if (Objects.equals(LeadsType.PUBLIC_LIB.getValue(), params.getToLeadsType())) {
                List<PublicLib> newPublicList = Lists.newArrayListWithExpectedSize(leadsIds.size());
                for (Long newLeadsId : leadsIds) {
                    LeadsBindingInfo leadsBindingInfo = leadsIdBindingInfoMap.get(newLeadsId);
                    PublicLib publicLib = new PublicLib();
                    publicLib.setNum(idGen.getNum());
                    publicLib.setBizId(currentUserInfo.getBizId());
                    publicLib.setCorpId(currentUserInfo.getCorpId());
                    publicLib.setLeadsId(newLeadsId);
                    publicLib.setFromLibType(leadsBindingInfo.getCustomerType());
                    publicLib.setLastBindingUserId(leadsBindingInfo.getBindingUserId());
                    publicLib.setCreateBy(currentUserInfo.getId());
                    publicLib.setCreateTime(operatorTime);
                    publicLib.setUpdateBy(currentUserInfo.getId());
                    publicLib.setUpdateTime(operatorTime);
                    newPublicList.add(publicLib);
                }
                publicLibMapper.insertList(newPublicList);
                List<String> publibLibNums = newPublicList.stream().map(item-> item.getNum())
                        .collect(Collectors.toList());
                List<PublicLib> publicLibs = publicLibMapper.selectList(Wrappers.<PublicLib>query()
                        .eq("biz_id", bizId).in("num", publibLibNums));
                leadsToEsServiceImp.convertPublicToUpdateModel(publicLibs,leadsToEsModel,LeadsToEsModel.BuildModelType.INSERT);
            } else if (Objects.equals(LeadsType.DEPT_LIB.getValue(), params.getToLeadsType())) {
                List<Long> bindingUserIds = Lists.newArrayList();
                for (LeadsBindingInfo leadsBindingInfo : leadsBindingInfoList) {
                    bindingUserIds.add(leadsBindingInfo.getBindingUserId());
                }
                List<UserSimpleInfo> userSimpleInfos = scrmUserService.getUserInfoByIds(bindingUserIds);
                Map<Long,Long> bindingUserId2DeptIdMap = userSimpleInfos.stream().collect(
                    Collectors.toMap(UserSimpleInfo::getId, UserSimpleInfo::getNodeId));
                ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);

                List<DeptLib> newDeptList = Lists.newArrayListWithExpectedSize(leadsIds.size());
                for (Long newLeadsId : leadsIds) {
                    LeadsBindingInfo leadsBindingInfo = leadsIdBindingInfoMap.get(newLeadsId);

                    DeptLib deptLib = new DeptLib();
                    deptLib.setBizId(bizId);
                    deptLib.setNum(idGen.getNum());
                    deptLib.setLeadsId(newLeadsId);
                    deptLib.setDeptId(bindingUserId2DeptIdMap.get(leadsBindingInfo.getBindingUserId()));
                    deptLib.setCorpId(currentUserInfo.getCorpId());
                    if (releaseConf == null || releaseConf.getOpenDeptRelease() == 0) {
                        // 不释放
                        deptLib.setMaxBindingDays(-1);
                        deptLib.setRemainBindingDays(-1);
                    } else {
                        // 会释放
                        deptLib.setMaxBindingDays(releaseConf.getDeptRelease());
                        deptLib.setRemainBindingDays(releaseConf.getDeptRelease());
                    }
                    deptLib.setOperatorId(currentUserInfo.getId());
                    deptLib.setOperatorTime(operatorTime);
                    deptLib.setCreateBy(currentUserInfo.getId());
                    deptLib.setUpdateBy(currentUserInfo.getId());
                    deptLib.setCreateTime(operatorTime);
                    deptLib.setUpdateTime(operatorTime);
                    newDeptList.add(deptLib);
                }
                deptLibMapper.insertBatch(newDeptList);
                Set<String> deptLibNums = newDeptList.stream().map(item-> item.getNum()).collect(Collectors.toSet());
                List<DeptLib> insertDeptLisList = deptLibMapper.selectList(Wrappers.<DeptLib>query()
                        .eq("biz_id", currentUserInfo.getBizId()).in("num",deptLibNums));
                leadsToEsServiceImp.convertDeptToUpdateModel(insertDeptLisList,leadsToEsModel,LeadsToEsModel.BuildModelType.INSERT);
            }
        }

        // 解绑记录日志
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder().leadsIds(transferLeadsIds)
            .fromLeadsTypeMap(leadsBindingInfoList.stream().collect(
                Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getCustomerType,
                    (k1, k2) -> k1)))
            .fromLeadsUserIdMap(leadsBindingInfoList.stream().collect(
                Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getBindingUserId, (k1, k2) -> k1)))
            .toLeadsType(params.getToLeadsType()).toBindingUserId(-1L)
            .operatorType(OperatorType.RELEASE).build();
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);
        //更新leadslib主管解绑时间
        leadsLibMapper.updateLatestReleaseInfo(bizId, transferLeadsIds,  "主管解绑", operatorTime,
                currentUserInfo.getId());
        // 记录成员趋势
        customerTrendService.release(bizId, currentUserInfo.getCorpId(), leadsId2BindingUserIdMap,
            params.getOperatorType(), currentUserInfo.getId(), "解绑");
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

}
