package cn.mirevo.crm.sal.transfer.service.impl;
import cn.mirevo.crm.common.dto.transfer.BindingReqDto;
import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;
import cn.mirevo.crm.common.dto.transfer.TransferRulesDto;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.AbandonLibMapper;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.dal.wework.mapper.WeworkContactRelationMapper;
import cn.mirevo.crm.sal.conf.service.LeadsTransferRulesService;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.RuleMatchService;
import cn.mirevo.crm.sal.conf.service.SalesAreaRulesService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.conf.service.SystemAllocLogService;
import cn.mirevo.crm.sal.conf.service.impl.LeadsAllocRedisSupport;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.leads.dto.req.TempToPriReqDto;
import cn.mirevo.crm.sal.leads.service.BusinessQueryService;
import cn.mirevo.crm.sal.leads.service.LeadsCommonService;
import cn.mirevo.crm.sal.leads.service.LeadsOperateService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.crm.sal.transfer.service.LeadsBindingInfoService;
import cn.mirevo.crm.sal.transfer.service.LeadsTransferLogService;
import cn.mirevo.crm.sal.transfer.service.TransferService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmUserService;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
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
    private SysConfigService sysConfigService;
    @Autowired
    private SalesAreaRulesService salesAreaRulesService;
    @Autowired
    private LeadsTransferRulesService leadsTransferRulesService;
    @Autowired
    private RuleMatchService ruleMatchService;
    @Autowired
    private LeadsBindingInfoService leadsBindingInfoService;
    @Autowired
    private LeadsTransferLogService leadsTransferLogService;
    @Autowired
    private AreaService areaService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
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
    private LeadsTagMapper leadsTagMapper;
    @Autowired
    private RawLeadsLibMapper rawLeadsLibMapper;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Resource
    private ScrmUserService scrmUserService;
    @Autowired
    private LeadsTagService leadsTagService;
    @Autowired
    private LeadsAllocRedisSupport leadsAllocRedisSupport;
    @Autowired
    private SystemAllocLogService systemAllocLogService;
    @Autowired
    private ProductLineService productLineService;
    @Autowired
    private ScrmChannelService scrmChannelService;
    @Resource
    private LeadsOperateService leadsOperateService;
    @Resource
    private NodeService nodeService;
    @Resource
    private LeadsCommonService leadsCommonService;
    @Resource
    private CustomerLibMapper customerLibMapper;
    @Autowired
    private BusinessQueryService businessQueryService;
    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;
    private static long SYSTEM_USER_ID = 0L;

    @Override
    @Transactional
    public void binding(BindingReqDto params, CurrentUserInfo currentUserInfo) {
        log.info("binding params:{}, operatorId:{}", params, currentUserInfo.getId());
        params.validate();
        Long bizId = currentUserInfo.getBizId();
        QueryWrapper<LeadsLib> query = new QueryWrapper<LeadsLib>().eq("biz_id", bizId);
        if (CollectionUtils.isNotEmpty(params.getLeadsNumList())) {
            query.in("num", params.getLeadsNumList());
        }
        if (CollectionUtils.isNotEmpty(params.getLeadsIdList())) {
            query.in("id", params.getLeadsIdList());
        }

        List<LeadsLib> leadsLibList = leadsLibMapper.selectList(query);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsLibList), "客户信息不存在");
        Preconditions.checkArgument(1 == leadsLibList.stream().map(LeadsLib::getProductLineId).collect(Collectors.toSet()).size(),
                "只能分配一个销售线的客户");
        Long productLineId = leadsLibList.get(0).getProductLineId();

        List<Long> leadsIds = leadsLibList.stream().map(LeadsLib::getId).collect(Collectors.toList());

        // 统计已绑定给目标用户的线索数
        Long exist = leadsBindingInfoMapper.selectCount(Wrappers.<LeadsBindingInfo>query()
                .eq("biz_id", bizId).eq("binding_user_id", params.getToBindingUserId())
                .in("leads_id", leadsIds));
        // 恰好一条已绑定给目标用户时，直接返回
        if (exist == 1) {
            log.info("add leads from allocPrivate, toBindingUserId is same, return");
            return;
        }
        Preconditions.checkArgument(exist <= 0, "有客户已被绑定，请刷新后再绑定");

        Map<Long, Long> leadsIdStageId = leadsLibList.stream().collect(Collectors.toMap(LeadsLib::getId, LeadsLib::getStageId));

        // 手动分配，验证客户管辖区域
        if (params.isValidateSalesArea()) {
            validateManageArea(leadsLibList, params.getToBindingUserId(),bizId, productLineId);
        }
        // 验证销售模式
        validateSalesModel(leadsIds, bizId, Lists.newArrayList(params.getToBindingUserId()), params.getSourceType());

        if (params.isValidateRecycle()) {
            // 掉入公海的线索，在设置的回收周期内(天)，不允许重新获取
            validateRecycle(leadsIds, params.getFromLeadsType(), params.getToBindingUserId(),bizId);
        }

        // 获取转入销售线的销售流转规则
        Map<Long, TransferRulesDto> userIdBindingInfoMap = getTransferRules(bizId, Lists.newArrayList(params.getToBindingUserId()), params.getToLeadsType());
        TransferRulesDto transferRulesDto = userIdBindingInfoMap.get(params.getToBindingUserId());

        // 销售流转-验证流转规则的容量规则
        if (Objects.isNull(params.getLibCapacityLimited())) {
            validateCapacity(bizId, transferRulesDto, params.getToBindingUserId(), params.getToLeadsType(), leadsIds.size());
        }
        params.setLeadsIdList(leadsIds);
        doBinding(params, leadsLibList, transferRulesDto, currentUserInfo);
    
    }

    @Override
    @Transactional
    public void tempToPrivate(List<String> leadsNumList, CurrentUserInfo currentUserInfo,TempToPriReqDto params) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsNumList), "线索列表为空");
        log.info("tempToPrivate leadsNumList:{}, operatorId:{}, isSelectAll:{}, selectParams:{}", leadsNumList, currentUserInfo.getId(),params.getIsSelectAll(),params.getSelectParams());
        Long bizId = currentUserInfo.getBizId();
        Long toBindingUserId = currentUserInfo.getId();
        Integer toLeadsType = LeadsType.PRIVATE_LIB.getValue();
        // 1、查询所有符合条件的数据
        List<LeadsBindingInfo> leadsBindingInfoList = null;
        if (Objects.nonNull(params.getIsSelectAll()) && NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())){
            leadsBindingInfoList = selectAllLeadsBindingInfoByParams(bizId, params.getSelectParams(),LeadsType.TEMP_LIB.getValue());
        }else {
            QueryWrapper<LeadsBindingInfo> query = new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId).in("num", leadsNumList).eq("customer_type", LeadsType.TEMP_LIB.getValue());
            leadsBindingInfoList = leadsBindingInfoMapper.selectList(query);
        }
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsBindingInfoList), "线索数据不存在");

        List<Long> leadsIds = leadsBindingInfoList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
        Map<Long, Long> leadsIdStageIdMap = leadsBindingInfoList.stream().collect(Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getStageId));

        // 获取转入销售线的销售流转规则
        Map<Long, TransferRulesDto> userIdBindingInfoMap = getTransferRules(bizId, Lists.newArrayList(toBindingUserId), toLeadsType);
        TransferRulesDto transferRulesDto = userIdBindingInfoMap.get(toBindingUserId);

        // 销售流转-验证流转规则的容量规则
        validateCapacity(bizId, transferRulesDto, toBindingUserId, toLeadsType, leadsIds.size());

        // 批量变更客户编号绑定信息,并记录流转日志
        Date operatorTime = new Date();
        Set<Long> leadsBindingInfoIds = leadsBindingInfoList.stream().map(LeadsBindingInfo::getId).collect(Collectors.toSet());
        leadsBindingInfoMapper.updateBindingInfo(bizId, leadsBindingInfoIds,toLeadsType, transferRulesDto.getContractPeriod(),
                transferRulesDto.getFollowPeriod(), transferRulesDto.getFollowStagePeriod(), operatorTime);

        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(leadsIds).fromLeadsType(LeadsType.TEMP_LIB.getValue())
                .toLeadsType(toLeadsType).toBindingUserId(toBindingUserId)
                .operatorType(OperatorType.TEMP_TO_PRIVATE).build();
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);

        List<LeadsBindingInfo> bindingInfos = leadsBindingInfoList.stream().map(item->{
            LeadsBindingInfo bindingInfo = item;
            bindingInfo.setCustomerType(toLeadsType);
            bindingInfo.setMaxBindingDays(transferRulesDto.getContractPeriod());
            bindingInfo.setFollowRateDays(transferRulesDto.getFollowPeriod());
            bindingInfo.setFollowStageUpdateRateDays(transferRulesDto.getFollowStagePeriod());
            bindingInfo.setBindingTime( operatorTime);
            bindingInfo.setUpdateBy(0L);
            bindingInfo.setUpdateTime(new Date());
            return bindingInfo;
        }).collect(Collectors.toList());
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);
        leadsToEsServiceImp.convertBindingToUpdateModel(bindingInfos, leadsToEsModel, LeadsToEsModel.BuildModelType.UPDATE);
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    @Override
    public void toContract(LeadsBindingInfo leadsBindingInfo, boolean refreshBindingTime) {
        log.info("to contract, leadsBindingInfo={}", leadsBindingInfo);
        Preconditions.checkArgument(Objects.nonNull(leadsBindingInfo), "绑定信息为空");

        Long bizId = leadsBindingInfo.getBizId();
        Long toBindingUserId = leadsBindingInfo.getBindingUserId();
        Integer toLeadsType = LeadsType.CONTRACT_LIB.getValue();

        List<Long> leadsIds = Lists.newArrayList(leadsBindingInfo.getLeadsId());
        Map<Long, Long> leadsIdStageIdMap = Maps.newHashMap();
        leadsIdStageIdMap.put(leadsBindingInfo.getLeadsId(), leadsBindingInfo.getStageId());

        // 获取转入销售线的销售流转规则
        Map<Long, TransferRulesDto> userIdBindingInfoMap = getTransferRules(bizId, Lists.newArrayList(toBindingUserId), toLeadsType);
        TransferRulesDto transferRulesDto = userIdBindingInfoMap.get(toBindingUserId);

        // 变更客户编号绑定信息,并记录流转日志
        Date operatorTime = new Date();
        Set<Long> leadsBindingInfoIds = Sets.newHashSet(leadsBindingInfo.getId());
        leadsBindingInfoMapper.updateBindingInfo(bizId, leadsBindingInfoIds,toLeadsType, transferRulesDto.getContractPeriod(),
                transferRulesDto.getFollowPeriod(), transferRulesDto.getFollowStagePeriod(), operatorTime);

        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(leadsIds).fromLeadsType(leadsBindingInfo.getCustomerType())
                .toLeadsType(toLeadsType).toBindingUserId(toBindingUserId)
                .operatorType(OperatorType.TO_CONTRACT).build();
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        currentUserInfo.setBizId(bizId);
        currentUserInfo.setCorpId(leadsBindingInfo.getCorpId());
        currentUserInfo.setId(0L);
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, new Date());

        LeadsBindingInfo updateBindingInfo = leadsBindingInfo;
        updateBindingInfo.setCustomerType(toLeadsType);
        updateBindingInfo.setMaxBindingDays(transferRulesDto.getContractPeriod());
        updateBindingInfo.setFollowRateDays(transferRulesDto.getFollowPeriod());
        updateBindingInfo.setFollowStageUpdateRateDays(transferRulesDto.getFollowStagePeriod());
        updateBindingInfo.setBindingTime( operatorTime);
        updateBindingInfo.setUpdateBy(0L);
        updateBindingInfo.setUpdateTime(new Date());
        //更新到ES
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);
        leadsToEsServiceImp.convertBindingToUpdateModel(Lists.newArrayList(updateBindingInfo), leadsToEsModel, LeadsToEsModel.BuildModelType.UPDATE);
        log.info("to contract, doDbLeadsToEs, bizId:{}, leadsToEsModel:{}", bizId, leadsToEsModel);
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    @Override
    public List<AbandonLib> leadsDiscard(List<String> leadsLibNumList, String abandonReason, CurrentUserInfo currentUserInfo) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsLibNumList), "线索ID列表为空");
        Long bizId = currentUserInfo.getBizId();
        List<LeadsLib> leadsLibList = leadsLibMapper.selectList(Wrappers.<LeadsLib>query()
                .eq("biz_id", bizId).in("num", leadsLibNumList));
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsLibList) && leadsLibNumList.size() == leadsLibList.size(), "有客户已被其他人操作，请刷新列表");
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);

        Date operatorTime = new Date();
        Integer fromLeadType = LeadsType.LEADS.getValue();
        List<AbandonLib> newAbandonList = Lists.newArrayListWithExpectedSize(leadsLibList.size());
        List<String> insertNums = Lists.newArrayList();
        // 保存弃号库数据
        for (LeadsLib leadsLib : leadsLibList) {
            AbandonLib abandonLib = new AbandonLib();
            String num = idGen.getNum();
            abandonLib.setNum(num);
            abandonLib.setBizId(currentUserInfo.getBizId());
            abandonLib.setCorpId(currentUserInfo.getCorpId());
            abandonLib.setLeadsId(leadsLib.getId());
            abandonLib.setFromLibType(fromLeadType);
            abandonLib.setLastBindingUserId(-1L);
            abandonLib.setAbandonReason(abandonReason == null ? "" : abandonReason);
            abandonLib.setCreateBy(currentUserInfo.getId());
            abandonLib.setCreateTime(operatorTime);
            abandonLib.setUpdateBy(currentUserInfo.getId());
            abandonLib.setUpdateTime(operatorTime);
            newAbandonList.add(abandonLib);
            insertNums.add(num);
        }
        abandonLibMapper.insertList(newAbandonList);
        List<Long> leadsIds = leadsLibList.stream().map(LeadsLib::getId).collect(Collectors.toList());

        // 记录流转日志
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(leadsIds).fromLeadsType(fromLeadType).fromLeadsUserIdMap(Maps.newHashMap())
                .toLeadsType(LeadsType.ABANDON_LIB.getValue()).toBindingUserId(-1L)
                .operatorType(OperatorType.RELEASE).reason("").build();
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);
        // 更新线索为弃号状态
        leadsLibMapper.updateStatus(bizId, leadsIds, LeadsStatus.ABANDON.getValue());
        return abandonLibMapper.selectList(Wrappers.<AbandonLib>query().eq("biz_id", bizId).in("num", insertNums));
    }
}
