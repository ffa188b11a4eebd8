package cn.mirevo.crm.sal.transfer.service.impl;
import cn.mirevo.crm.common.dto.conf.AllocRuleMatchResult;
import cn.mirevo.crm.common.dto.conf.ReleaseConf;
import cn.mirevo.crm.common.dto.transfer.BindingToDeptLibReqDto;
import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;
import cn.mirevo.crm.common.enums.DeleteBindingType;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.LeadsTag;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.sal.conf.service.RuleMatchService;
import cn.mirevo.crm.sal.conf.service.SalesAreaRulesService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.transfer.service.LeadsBindingInfoService;
import cn.mirevo.crm.sal.transfer.service.LeadsTransferLogService;
import cn.mirevo.crm.sal.transfer.service.TransferService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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
    private LeadsTagMapper leadsTagMapper;
    @Resource
    private CustomerLibMapper customerLibMapper;
    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;

    @Override
    @Transactional
    public void systemAlloc(Long bizId, String corpId, Long productLine) {
        if (log.isInfoEnabled()) {
            log.info("systemAlloc bizId:{}, productLine:{}", bizId, productLine);
        }

        // 获取分配规则
        List<AllocRuleMatchResult> allocRuleList = ruleMatchService.getAllocRuleList(bizId, productLine);
        // 根据顺序号升序排列
        Collections.sort(allocRuleList, Comparator.comparing(AllocRuleMatchResult::getSeq));

        int pageSize = 5000;
        long pageNo = 1;

        IPage page = new com.baomidou.mybatisplus.extension.plugins.pagination.Page();
        page.setSize(pageSize);

        QueryWrapper unallocLeadsLibQuery = new QueryWrapper();
        unallocLeadsLibQuery = (QueryWrapper) unallocLeadsLibQuery.eq("biz_id", bizId);
        unallocLeadsLibQuery = (QueryWrapper) unallocLeadsLibQuery.eq("product_line_id", productLine);
        unallocLeadsLibQuery = (QueryWrapper) unallocLeadsLibQuery.eq("status", LeadsStatus.AUTO_ALLOC.getValue());

        List<LeadsLib> leadsLibList = Lists.newArrayList();
        do {
            page.setCurrent(pageNo++);
            IPage<LeadsLib> selectPage = leadsLibMapper.selectPage(page, unallocLeadsLibQuery);
            leadsLibList = selectPage.getRecords();
            if (CollectionUtils.isEmpty(leadsLibList)) {
                return;
            }
            //获取线索id列表
            List<Long> leadsIdList = Lists.newArrayList();
            //获取客户id列表
            List<Long> customerIds = Lists.newArrayList();
            for (LeadsLib leadsLib : leadsLibList) {
                leadsIdList.add(leadsLib.getId());
                customerIds.add(leadsLib.getCustomerId());
            }
            QueryWrapper leadsTagQuery = new QueryWrapper();
            leadsTagQuery = (QueryWrapper) leadsTagQuery.eq("biz_id", bizId);
            leadsTagQuery = (QueryWrapper) leadsTagQuery.in("leads_id", leadsIdList);
            List<LeadsTag> leadsTagList = leadsTagMapper.selectList(leadsTagQuery);
            Map<Long, List<String>> leadsIdTagListMap = leadsTagList.stream()
                    .collect(Collectors.groupingBy(LeadsTag::getLeadsId, Collectors.mapping(LeadsTag::getTagId, Collectors.toList())));

            Map<Long, String> customerId2CustomerNumMap = customerLibMapper.queryCustomerNumByCustomerIds(customerIds);
            Map<Long, Set<Long>> leadsId2AllotUserIdMap = Maps.newHashMapWithExpectedSize(leadsLibList.size());
            List<LeadsLib> unAllocLeadsLibList = Lists.newArrayList(leadsLibList);
            for (AllocRuleMatchResult allocRuleMatchResult : allocRuleList) {
                // 进行分配操作
                unAllocLeadsLibList = doAllocOneRule(bizId, corpId, productLine, allocRuleMatchResult, unAllocLeadsLibList, leadsIdTagListMap, customerId2CustomerNumMap);
                if (CollectionUtils.isEmpty(unAllocLeadsLibList)) {
                    break;
                }
            }
        } while (pageSize == leadsLibList.size());
    }

    @Override
    @Transactional
    public void systemRelease(BizSimpleDto bizSimpleDto) {
        systemRelease(bizSimpleDto, LeadsType.TEMP_LIB.getValue());
        systemRelease(bizSimpleDto, LeadsType.PRIVATE_LIB.getValue());
        systemRelease(bizSimpleDto, LeadsType.CONTRACT_LIB.getValue());
        systemRelease(bizSimpleDto, LeadsType.DEPT_LIB.getValue());
    }


    @Override
    @Transactional
    public void updateRemainReleaseDays(Long bizId) {
        // 认领规则
        leadsBindingInfoMapper.decreaseOneMaxBindingRemain(bizId, LeadsType.TEMP_LIB.getValue());
        leadsBindingInfoMapper.decreaseOneMaxBindingRemain(bizId, LeadsType.PRIVATE_LIB.getValue());
        leadsBindingInfoMapper.decreaseOneMaxBindingRemain(bizId, LeadsType.CONTRACT_LIB.getValue());

        // 跟进沉默释放规则
        leadsBindingInfoMapper.decreaseOneFollowRateRemainDays(bizId, LeadsType.TEMP_LIB.getValue());
        leadsBindingInfoMapper.decreaseOneFollowRateRemainDays(bizId, LeadsType.PRIVATE_LIB.getValue());
        leadsBindingInfoMapper.decreaseOneFollowRateRemainDays(bizId, LeadsType.CONTRACT_LIB.getValue());

        // 阶段沉默释放规则
        leadsBindingInfoMapper.decreaseOneFollowStageUpdateRemainDays(bizId, LeadsType.TEMP_LIB.getValue());
        leadsBindingInfoMapper.decreaseOneFollowStageUpdateRemainDays(bizId, LeadsType.PRIVATE_LIB.getValue());
        leadsBindingInfoMapper.decreaseOneFollowStageUpdateRemainDays(bizId, LeadsType.CONTRACT_LIB.getValue());

        // 部门库剩余释放时间
        deptLibMapper.decreaseOneMaxBindingRemain(bizId);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void bindToDeptLib(BindingToDeptLibReqDto params, CurrentUserInfo currentUserInfo) {
        if (log.isInfoEnabled()) {
            log.info("bind to dept lib:{}", params);
        }
        Long userId = currentUserInfo.getId();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();

        //查询所有的线索信息
        List<LeadsLib> leadsLibList = leadsLibMapper.selectList(
                new QueryWrapper<LeadsLib>().eq("biz_id", bizId).in("id", params.getLeadsIds())
        );
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsLibList), "客户信息不存在");
        // 待放入es的解绑数据信息
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);
        if (params.getFromLeadsType() != null && params.getFromLeadsType() == LeadsType.DEPT_LIB.getValue()) {
            QueryWrapper<DeptLib> query = new QueryWrapper<DeptLib>().eq("biz_id", bizId).in("leads_id", params.getLeadsIds());
            List<DeptLib> delDeptLibList = deptLibMapper.selectList(query);

            // 组装到删除es映射模型
            leadsToEsServiceImp.convertDeptToDeleteModel(delDeptLibList, leadsToEsModel);

            deptLibMapper.delete(query);
        } else {
            QueryWrapper<PublicLib> query = new QueryWrapper<PublicLib>().eq("biz_id", bizId).in("leads_id", params.getLeadsIds());
            List<PublicLib> delPublicLibList = publicLibMapper.selectList(query);

            // 组装到删除es映射模型
            leadsToEsServiceImp.convertPublicToDeleteModel(delPublicLibList, leadsToEsModel);

            publicLibMapper.delete(query);
        }

        Date now = new Date();

        ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);
        List<DeptLib> deptLibList = Lists.newArrayList();
        List<String> deptLibNums = Lists.newArrayList();
        for (Long leadsId : params.getLeadsIds()) {
            DeptLib deptLib = new DeptLib();
            deptLib.setBizId(bizId);
            String num = idGen.getNum();
            deptLib.setNum(num);
            deptLib.setLeadsId(leadsId);
            deptLib.setDeptId(params.getToDeptId());
            deptLib.setCorpId(corpId);
            if (releaseConf == null || releaseConf.getOpenDeptRelease() == 0) {
                deptLib.setMaxBindingDays(-1);
                deptLib.setRemainBindingDays(-1);
            } else {
                deptLib.setMaxBindingDays(releaseConf.getDeptRelease());
                deptLib.setRemainBindingDays(releaseConf.getDeptRelease());
            }
            deptLib.setOperatorId(userId);
            deptLib.setOperatorTime(now);
            deptLib.setCreateBy(userId);
            deptLib.setUpdateBy(userId);
            deptLib.setCreateTime(now);
            deptLib.setUpdateTime(now);
            deptLibList.add(deptLib);
            deptLibNums.add(num);
        }
        deptLibMapper.insertBatch(deptLibList);

        // 查询最新的保存的部门库信息并更新到es
        final List<DeptLib> insertDeptLisList = deptLibMapper.selectList(Wrappers.<DeptLib>query().eq("biz_id", bizId).in("num", deptLibNums));
        leadsToEsServiceImp.convertDeptToUpdateModel(insertDeptLisList, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);

        //填写日志
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(params.getLeadsIds())
                .fromLeadsType(params.getFromLeadsType())
                .toLeadsType(LeadsType.DEPT_LIB.getValue())
                .toBindingUserId(params.getToDeptId())
                .operatorType(OperatorType.BINDING)
                .build();
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, new Date());

        // es保存
        if (log.isInfoEnabled()) {
            log.info("bind to dept lib: doDbLeadsToEs, bizId:{}, leadsToEsModel:{}", bizId, leadsToEsModel);
        }
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    @Override
    public void bindToDeptLib(CurrentUserInfo currentUserInfo, List<LeadsBindingInfo> leadsBindingInfoList, Long deptId) {
        if (log.isInfoEnabled()) {
            log.info("bindToDeptLib, toBindingDeptId:{}, leadsBindingInfoList:{}", deptId, leadsBindingInfoList);
        }
        Long userId = currentUserInfo.getId();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        List<String> bindingInfoNumList = leadsBindingInfoList.stream().map(LeadsBindingInfo::getNum).collect(Collectors.toList());

        List<Long> leadsIds = leadsBindingInfoList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
        // 将绑定信息list按照线索id分组 Key: leadsId Value: 绑定信息List
        Map<Long, List<LeadsBindingInfo>> leadsId2BindingInfo = leadsBindingInfoMapper.selectByLeadsIds(bizId, leadsIds).stream().collect(Collectors.groupingBy(bindingInfo -> bindingInfo.getLeadsId()));
        if (log.isInfoEnabled()) {
            log.info("bindToDeptLib, leadsId2BindingInfo:{}", leadsId2BindingInfo);
        }
        // 需要释放的线索id
        List<Long> transferLeadsIds = Lists.newArrayList();
        for (Map.Entry<Long, List<LeadsBindingInfo>> leadsBindingEntry : leadsId2BindingInfo.entrySet()) {
            // 排除掉绑定在多个成员上的线索
            if (leadsBindingEntry.getValue().size() > 1) {
                if (log.isInfoEnabled()) {
                    if (log.isInfoEnabled()) {
                        log.info("bindToDeptLib, leadsBindingEntry.getKey():{}", leadsBindingEntry.getKey());
                    }
                }
                leadsIds.remove(leadsBindingEntry.getKey());
                bindingInfoNumList.removeAll(leadsBindingEntry.getValue().stream().map(LeadsBindingInfo::getNum).collect(Collectors.toList()));
            } else {
                transferLeadsIds.add(leadsBindingEntry.getKey());
            }
        }
        if (log.isInfoEnabled()) {
            log.info("bindToDeptLib, leadsIds:{}", leadsIds);
            log.info("bindToDeptLib, transferLeadsIds:{}", transferLeadsIds);
            log.info("bindToDeptLib, bindingInfoNumList:{}", bindingInfoNumList);
        }
        // 没有可转移的线索或绑定信息时, 无法转移到部门库
        if (CollectionUtils.isEmpty(transferLeadsIds)
                || CollectionUtils.isEmpty(bindingInfoNumList)) {
            throw new IllegalArgumentException("客户被多个成员绑定，暂无法转移到部门库");
        }
        leadsBindingInfoList = leadsBindingInfoList.stream().filter(leadsBindingInfo -> bindingInfoNumList.contains(leadsBindingInfo.getNum())).collect(Collectors.toList());
        if (log.isInfoEnabled()) {
            log.info("bindToDeptLib, bindingInfoNumList:{}", leadsBindingInfoList);
        }

        // 待放入es的解绑数据信息
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);

        // 删除绑定关系
        List<LeadsBindingInfo> bindingInfos = leadsBindingInfoService.deleteBinding(bizId, bindingInfoNumList, DeleteBindingType.TRANSFER.getValue());

        // 组装到删除es映射模型
        leadsToEsServiceImp.convertBindingToDeleteModel(bindingInfos, leadsToEsModel);

        Date releaseTime = new Date();
        Map<Long, Integer> leadsId2LeadsTypeMap = leadsBindingInfoList.stream().collect(Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getCustomerType));
        Map<Long, Long> fromBindUserIdMap = leadsBindingInfoList.stream().collect(Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getBindingUserId, (k1, k2) -> k1));
        //填写转移日志
        LeadsTransferLogReqDto releaseTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(transferLeadsIds)
                .fromLeadsTypeMap(leadsId2LeadsTypeMap)
                .fromLeadsUserIdMap(fromBindUserIdMap)
                .toLeadsType(LeadsType.DEPT_LIB.getValue())
                .toBindingUserId(-1L)
                .operatorType(OperatorType.TRANSFER_RELEASE)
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
        //客户沟通轨迹，新增记录
        for (Map.Entry<Long, List<Long>> userIdLeadIds : userId2LeadsIds.entrySet()) {
            customerTrendService.release(bizId, corpId, userIdLeadIds.getValue(), OperatorType.TRANSFER_BINDING, userIdLeadIds.getKey(), currentUserInfo.getId(), "转移");
        }
        Date now = new Date();
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);
        List<DeptLib> deptLibs = Lists.newArrayList();
        List<String> deptLibNums = Lists.newArrayList();
        for (Long leadsId : transferLeadsIds) {
            DeptLib deptLib = new DeptLib();
            deptLib.setBizId(bizId);
            String num = idGen.getNum();
            deptLib.setNum(num);
            deptLib.setLeadsId(leadsId);
            deptLib.setDeptId(deptId);
            deptLib.setCorpId(corpId);
            if (releaseConf == null || releaseConf.getOpenDeptRelease() == 0) {
                deptLib.setMaxBindingDays(-1);
                deptLib.setRemainBindingDays(-1);
            } else {
                deptLib.setMaxBindingDays(releaseConf.getDeptRelease());
                deptLib.setRemainBindingDays(releaseConf.getDeptRelease());
            }
            deptLib.setOperatorId(userId);
            deptLib.setOperatorTime(now);
            deptLib.setCreateBy(userId);
            deptLib.setUpdateBy(userId);
            deptLib.setCreateTime(now);
            deptLib.setUpdateTime(now);
            deptLibs.add(deptLib);
            deptLibNums.add(num);
        }
        deptLibMapper.insertBatch(deptLibs);

        // 查询最新的保存的部门库信息并更新到es
        final List<DeptLib> insertDeptLisList = deptLibMapper.selectList(Wrappers.<DeptLib>query().eq("biz_id", bizId).in("num", deptLibNums));
        leadsToEsServiceImp.convertDeptToUpdateModel(insertDeptLisList, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);

        if (log.isInfoEnabled()) {
            log.info("bindToDeptLib: doDbLeadsToEs, bizId:{}, leadsToEsModel:{}", bizId, leadsToEsModel);
        }
        // es保存
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    public void validateManageArea(List<LeadsLib> leadsLibList, Long bindingUserId, Long bizId, Long productLineId) {
        //城市职责-开关数据
        Integer areaManageEnable = sysConfigService.getSalesAreaSwitch(bizId).getIsOpen();
        //开的场合，才按照城市管辖权限
        if (Objects.equals(areaManageEnable, 1)) {
            Map<Long, Set<String>> userIdAreaListMap = salesAreaRulesService.getUserPLineManageAreaList(bizId, productLineId, Lists.newArrayList(bindingUserId));
            Set<String> manageAreaIds = userIdAreaListMap.getOrDefault(bindingUserId, Sets.newHashSet());

            for (LeadsLib leadsLib : leadsLibList) {
                Preconditions.checkArgument(validateArea(manageAreaIds, leadsLib.getAreaId()),
                        "抱歉，您无该客户的城市管辖权限，暂时无法绑定");
            }
        }
    }
}
