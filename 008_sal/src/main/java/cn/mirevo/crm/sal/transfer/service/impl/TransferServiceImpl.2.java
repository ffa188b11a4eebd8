package cn.mirevo.crm.sal.transfer.service.impl;
import cn.mirevo.crm.common.dto.transfer.DeptLibBindingReqDto;
import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;
import cn.mirevo.crm.common.dto.transfer.ReleaseReqDto;
import cn.mirevo.crm.common.dto.transfer.TransferRulesDto;
import cn.mirevo.crm.common.enums.DeleteBindingType;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.RuleType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.dto.DeptLeadsDto;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.mapper.AbandonLibMapper;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.leads.dto.req.PublicLeadsQueryReq;
import cn.mirevo.crm.sal.transfer.service.LeadsBindingInfoService;
import cn.mirevo.crm.sal.transfer.service.LeadsTransferLogService;
import cn.mirevo.crm.sal.transfer.service.TransferService;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.pagehelper.Page;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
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
    private AbandonLibMapper abandonLibMapper;

    @Autowired
    private PublicLibMapper publicLibMapper;

    @Autowired
    private DeptLibMapper deptLibMapper;

    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;

    /**
     * 校验部门库绑定
     * @param params 请求参数
     * @param currentUserInfo 用户信息
     */
    @Override
    @Transactional
    public void deptLibBinding(DeptLibBindingReqDto params, CurrentUserInfo currentUserInfo) {
        log.info("deptLibBinding params:{}, operatorId:{}", params, currentUserInfo.getId());
        params.validate();
        Long bizId = currentUserInfo.getBizId();
        QueryWrapper<DeptLib> query = new QueryWrapper<DeptLib>()
                .eq("biz_id", bizId)
                .in("num", params.getDeptLibNumList());
        List<DeptLib> existDeptLib = deptLibMapper.selectList(query);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(existDeptLib), "指定部门库客户不存在");

        List<Long> leadsIds = existDeptLib.stream().map(DeptLib::getLeadsId).collect(Collectors.toList());
        Long exist = leadsBindingInfoMapper.selectCount(Wrappers.<LeadsBindingInfo>query()
                .eq("biz_id", bizId).eq("binding_user_id", params.getToBindingUserIdList().get(0))
                .in("leads_id", leadsIds));
        Preconditions.checkArgument(exist <= 0, "有客户已被绑定，请刷新后再绑定");

        Set<Long> deptIds = existDeptLib.stream().map(a -> a.getDeptId()).collect(Collectors.toSet());
        validateSalesModel(leadsIds,bizId,Lists.newArrayList(params.getToBindingUserIdList()), null);
        Map<Long, TransferRulesDto> userIdBindingInfoMap = getTransferRules(bizId, params.getToBindingUserIdList(), params.getToLeadsType());
        Map<Long, Integer> userIdRemainCapacity = getAndValidateCapacityRemain(bizId, userIdBindingInfoMap, params.getToLeadsType(), params.getDeptLibNumList().size(),false);
        params.setDeptLibIdList(leadsIds);
        doBinding(params, existDeptLib, userIdRemainCapacity, userIdBindingInfoMap, currentUserInfo);
    }

    /**
     * 释放客户
     * @param params 请求参数
     * @param currentUserInfo 用户信息
     */
    @Override
    @Transactional
    public void release(ReleaseReqDto params, CurrentUserInfo currentUserInfo) {
        log.info("release params:{}, operatorId:{}", params, currentUserInfo.getId());
        params.validate();
        Long bizId = currentUserInfo.getBizId();
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);
        boolean isSaveTrend = true;
        Map<Long, Long> leadsIdBindingUserIdMap;
        Set<Long> allLeadsIds;
        Set<Long> newLeadsIds;
        if (!Objects.equals(params.getFromLeadsType(), LeadsType.DEPT_LIB.getValue())) {
            List<LeadsBindingInfo> leadsBindingInfoList = null;
            if (NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())){
                leadsBindingInfoList = selectAllLeadsBindingInfoByParams(bizId, params.getSelectParams(), params.getFromLeadsType());
            }else {
                QueryWrapper<LeadsBindingInfo> query = new QueryWrapper<LeadsBindingInfo>()
                        .eq("biz_id", bizId)
                        .in("num", params.getBindingInfoNumList());
                leadsBindingInfoList = leadsBindingInfoMapper.selectList(query);
            }
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsBindingInfoList), "绑定客户不存在");

            params.setBindingInfoNumList(leadsBindingInfoList.stream().map(LeadsBindingInfo::getNum).collect(Collectors.toList()));

            leadsIdBindingUserIdMap = leadsBindingInfoList.stream().collect(Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getBindingUserId));
            leadsBindingInfoService.deleteBinding(bizId, leadsBindingInfoList, DeleteBindingType.RELEASE.getValue());
            leadsToEsServiceImp.convertBindingToDeleteModel(leadsBindingInfoList,leadsToEsModel);

            allLeadsIds = leadsBindingInfoList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toSet());
            QueryWrapper<LeadsBindingInfo> queryExist = new QueryWrapper<LeadsBindingInfo>()
                    .eq("biz_id", bizId).in("leads_id", allLeadsIds);
            List<LeadsBindingInfo> existLeadsBindingList = leadsBindingInfoMapper.selectList(queryExist);
            List<Long> existBindingLeadsIds = existLeadsBindingList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
            newLeadsIds = leadsIdBindingUserIdMap.keySet().stream().filter(e->!existBindingLeadsIds.contains(e)).collect(Collectors.toSet());
        } else {
            if (NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())){
                PublicLeadsQueryReq queryReq;
                try {
                    queryReq = JacksonUtil.str2Obj(params.getSelectParams(), PublicLeadsQueryReq.class);
                } catch (Exception ex) {
                    log.warn("release,selectParams:{}转换成PublicLeadsQueryReq对象失败", params.getSelectParams());
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR, "全选参数不合法");
                }
                Page<DeptLeadsDto> deptLeadsDtos = getDeptLeadsDto(queryReq, bizId);
                if (CollectionUtils.isEmpty(deptLeadsDtos)) {
                    log.info("根据queryReq:{}未查询到记录", queryReq);
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR, "未查询到满足条件的客户");
                } else {
                    params.setBindingInfoNumList(deptLeadsDtos.stream().map(DeptLib::getNum).collect(Collectors.toList()));
                }
            }
            QueryWrapper<DeptLib> query = new QueryWrapper<DeptLib>()
                    .eq("biz_id", bizId)
                    .in("num", params.getBindingInfoNumList());
            List<DeptLib> deptLibList = deptLibMapper.selectList(query);
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(deptLibList), "部门库客户不存在");
            leadsToEsServiceImp.convertDeptToDeleteModel(deptLibList,leadsToEsModel);
            Set<Long> deptIds = deptLibList.stream().map(a -> a.getDeptId()).collect(Collectors.toSet());
            leadsIdBindingUserIdMap = deptLibList.stream().collect(Collectors.toMap(DeptLib::getLeadsId, DeptLib::getDeptId));
            deptLibMapper.delete(query);
            allLeadsIds = deptLibList.stream().map(DeptLib::getLeadsId).collect(Collectors.toSet());
            QueryWrapper<DeptLib> queryExist = new QueryWrapper<DeptLib>()
                    .eq("biz_id", LoginUtils.getCurrentUserBizId())
                    .in("leads_id", allLeadsIds);
            List<DeptLib> existDeptLibList = deptLibMapper.selectList(queryExist);
            List<Long> existDeptLeadsIds = existDeptLibList.stream().map(DeptLib::getLeadsId).collect(Collectors.toList());
            newLeadsIds = leadsIdBindingUserIdMap.keySet().stream().filter(e->!existDeptLeadsIds.contains(e)).collect(Collectors.toSet());
            isSaveTrend = false;
        }
        Date operatorTime = new Date();
        if (CollectionUtils.isNotEmpty(newLeadsIds)) {
            // 写入公海库并同步到ES
            if (Objects.equals(LeadsType.PUBLIC_LIB.getValue(), params.getToLeadsType())) {
                List<PublicLib> newPublicList = Lists.<PublicLib>newArrayListWithExpectedSize(newLeadsIds.size());
                for (Long newLeadsId : newLeadsIds) {
                    PublicLib publicLib = new PublicLib();
                    publicLib.setNum(idGen.getNum());
                    publicLib.setBizId(currentUserInfo.getBizId());
                    publicLib.setCorpId(currentUserInfo.getCorpId());
                    publicLib.setLeadsId(newLeadsId);
                    publicLib.setFromLibType(params.getFromLeadsType());
                    publicLib.setLastBindingUserId(leadsIdBindingUserIdMap.get(newLeadsId));
                    publicLib.setLastReleaseTime(operatorTime);
                    publicLib.setCreateBy(currentUserInfo.getId());
                    publicLib.setCreateTime(operatorTime);
                    publicLib.setUpdateBy(currentUserInfo.getId());
                    publicLib.setUpdateTime(operatorTime);
                    newPublicList.add(publicLib);
                }
                publicLibMapper.insertList(newPublicList);
                List<String> publibLibNums = newPublicList.stream().map(item -> item.getNum()).collect(Collectors.toList());
                List<PublicLib> publicLibs = publicLibMapper.selectList(Wrappers.<PublicLib>query()
                        .eq("biz_id", bizId).in("num", publibLibNums));
                leadsToEsServiceImp.convertPublicToUpdateModel(publicLibs,leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
            }
            // 写入废弃库并同步到ES
            if (Objects.equals(LeadsType.ABANDON_LIB.getValue(), params.getToLeadsType())) {
                List<AbandonLib> newAbandonList = Lists.<AbandonLib>newArrayListWithExpectedSize(newLeadsIds.size());
                for (Long newLeadsId : newLeadsIds) {
                    AbandonLib abandonLib = new AbandonLib();
                    abandonLib.setNum(idGen.getNum());
                    abandonLib.setBizId(currentUserInfo.getBizId());
                    abandonLib.setCorpId(currentUserInfo.getCorpId());
                    abandonLib.setLeadsId(newLeadsId);
                    abandonLib.setFromLibType(params.getFromLeadsType());
                    abandonLib.setLastBindingUserId(leadsIdBindingUserIdMap.get(newLeadsId));
                    abandonLib.setAbandonReason(params.getReason()==null?"":params.getReason());
                    abandonLib.setCreateBy(currentUserInfo.getId());
                    abandonLib.setCreateTime(operatorTime);
                    abandonLib.setUpdateBy(currentUserInfo.getId());
                    abandonLib.setUpdateTime(operatorTime);
                    newAbandonList.add(abandonLib);
                }
                abandonLibMapper.insertList(newAbandonList);
                Set<String> abandonLibNums = newAbandonList.stream().map(item -> item.getNum()).collect(Collectors.toSet());
                List<AbandonLib> insertAbandonList = abandonLibMapper.selectList(Wrappers.<AbandonLib>query()
                        .eq("biz_id", bizId).in("num", abandonLibNums));
                leadsToEsServiceImp.convertAbandonToUpdateModel(insertAbandonList,leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
            }
        }
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(allLeadsIds)
                .fromLeadsType(params.getFromLeadsType())
                .fromLeadsUserIdMap(leadsIdBindingUserIdMap)
                .toLeadsType(params.getToLeadsType())
                .toBindingUserId(-1L)
                .operatorType(OperatorType.RELEASE)
                .reason(params.getReason())
                .build();
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);
        if(isSaveTrend || (params.getRuleType()!=null && params.getRuleType().intValue()==RuleType.MEETING_COMMERCE.getValue())){
            customerTrendService.release(bizId, currentUserInfo.getCorpId(), allLeadsIds, params.getOperatorType(), currentUserInfo.getId(), currentUserInfo.getId(), params.getReason());
        }
        String reason = params.getReason();
        if (StringUtils.isNotBlank(reason)) {
            reason = "(" + params.getReason() + ")";
        } else {
            reason = "";
        }
        String releaseReason = "主动释放" + reason;
        //更新leads_lib表中最新的最后一次释放客户信息
        leadsLibMapper.updateLatestReleaseInfo(bizId, allLeadsIds, releaseReason, operatorTime, currentUserInfo.getId());
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);

    }
}
