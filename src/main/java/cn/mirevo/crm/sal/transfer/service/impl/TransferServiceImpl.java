/*
 * Moves sales leads between a tenant's pools and keeps them in step: unallocated leads, per-user
 * bindings typed as temp, private or contract library, department pool rows, public pool rows and
 * abandon pool rows. The entry points mostly follow one pattern. They load the affected rows by
 * bizId and check sales mode, capacity, managed area or recycle rules. Then they delete the source
 * rows, insert the target rows, write transfer-log and customer-trend records, and push one
 * accumulated LeadsToEsModel through doDbLeadsToEs. Per-user capacity and periods come from
 * getTransferRules, and the round-robin helpers spread leads over users or departments.
 * systemAlloc feeds pages of unallocated leads through the allocation rules in seq order, each
 * doAllocOneRule call returning what it left for the next rule, while systemRelease and
 * updateRemainReleaseDays handle expiry.
 */
package cn.mirevo.crm.sal.transfer.service.impl;
import cn.mirevo.crm.common.constants.ConstantField;
import cn.mirevo.crm.common.dto.alloc.LeadsAllocRulesDto;
import cn.mirevo.crm.common.dto.conf.AllocRuleMatchResult;
import cn.mirevo.crm.common.dto.conf.ReleaseConf;
import cn.mirevo.crm.common.dto.conf.SalesModelConf;
import cn.mirevo.crm.common.dto.transfer.BindingReqDto;
import cn.mirevo.crm.common.dto.transfer.BindingToDeptLibReqDto;
import cn.mirevo.crm.common.dto.transfer.DeptLibBindingReqDto;
import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;
import cn.mirevo.crm.common.dto.transfer.ReleaseReqDto;
import cn.mirevo.crm.common.dto.transfer.TransferReqDto;
import cn.mirevo.crm.common.dto.transfer.TransferRulesDto;
import cn.mirevo.crm.common.dto.transfer.UnbindingReqDto;
import cn.mirevo.crm.common.enums.DeleteBindingType;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.RecycleHandleType;
import cn.mirevo.crm.common.enums.RuleType;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.LeadsTransferRules;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.dto.BusinessQuery;
import cn.mirevo.crm.dal.dto.DeptLeadsDto;
import cn.mirevo.crm.dal.dto.LeadsDeptQueryDto;
import cn.mirevo.crm.dal.dto.LeadsListReqParam;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.LeadsTag;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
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
import cn.mirevo.crm.sal.leads.dto.req.PublicLeadsQueryReq;
import cn.mirevo.crm.sal.leads.dto.req.TempListReqDto;
import cn.mirevo.crm.sal.leads.dto.req.TempToPriReqDto;
import cn.mirevo.crm.sal.leads.service.BusinessQueryService;
import cn.mirevo.crm.sal.leads.service.LeadsCommonService;
import cn.mirevo.crm.sal.leads.service.LeadsOperateService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.crm.sal.transfer.service.LeadsBindingInfoService;
import cn.mirevo.crm.sal.transfer.service.LeadsTransferLogService;
import cn.mirevo.crm.sal.transfer.service.TransferService;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.common.utils.lang.BeanUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * Spring service whose fields hold only injected collaborators and the static SYSTEM_USER_ID;
 * every call builds its own LeadsToEsModel, timestamps and working lists, so no per-call state is
 * kept between calls.
 */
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
    /**
     * Turns entity lists into delete, insert or update entries of a LeadsToEsModel and flushes
     * them with doDbLeadsToEs; the methods below gather every change of one operation into a
     * single model and flush it once, after the database writes.
     */
    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;
    /**
     * Operator id 0, used as the acting user when the system itself allocates or releases leads;
     * other system paths in this class write the literal 0L the same way.
     */
    private static long SYSTEM_USER_ID = 0L;

    /**
     * Binds one or more leads of a single product line to one user. Checks run in this order:
     * leads exist, one product line, the already-bound shortcut, the optional area check, sales
     * mode, the optional recycle check and capacity. Only after all of them pass does doBinding
     * delete the source pool rows and create the bindings. A failed Preconditions check throws
     * IllegalArgumentException before any write.
     */
    @Override
    @Transactional
    public void binding(BindingReqDto params, CurrentUserInfo currentUserInfo) {
        log.info("binding params:{}, operatorId:{}", params, currentUserInfo.getId());
        params.validate();
        Long bizId = currentUserInfo.getBizId();
        // When both the num list and the id list are given they are ANDed, so a lead must appear
        // in both to be selected.
        QueryWrapper<LeadsLib> query = new QueryWrapper<LeadsLib>().eq("biz_id", bizId);
        if (CollectionUtils.isNotEmpty(params.getLeadsNumList())) {
            query.in("num", params.getLeadsNumList());
        }
        if (CollectionUtils.isNotEmpty(params.getLeadsIdList())) {
            query.in("id", params.getLeadsIdList());
        }

        List<LeadsLib> leadsLibList = leadsLibMapper.selectList(query);
        // All leads must share one product line because the area rules below are read for that
        // single line, taken from the first lead.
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
        if (exist == 1 && leadsIds.size() == 1) {
            log.info("add leads from allocPrivate, toBindingUserId is same, return");
            return;
        }
        // Reached when nothing is bound to the target yet or when several leads were sent; e.g.
        // three leads with one already bound to the target give exist = 1 and fail here, while a
        // single already-bound lead returned silently above.
        Preconditions.checkArgument(exist <= 0, "有客户已被绑定，请刷新后再绑定");

        Map<Long, Long> leadsIdStageId = leadsLibList.stream().collect(Collectors.toMap(LeadsLib::getId, LeadsLib::getStageId));

        // 手动分配，验证客户管辖区域
        if (params.isValidateSalesArea()) {
            // Skipped when the request turns area checking off; validateManageArea itself checks
            // nothing unless the tenant's sales-area switch is 1.
            validateManageArea(leadsLibList, params.getToBindingUserId(),bizId, productLineId);
        }
        // 验证销售模式
        validateSalesModel(leadsIds, bizId, Lists.newArrayList(params.getToBindingUserId()), params.getSourceType());

        // Only abandon-pool and public-pool sources have recycle rules; for any other
        // fromLeadsType validateRecycle checks nothing.
        if (params.isValidateRecycle()) {
            // 掉入公海的线索，在设置的回收周期内(天)，不允许重新获取
            validateRecycle(leadsIds, params.getFromLeadsType(), params.getToBindingUserId(),bizId);
        }

        // 获取转入销售线的销售流转规则
        Map<Long, TransferRulesDto> userIdBindingInfoMap = getTransferRules(bizId, Lists.newArrayList(params.getToBindingUserId()), params.getToLeadsType());
        // Null when the rule service has no entry for this user; validateCapacity then skips its
        // check.
        TransferRulesDto transferRulesDto = userIdBindingInfoMap.get(params.getToBindingUserId());

        // 销售流转-验证流转规则的容量规则（合同库无容量，同 doBinding 跳过容量检测）
        if (Objects.isNull(params.getLibCapacityLimited()) && !Objects.equals(params.getToLeadsType(), LeadsType.CONTRACT_LIB.getValue())) {
            // Any non-null libCapacityLimited skips the capacity check, as does a contract-library
            // target, whose rules carry no capacity in getTransferRules.
            validateCapacity(bizId, transferRulesDto, params.getToBindingUserId(), params.getToLeadsType(), leadsIds.size());
        }
        // doBinding reads the lead ids from params to delete source pool rows, write the log and
        // record trends, so a request that came with nums only must have its resolved ids stored
        // first.
        params.setLeadsIdList(leadsIds);
        doBinding(params, leadsLibList, transferRulesDto, currentUserInfo);
    
    }

    /**
     * Moves temp-library bindings to the private library of the calling user by updating the
     * binding rows in place instead of deleting and reinserting them, so the binding nums stay the
     * same. Capacity is checked once against the user's private-library count for the whole batch.
     */
    @Override
    @Transactional
    public void tempToPrivate(List<String> leadsNumList, CurrentUserInfo currentUserInfo,TempToPriReqDto params) {
        // leadsNumList must be non-empty even when isSelectAll is 1 and the rows come from
        // selectParams instead.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsNumList), "线索列表为空");
        log.info("tempToPrivate leadsNumList:{}, operatorId:{}, isSelectAll:{}, selectParams:{}", leadsNumList, currentUserInfo.getId(),params.getIsSelectAll(),params.getSelectParams());
        Long bizId = currentUserInfo.getBizId();
        Long toBindingUserId = currentUserInfo.getId();
        Integer toLeadsType = LeadsType.PRIVATE_LIB.getValue();
        // 1、查询所有符合条件的数据
        List<LeadsBindingInfo> leadsBindingInfoList = null;
        // isSelectAll = 1 replays the list filters serialized in selectParams; buildParam
        // restricts that query to bindings of the logged-in user.
        if (Objects.nonNull(params.getIsSelectAll()) && NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())){
            leadsBindingInfoList = selectAllLeadsBindingInfoByParams(bizId, params.getSelectParams(),LeadsType.TEMP_LIB.getValue());
        }else {
            QueryWrapper<LeadsBindingInfo> query = new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId).in("num", leadsNumList).eq("customer_type", LeadsType.TEMP_LIB.getValue());
            leadsBindingInfoList = leadsBindingInfoMapper.selectList(query);
        }
        // selectAllLeadsBindingInfoByParams may return null when an order filter matches no
        // customer; CollectionUtils treats null like an empty list, so the same error is raised.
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
        // Binding row ids, not lead ids, select the rows to update; all of them receive
        // operatorTime, the same value copied into the ES entries below.
        Set<Long> leadsBindingInfoIds = leadsBindingInfoList.stream().map(LeadsBindingInfo::getId).collect(Collectors.toSet());
        leadsBindingInfoMapper.updateBindingInfo(bizId, leadsBindingInfoIds,toLeadsType, transferRulesDto.getContractPeriod(),
                transferRulesDto.getFollowPeriod(), transferRulesDto.getFollowStagePeriod(), operatorTime);

        // The log records the temp library as source type and the caller as new holder of every
        // lead.
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(leadsIds).fromLeadsType(LeadsType.TEMP_LIB.getValue())
                .toLeadsType(toLeadsType).toBindingUserId(toBindingUserId)
                .operatorType(OperatorType.TEMP_TO_PRIVATE).build();
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);

        // Mutates the loaded entities themselves rather than copies, setting the values the mapper
        // update wrote so the ES entries match the rows; updateBy is 0 here while the transfer log
        // records the caller.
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

        // Tenant, corp and holder all come from the binding itself because no logged-in user is
        // involved; the log operator is the system id 0.
        Long bizId = leadsBindingInfo.getBizId();
        Long toBindingUserId = leadsBindingInfo.getBindingUserId();
        Integer toLeadsType = LeadsType.CONTRACT_LIB.getValue();

        List<Long> leadsIds = Lists.newArrayList(leadsBindingInfo.getLeadsId());
        Map<Long, Long> leadsIdStageIdMap = Maps.newHashMap();
        leadsIdStageIdMap.put(leadsBindingInfo.getLeadsId(), leadsBindingInfo.getStageId());

        // 获取转入销售线的销售流转规则
        Map<Long, TransferRulesDto> userIdBindingInfoMap = getTransferRules(bizId, Lists.newArrayList(toBindingUserId), toLeadsType);
        // The holder's contract-library rules; getTransferRules gives contract rules no capacity
        // value.
        TransferRulesDto transferRulesDto = userIdBindingInfoMap.get(toBindingUserId);

        // 变更客户编号绑定信息,并记录流转日志
        Date operatorTime = new Date();
        Set<Long> leadsBindingInfoIds = Sets.newHashSet(leadsBindingInfo.getId());
        leadsBindingInfoMapper.updateBindingInfo(bizId, leadsBindingInfoIds,toLeadsType, transferRulesDto.getContractPeriod(),
                transferRulesDto.getFollowPeriod(), transferRulesDto.getFollowStagePeriod(), operatorTime);

        // Built before the passed object is overwritten further down, so fromLeadsType still
        // records the customer type the binding had before the move.
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(leadsIds).fromLeadsType(leadsBindingInfo.getCustomerType())
                .toLeadsType(toLeadsType).toBindingUserId(toBindingUserId)
                .operatorType(OperatorType.TO_CONTRACT).build();
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        currentUserInfo.setBizId(bizId);
        currentUserInfo.setCorpId(leadsBindingInfo.getCorpId());
        currentUserInfo.setId(0L);
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, new Date());

        // Same reference as the argument, not a copy.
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

    /**
     * Sends unallocated leads, chosen by num, straight to the abandon pool and marks them ABANDON.
     * It returns the new abandon rows as stored. Every num must resolve. The log goes from the
     * LEADS type to the abandon library with no previous holder.
     */
    @Override
    public List<AbandonLib> leadsDiscard(List<String> leadsLibNumList, String abandonReason, CurrentUserInfo currentUserInfo) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsLibNumList), "线索ID列表为空");
        Long bizId = currentUserInfo.getBizId();
        List<LeadsLib> leadsLibList = leadsLibMapper.selectList(Wrappers.<LeadsLib>query()
                .eq("biz_id", bizId).in("num", leadsLibNumList));
        // Fails on any missing lead, e.g. three nums with only two rows found; a repeated num also
        // fails, since the IN query returns each row once.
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
            // Nums are generated here and collected so the inserted rows can be looked up again by
            // num at the end.
            String num = idGen.getNum();
            abandonLib.setNum(num);
            abandonLib.setBizId(currentUserInfo.getBizId());
            abandonLib.setCorpId(currentUserInfo.getCorpId());
            abandonLib.setLeadsId(leadsLib.getId());
            abandonLib.setFromLibType(fromLeadType);
            // -1 is written because these leads come from the unallocated set and have no binding
            // user; the log below uses -1 as target holder too.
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
        // Returns the rows as stored, looked up by the nums generated above, instead of the
        // objects built in memory.
        return abandonLibMapper.selectList(Wrappers.<AbandonLib>query().eq("biz_id", bizId).in("num", insertNums));
    }

    /**
     * 校验部门库绑定
     * @param params 请求参数
     * @param currentUserInfo 用户信息
     */
    @Override
    @Transactional
    public void deptLibBinding(DeptLibBindingReqDto params, CurrentUserInfo currentUserInfo) {
        // Hands department-pool leads, chosen by dept-lib num, to one or more users. The target
        // library type comes from the request. Capacities of all users are checked together, and
        // the nums are then spread over the users by the shuffled round robin in the DeptLib
        // doBinding overload.
        log.info("deptLibBinding params:{}, operatorId:{}", params, currentUserInfo.getId());
        params.validate();
        Long bizId = currentUserInfo.getBizId();
        QueryWrapper<DeptLib> query = new QueryWrapper<DeptLib>()
                .eq("biz_id", bizId)
                .in("num", params.getDeptLibNumList());
        List<DeptLib> existDeptLib = deptLibMapper.selectList(query);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(existDeptLib), "指定部门库客户不存在");

        List<Long> leadsIds = existDeptLib.stream().map(DeptLib::getLeadsId).collect(Collectors.toList());
        // Only the first target user is counted here; validateSalesModel below checks every target
        // user against every existing binding of these leads.
        Long exist = leadsBindingInfoMapper.selectCount(Wrappers.<LeadsBindingInfo>query()
                .eq("biz_id", bizId).eq("binding_user_id", params.getToBindingUserIdList().get(0))
                .in("leads_id", leadsIds));
        Preconditions.checkArgument(exist <= 0, "有客户已被绑定，请刷新后再绑定");

        Set<Long> deptIds = existDeptLib.stream().map(a -> a.getDeptId()).collect(Collectors.toSet());
        validateSalesModel(leadsIds,bizId,Lists.newArrayList(params.getToBindingUserIdList()), null);
        // Users with no transfer-rule entry are absent from this map and so take no part in the
        // capacity check or the dispatch.
        Map<Long, TransferRulesDto> userIdBindingInfoMap = getTransferRules(bizId, params.getToBindingUserIdList(), params.getToLeadsType());
        // With ignoreSingleUser false, each user must have more than zero left and the remainders
        // must add up to the number of nums; e.g. remainders 5 and 2 with 8 nums fail on the sum,
        // 7 < 8.
        Map<Long, Integer> userIdRemainCapacity = getAndValidateCapacityRemain(bizId, userIdBindingInfoMap, params.getToLeadsType(), params.getDeptLibNumList().size(),false);
        // Despite the setter name, the list holds lead ids taken from the found dept rows.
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
        // Releases leads from personal bindings or from the department pool into the public pool
        // or the abandon pool. A lead still held elsewhere after the delete, through another
        // binding or another dept row, gets no new pool row. Every released lead is still logged
        // and has its latest release info updated. The ES model is flushed last.
        log.info("release params:{}, operatorId:{}", params, currentUserInfo.getId());
        params.validate();
        Long bizId = currentUserInfo.getBizId();
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);
        boolean isSaveTrend = true;
        Map<Long, Long> leadsIdBindingUserIdMap;
        Set<Long> allLeadsIds;
        Set<Long> newLeadsIds;
        // Personal-binding branch: bindings are picked by binding num, or by replaying the list
        // filters when isSelectAll is 1.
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

            // Replaces the requested nums with the nums actually found, so params reflects what is
            // released.
            params.setBindingInfoNumList(leadsBindingInfoList.stream().map(LeadsBindingInfo::getNum).collect(Collectors.toList()));

            // Collectors.toMap without a merge function throws IllegalStateException if two
            // selected bindings share a lead id.
            leadsIdBindingUserIdMap = leadsBindingInfoList.stream().collect(Collectors.toMap(LeadsBindingInfo::getLeadsId, LeadsBindingInfo::getBindingUserId));
            leadsBindingInfoService.deleteBinding(bizId, leadsBindingInfoList, DeleteBindingType.RELEASE.getValue());
            leadsToEsServiceImp.convertBindingToDeleteModel(leadsBindingInfoList,leadsToEsModel);

            // Lead ids are checked again after the delete: a lead still bound to someone else
            // stays out of newLeadsIds; e.g. releasing A and B where B has a second holder leaves
            // newLeadsIds = {A}.
            allLeadsIds = leadsBindingInfoList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toSet());
            QueryWrapper<LeadsBindingInfo> queryExist = new QueryWrapper<LeadsBindingInfo>()
                    .eq("biz_id", bizId).in("leads_id", allLeadsIds);
            List<LeadsBindingInfo> existLeadsBindingList = leadsBindingInfoMapper.selectList(queryExist);
            List<Long> existBindingLeadsIds = existLeadsBindingList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
            newLeadsIds = leadsIdBindingUserIdMap.keySet().stream().filter(e->!existBindingLeadsIds.contains(e)).collect(Collectors.toSet());
        } else {
            // Department-pool branch. With select-all, selectParams is parsed as a public-lead
            // query and run through getDeptLeadsDto, whose paging caps the list at
            // SELECT_ALL_PAGE_SIZE rows.
            if (NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())){
                PublicLeadsQueryReq queryReq;
                try {
                    queryReq = JacksonUtil.str2Obj(params.getSelectParams(), PublicLeadsQueryReq.class);
                } catch (Exception ex) {
                    log.warn("release,selectParams:{}转换成PublicLeadsQueryReq对象失败", params.getSelectParams());
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR, "全选参数不合法");
                }
                // getDeptLeadsDto returns null when the owner filter matches no contact;
                // CollectionUtils.isEmpty treats that as empty and the no-match error is raised.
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
            // The values here are department ids, so on this branch lastBindingUserId of new pool
            // rows and the log's from-user map hold the dept id.
            leadsIdBindingUserIdMap = deptLibList.stream().collect(Collectors.toMap(DeptLib::getLeadsId, DeptLib::getDeptId));
            // Deletes with the same query that loaded the rows, so exactly the nums found are
            // removed.
            deptLibMapper.delete(query);
            allLeadsIds = deptLibList.stream().map(DeptLib::getLeadsId).collect(Collectors.toSet());
            QueryWrapper<DeptLib> queryExist = new QueryWrapper<DeptLib>()
                    .eq("biz_id", bizId)
                    .in("leads_id", allLeadsIds);
            // A lead that still has a dept row in another department is excluded from newLeadsIds,
            // as in the binding branch.
            List<DeptLib> existDeptLibList = deptLibMapper.selectList(queryExist);
            List<Long> existDeptLeadsIds = existDeptLibList.stream().map(DeptLib::getLeadsId).collect(Collectors.toList());
            newLeadsIds = leadsIdBindingUserIdMap.keySet().stream().filter(e->!existDeptLeadsIds.contains(e)).collect(Collectors.toSet());
            // Department releases record no customer trend unless the rule type equals meeting
            // commerce, checked below.
            isSaveTrend = false;
        }
        Date operatorTime = new Date();
        // Target types other than public or abandon library create no pool row; the log and
        // release info are still written.
        if (CollectionUtils.isNotEmpty(newLeadsIds)) {
            // 写入公海库并同步到ES
            if (Objects.equals(LeadsType.PUBLIC_LIB.getValue(), params.getToLeadsType())) {
                // lastReleaseTime set here is what validateRecycle compares with the no-rebind
                // window when the last holder tries to take the lead again.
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
                // The inserted rows are read back by num so the ES entries are built from the
                // stored rows.
                List<String> publibLibNums = newPublicList.stream().map(item -> item.getNum()).collect(Collectors.toList());
                List<PublicLib> publicLibs = publicLibMapper.selectList(Wrappers.<PublicLib>query()
                        .eq("biz_id", bizId).in("num", publibLibNums));
                leadsToEsServiceImp.convertPublicToUpdateModel(publicLibs,leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
            }
            // 写入废弃库并同步到ES
            if (Objects.equals(LeadsType.ABANDON_LIB.getValue(), params.getToLeadsType())) {
                // Abandon rows keep the previous holder so that validateRecycle can block that
                // holder from binding again when bindingAfterAbandon is 1.
                List<AbandonLib> newAbandonList = Lists.<AbandonLib>newArrayListWithExpectedSize(newLeadsIds.size());
                for (Long newLeadsId : newLeadsIds) {
                    AbandonLib abandonLib = new AbandonLib();
                    abandonLib.setNum(idGen.getNum());
                    abandonLib.setBizId(currentUserInfo.getBizId());
                    abandonLib.setCorpId(currentUserInfo.getCorpId());
                    abandonLib.setLeadsId(newLeadsId);
                    abandonLib.setFromLibType(params.getFromLeadsType());
                    abandonLib.setLastBindingUserId(leadsIdBindingUserIdMap.get(newLeadsId));
                    // A null reason is stored as an empty string.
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
        // The log covers allLeadsIds, including leads that stayed bound elsewhere and got no new
        // pool row.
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
        // Trends are written for every binding release, and for department releases only when
        // ruleType equals meeting commerce; the caller's id goes in as both holder and operator.
        if(isSaveTrend || (params.getRuleType()!=null && params.getRuleType().intValue()==RuleType.MEETING_COMMERCE.getValue())){
            customerTrendService.release(bizId, currentUserInfo.getCorpId(), allLeadsIds, params.getOperatorType(), currentUserInfo.getId(), currentUserInfo.getId(), params.getReason());
        }
        // The stored text is "主动释放" plus the reason in parentheses; e.g. reason "x" gives
        // "主动释放(x)" and a blank reason gives just "主动释放".
        String reason = params.getReason();
        if (StringUtils.isNotBlank(reason)) {
            reason = "(" + params.getReason() + ")";
        } else {
            reason = "";
        }
        String releaseReason = "主动释放" + reason;
        //更新leads_lib表中最新的最后一次释放客户信息
        leadsLibMapper.updateLatestReleaseInfo(bizId, allLeadsIds, releaseReason, operatorTime, currentUserInfo.getId());
        // Flushed last, once every delete and insert entry has been added to the model.
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);

    }

    @Override
    @Transactional
    public void transfer(TransferReqDto params, CurrentUserInfo currentUserInfo) {
        // Hands existing bindings, chosen by binding num, from their holders to toBindingUserId.
        // The old bindings are deleted and logged as TRANSFER_RELEASE, and one trend is written
        // per old holder. The leads are then rebound grouped by library type, so each keeps its
        // temp, private or contract status unless a type is forced. Capacity is checked per type
        // for the target user.
        log.info("transfer params:{}, operatorId:{}", params, currentUserInfo.getId());
        params.validate();
        Long bizId = currentUserInfo.getBizId();
        QueryWrapper<LeadsBindingInfo> query = new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId);
        query.in("num", params.getBindingInfoNumList());
        List<LeadsBindingInfo> leadsBindingInfoList = leadsBindingInfoMapper.selectList(query);
        // Rejects the whole request if any selected binding already belongs to the target user.
        Preconditions.checkArgument(CollectionUtils.isEmpty(leadsBindingInfoList.stream().filter(
            e -> Objects.equals(e.getBindingUserId(), params.getToBindingUserId())).collect(Collectors.toSet())),
            "不能转移给自己");

        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);

        // 解绑，并记录日志
        leadsToEsServiceImp.convertBindingToDeleteModel(leadsBindingInfoList, leadsToEsModel);
        // Deletes by the requested nums; the returned rows are queued as ES deletes as well.
        List<LeadsBindingInfo> bindingInfos = leadsBindingInfoService.deleteBinding(bizId, params.getBindingInfoNumList(),
            DeleteBindingType.TRANSFER.getValue());
        leadsToEsServiceImp.convertBindingToDeleteModel(bindingInfos, leadsToEsModel);
        Date releaseTime = new Date();
        List<Long> leadsIds = leadsBindingInfoList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
        // The merge keeps the first binding's value when one lead appears in several selected
        // bindings; the holder map below uses the same rule.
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

        // Groups lead ids by old holder so that each holder gets one trend call; e.g. {L1:U1,
        // L2:U1, L3:U2} becomes {U1:[L1, L2], U2:[L3]}.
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
            // Leads are read again from the lead table to check that they exist and share one
            // product line.
            List<LeadsLib> leadsLibList = leadsLibMapper.selectList(new QueryWrapper<LeadsLib>().eq("biz_id",
                bizId).in("id", leadsIds));
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsLibList), "客户信息不存在");
            Preconditions.checkArgument(1 == leadsLibList.stream().map(LeadsLib::getProductLineId).collect(Collectors.toSet()).size(), "只能分配一个销售线的客户");
            Long productLineId = leadsLibList.get(0).getProductLineId();

            // Runs after the delete, so the old holders' bindings no longer count against the
            // sales-mode limits.
            validateSalesModel(leadsIds, bizId, Lists.newArrayList(params.getToBindingUserId()), null);

            // Keeps one binding per lead, the first seen, so a lead held by several old holders is
            // rebound once.
            List<LeadsBindingInfo> distinctList = leadsBindingInfoList.stream().filter(distinctByKey(LeadsBindingInfo::getLeadsId)).collect(
                Collectors.toList());
            // 转入后绑定时间需要大于transfer_release的时间
            Date bindingTime = new Date(releaseTime.getTime() + 1000);
            // A null or temp-library leadsType keeps each lead's original type; any other value
            // rebinds every lead into the private library, using leadsIds as collected, without
            // removing duplicates.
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
            // Each call checks capacity for its own type and returns an empty list when given no
            // leads, so the three types are bound and counted separately.
            List<LeadsBindingInfo> tmpBindingInfos = doBinding(tempLeadsIds, params.getToBindingUserId(), LeadsType.TEMP_LIB.getValue(),
                OperatorType.TRANSFER_BINDING, currentUserInfo, bindingTime);
            List<LeadsBindingInfo> priBindingInfo = doBinding(privateLeadsIds, params.getToBindingUserId(), LeadsType.PRIVATE_LIB.getValue(),
                OperatorType.TRANSFER_BINDING, currentUserInfo, bindingTime);
            List<LeadsBindingInfo> conBindingInfos = doBinding(contractLeadsIds, params.getToBindingUserId(), LeadsType.CONTRACT_LIB.getValue(),
                OperatorType.TRANSFER_BINDING, currentUserInfo, bindingTime);
            // The empty result of doBinding is a new ArrayList, so addAll works whichever types
            // were present.
            tmpBindingInfos.addAll(priBindingInfo);
            tmpBindingInfos.addAll(conBindingInfos);

            // The ES model carries deletes for the old bindings and inserts for the new ones in a
            // single flush.
            leadsToEsServiceImp.convertBindingToUpdateModel(tmpBindingInfos, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
            leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
        }
    }

    /**
     * Builds a stateful stream filter that passes an element only the first time its key is seen:
     * putIfAbsent returns null only for a new key. The ConcurrentHashMap keeps it usable from
     * parallel streams. Each call captures a fresh map, so every stream needs its own predicate. A
     * null key makes ConcurrentHashMap throw NullPointerException.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * Supervisor unbinding: removes the selected bindings and moves the leads to the public pool
     * or to a department pool. A lead with more than one binding anywhere in the tenant is skipped
     * entirely, and if nothing remains the call fails. The department target is the former
     * holder's own node.
     */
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

        // Keyed by lead id with the first binding kept; used later for the previous type and
        // holder of each lead.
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
        // Counts bindings per lead across the whole tenant, not just the selected ones; e.g. lead
        // A bound to U1 only and lead B bound to U1 and U2 give transferLeadsIds = [A], and B's
        // nums are dropped.
        for(Map.Entry<Long, List<LeadsBindingInfo>> leadsBindingEntry : leadsId2BindingInfo.entrySet()){
            if(leadsBindingEntry.getValue().size()>1){
                log.info("bindToDeptLib, leadsBindingEntry.getKey():{}",leadsBindingEntry.getKey());
                // getKey() is a Long, so List.remove(Object) removes that value rather than the
                // element at an index.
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

        // Thrown when every selected lead has several holders, leaving nothing to move.
        if(CollectionUtils.isEmpty(transferLeadsIds)||CollectionUtils.isEmpty(bindingInfoNumList)){
            throw new IllegalArgumentException("客户被多个成员绑定，暂无法释放");
        }


        // 解绑，并记录日志
        leadsBindingInfoList = leadsBindingInfoList.stream().filter(leadsBindingInfo1 -> bindingInfoNumList.contains(leadsBindingInfo1.getNum())).collect(Collectors.toList());
        // After the filter each remaining lead has exactly one binding in the tenant, so lead ids
        // are unique and toMap needs no merge function.
        Map<Long, Long> leadsId2BindingUserIdMap = leadsBindingInfoList.stream().collect(
            Collectors.toMap(a -> a.getLeadsId(), a -> a.getBindingUserId()));

        leadsToEsServiceImp.convertBindingToDeleteModel(leadsBindingInfoList, leadsToEsModel);
        leadsBindingInfoService.deleteBinding(bizId, bindingInfoNumList, DeleteBindingType.UNBIND.getValue());


        // Checked again after the deletion so that a lead still bound to anyone gets no pool row.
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
                    // The new public row records the lead's previous library type and holder.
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
                // Previous holders are mapped to their node through user info; that node becomes
                // the department of the new dept row.
                List<Long> bindingUserIds = Lists.newArrayList();
                for (LeadsBindingInfo leadsBindingInfo : leadsBindingInfoList) {
                    bindingUserIds.add(leadsBindingInfo.getBindingUserId());
                }
                List<UserSimpleInfo> userSimpleInfos = scrmUserService.getUserInfoByIds(bindingUserIds);
                Map<Long,Long> bindingUserId2DeptIdMap = userSimpleInfos.stream().collect(
                    Collectors.toMap(UserSimpleInfo::getId, UserSimpleInfo::getNodeId));
                // With no release config or openDeptRelease 0 the dept row gets -1 days; otherwise
                // max and remaining days both start at deptRelease, e.g. 30 and 30.
                // updateRemainReleaseDays calls the dept counter method for the tenant.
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
                // Inserted rows are read back by num before being queued as ES inserts.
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
        // Logged for every lead in transferLeadsIds, whether or not it got a pool row.
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);
        //更新leadslib主管解绑时间
        leadsLibMapper.updateLatestReleaseInfo(bizId, transferLeadsIds,  "主管解绑", operatorTime,
                currentUserInfo.getId());
        // 记录成员趋势
        customerTrendService.release(bizId, currentUserInfo.getCorpId(), leadsId2BindingUserIdMap,
            params.getOperatorType(), currentUserInfo.getId(), "解绑");
        // The ES flush comes last, after the trend write.
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    /**
     * Allocates AUTO_ALLOC leads of one product line with the tenant's allocation rules, sorted
     * ascending by seq. Leads are read 5000 at a time in id order. Each page passes through the
     * rules in turn, each rule receiving only the leads earlier rules left over. The loop stops at
     * the first empty page or the first page shorter than 5000.
     */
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

        // MyBatis-Plus page object; only its size is set here, and the current page is reset on
        // every loop.
        IPage page = new com.baomidou.mybatisplus.extension.plugins.pagination.Page();
        page.setSize(pageSize);

        QueryWrapper unallocLeadsLibQuery = new QueryWrapper();
        unallocLeadsLibQuery = (QueryWrapper) unallocLeadsLibQuery.eq("biz_id", bizId);
        unallocLeadsLibQuery = (QueryWrapper) unallocLeadsLibQuery.eq("product_line_id", productLine);
        unallocLeadsLibQuery = (QueryWrapper) unallocLeadsLibQuery.eq("status", LeadsStatus.AUTO_ALLOC.getValue());
        // Ascending id order is what lets the id cursor at the end of the loop move forward
        // through the leads.
        unallocLeadsLibQuery = (QueryWrapper) unallocLeadsLibQuery.orderByAsc("id");

        List<LeadsLib> leadsLibList = Lists.newArrayList();
        do {
            // Always page 1: progress comes from the id > last-id condition added at the end of
            // each loop. Allocated leads leave the AUTO_ALLOC status in doAllocOneRule, so page
            // offsets would shift between reads.
            page.setCurrent(1);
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
            // Maps lead id to its tag ids; leads without tags are absent, so the rule matcher gets
            // null for them.
            Map<Long, List<String>> leadsIdTagListMap = leadsTagList.stream()
                    .collect(Collectors.groupingBy(LeadsTag::getLeadsId, Collectors.mapping(LeadsTag::getTagId, Collectors.toList())));

            Map<Long, String> customerId2CustomerNumMap = customerLibMapper.queryCustomerNumByCustomerIds(customerIds);
            Map<Long, Set<Long>> leadsId2AllotUserIdMap = Maps.newHashMapWithExpectedSize(leadsLibList.size());
            // A copy, so the page list stays intact for the cursor read after the rules have run.
            List<LeadsLib> unAllocLeadsLibList = Lists.newArrayList(leadsLibList);
            for (AllocRuleMatchResult allocRuleMatchResult : allocRuleList) {
                // 进行分配操作
                unAllocLeadsLibList = doAllocOneRule(bizId, corpId, productLine, allocRuleMatchResult, unAllocLeadsLibList, leadsIdTagListMap, customerId2CustomerNumMap);
                if (CollectionUtils.isEmpty(unAllocLeadsLibList)) {
                    break;
                }
            }
            // The condition is appended each loop, so the query collects several id > bounds; the
            // latest is the largest and decides. E.g. 12000 leads give pages of 5000, 5000 and
            // 2000, and the short page ends the loop.
            unallocLeadsLibQuery = (QueryWrapper) unallocLeadsLibQuery.gt("id", leadsLibList.get(leadsLibList.size() - 1).getId());
        } while (pageSize == leadsLibList.size());
    }

    /**
     * Runs expiry release for temp, private and contract bindings and then for the department
     * pool; each step flushes its own ES changes.
     */
    @Override
    @Transactional
    public void systemRelease(BizSimpleDto bizSimpleDto) {
        systemRelease(bizSimpleDto, LeadsType.TEMP_LIB.getValue());
        systemRelease(bizSimpleDto, LeadsType.PRIVATE_LIB.getValue());
        systemRelease(bizSimpleDto, LeadsType.CONTRACT_LIB.getValue());
        systemRelease(bizSimpleDto, LeadsType.DEPT_LIB.getValue());
    }

    /**
     * Calls the three counter methods, for max binding, follow rate and follow stage update, for
     * each of temp, private and contract bindings, then the dept-lib counter. These are the same
     * three groups systemRelease reads with its three expiry queries per library type.
     */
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

    /**
     * Puts leads, given by id, into the pool of department toDeptId. Existing dept rows of those
     * leads are removed when fromLeadsType is the department library; otherwise their public-pool
     * rows are removed. A new dept row is inserted for every requested id, whether or not a source
     * row existed. doSystemRelease calls this with fromLeadsType LEADS, which takes the
     * public-pool branch.
     */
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
        // Only checks that at least one id resolves to a lead; every requested id still gets a
        // dept row below.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsLibList), "客户信息不存在");
        // 待放入es的解绑数据信息
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);
        // The null check comes first because == between a null Integer and an int value would
        // unbox it and throw NullPointerException.
        if (params.getFromLeadsType() != null && params.getFromLeadsType() == LeadsType.DEPT_LIB.getValue()) {
            QueryWrapper<DeptLib> query = new QueryWrapper<DeptLib>().eq("biz_id", bizId).in("leads_id", params.getLeadsIds());
            List<DeptLib> delDeptLibList = deptLibMapper.selectList(query);

            // 组装到删除es映射模型
            leadsToEsServiceImp.convertDeptToDeleteModel(delDeptLibList, leadsToEsModel);

            // Rows are read before the delete so their ES delete entries can be built.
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
        // Iterates the requested ids, not the leads found above.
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
        // ES inserts are built from the rows as read back by num.
        leadsToEsServiceImp.convertDeptToUpdateModel(insertDeptLisList, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);

        //填写日志
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                .leadsIds(params.getLeadsIds())
                .fromLeadsType(params.getFromLeadsType())
                .toLeadsType(LeadsType.DEPT_LIB.getValue())
                .toBindingUserId(params.getToDeptId())
                .operatorType(OperatorType.BINDING)
                .build();
        // The log's toBindingUserId carries the department id.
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
        // E.g. bindings for A (one holder) and B (two holders) leave transferLeadsIds = [A]; B's
        // lead id and nums are removed from the working lists.
        for (Map.Entry<Long, List<LeadsBindingInfo>> leadsBindingEntry : leadsId2BindingInfo.entrySet()) {
            // 排除掉绑定在多个成员上的线索
            if (leadsBindingEntry.getValue().size() > 1) {
                if (log.isInfoEnabled()) {
                    if (log.isInfoEnabled()) {
                        log.info("bindToDeptLib, leadsBindingEntry.getKey():{}", leadsBindingEntry.getKey());
                    }
                }
                // getKey() is a Long, so remove(Object) removes the value, not the element at an
                // index.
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
        // Keeps only bindings of leads that have a single holder.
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
        // No merge function: after the filter each lead has one binding, so lead ids are unique.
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
        // Same grouping as in transfer: one trend call per old holder with that holder's leads.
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
            // The trend is written with TRANSFER_BINDING as operator type and the caller as
            // operator.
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
            // Every new row goes to the same department; expiry days follow the same
            // release-config rule as the other dept inserts.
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

    /**
     * Checks that bindingUserId manages the area of every lead for the given product line. Nothing
     * is checked unless the tenant's sales-area switch isOpen is 1. A user with no managed areas
     * gets an empty set, so every lead fails.
     */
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

    /**
     * 城市是否在管辖范围内
     */
    private boolean validateArea(Set<String> manageAreaIds, String areaId) {
        // A blank area id fails outright, with the same message as an area outside the managed
        // set, thrown as IllegalArgumentException.
        if (StringUtils.isBlank(areaId)) {
            throw new IllegalArgumentException("抱歉，您无该客户的城市管辖权限，暂时无法绑定");
        }

        // 直接在管辖范围内
        if (manageAreaIds.contains(areaId)) {
            return true;
        }

        // 下级城市是否在上级管辖范围内
        for (String manageAreaId : manageAreaIds) {
            // A lead in a sub-area of a managed area passes, as judged by
            // areaService.isChild(parent, child); one managed ancestor is enough.
            if (areaService.isChild(manageAreaId, areaId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when every lead area passes the single-area check. An empty lead-area set passes,
     * and a blank area in the set throws. doAllocOneRule uses it to admit a user only if that user
     * manages all areas of the batch.
     */
    private boolean validateArea(Set<String> manageAreaIds, Set<String> leadsLibAreaIds) {
        // Fast path for exact matches before the per-area checks, which may call areaService.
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

    /**
     * Applies the tenant's sales-mode rules to leads about to be bound to toBindingUserIds. A
     * target user may never hold the same lead twice. In multi-follow mode a lead may gain holders
     * until it reaches multiFollowLimit; otherwise any existing binding blocks it. sourceType only
     * chooses the error text.
     */
    public void validateSalesModel(List<Long> leadsIds, Long bizId, Collection<Long> toBindingUserIds,
                                   SourceType sourceType) {
        SalesModelConf salesModelConf = sysConfigService.getSalesModeConf(bizId);

        // Every existing binding of these leads in the tenant, across all holders.
        List<LeadsBindingInfo> existLeadsBindingList = leadsBindingInfoMapper.selectByLeadsIds(bizId, leadsIds);

        Preconditions.checkArgument(CollectionUtils.isEmpty(existLeadsBindingList.stream()
                .filter(e -> toBindingUserIds.contains(e.getBindingUserId())).collect(Collectors.toList())), "绑定失败，一个客户不能被同一个用户重复绑定");

        // 允许多人跟进时，校验每个客户的绑定人数上限
        if (Objects.equals(salesModelConf.getSalesModel(), 1) && Objects.equals(salesModelConf.getMultiFollow(), 1) && salesModelConf.getMultiFollowLimit() > 1) {
            // Entered only when salesModel and multiFollow are both 1 and the limit is above 1; a
            // limit of 1 falls back to the single-holder rule.
            Map<Long, Long> leadsIdCountMap = existLeadsBindingList.stream().collect(
                    Collectors.groupingBy(LeadsBindingInfo::getLeadsId,
                            Collectors.counting()));

            // A lead is full when its binding count reaches the limit; e.g. with limit 3, a lead
            // with 2 bindings can take one more and a lead with 3 cannot.
            Set<Long> exceedBindingLeadsIds = leadsIdCountMap.entrySet().stream().filter(e ->
                    e.getValue() >= salesModelConf.getMultiFollowLimit()).map(Map.Entry::getKey).collect(Collectors.toSet());

            String errorMsg = "";
            // Batch imports get their own message; every other source gets the bind-limit text.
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
            // Single-holder mode: any existing binding of any lead rejects the whole request.
            Preconditions.checkArgument(CollectionUtils.isEmpty(existLeadsBindingList), errorMsg);

        }
    }

    /**
     * Recycle rules for leads taken from the abandon or public pool. Both branches first require
     * every lead to still be in that pool, with counts matching, so a lead taken by someone else
     * in the meantime fails. The abandon branch can block the last holder from binding again at
     * all. The public branch blocks the last holder only within the configured days after the
     * release.
     */
    private void validateRecycle(List<Long> leadsIds, Integer fromLeadsType, Long toBindingUserId, Long bizId) {
        ReleaseConf releaseConf = sysConfigService.getReleaseConf(bizId);

        // 从废弃回收
        if (Objects.equals(LeadsType.ABANDON_LIB.getValue(), fromLeadsType)) {
            List<AbandonLib> existAbandonLibList = abandonLibMapper.selectByLeadsIds(bizId, leadsIds);
            Preconditions.checkArgument(existAbandonLibList.size() == leadsIds.size(), "该客户已被其他人操作，暂无法绑定，请通过客户搜索查看详情");

            // 1 turns on the block against the last holder of abandoned leads.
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
            // All public-pool rows of these leads in the tenant; their count must equal the number
            // of leads.
            List<PublicLib> existPublicLibList = publicLibMapper.selectList(new QueryWrapper<PublicLib>()
                    .eq("biz_id", bizId)
                    .in("leads_id", leadsIds));
            Preconditions.checkArgument(existPublicLibList.size() == leadsIds.size(), "该客户已被其他人操作，暂无法绑定，请通过客户搜索查看详情");

            Integer openBindingAfterRelease = releaseConf.getOpenBindingAfterReleaseLimit();
            if (Objects.equals(1, openBindingAfterRelease)) {
                Integer publicLibBindingIntervalDays = releaseConf.getBindingAfterReleaseLimit();
                if (Objects.nonNull(publicLibBindingIntervalDays)) {
                    // Cutoff = now minus the configured days in the server's default time zone.
                    // E.g. with 7 days, a release 3 days ago by the same user is rejected and one
                    // 8 days ago is allowed; rows without lastReleaseTime are never blocked.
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

    /**
     * Builds, per user, the values for one library type from that user's LeadsTransferRules:
     * capacity, follow period, stage period, contract period and recycle handling. Users missing
     * from the service's map are missing from the result. For a type other than temp, private or
     * contract the user maps to an empty TransferRulesDto. Only the temp branch fills
     * bindingUserId, so callers set it before saving bindings.
     */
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

            // Contract rules set no capacity, which is why capacity checks skip the contract
            // library.
            if (Objects.equals(leadsType, LeadsType.CONTRACT_LIB.getValue())) {
                transferRulesDto = TransferRulesDto.builder()
                        .leadsType(leadsType)
                        .followPeriod(leadsTransferRules.getContractLibFollowPeriod())
                        .followStagePeriod(leadsTransferRules.getContractLibStagePeriod())
                        .contractPeriod(leadsTransferRules.getContractLibContractPeriod())
                        .recycleHandleType(leadsTransferRules.getRecycleHandleType())
                        .build();
            }
            // One entry per user the rule service returned.
            result.put(userId, transferRulesDto);
        });

        return result;
    }

    /**
     * Checks that the user can take bindingLeadsSize more leads of leadsType; with no rules there
     * is no check. Remaining = capacity - current count, floored at 0. E.g. capacity 50 with 48
     * bound leaves 2, so binding 3 fails with a message naming the user, library and remaining
     * count; 55 bound shows 0.
     */
    private void validateCapacity(Long bizId, TransferRulesDto transferRulesDto, Long userId, Integer leadsType,
                                  Integer bindingLeadsSize) {
        if (Objects.nonNull(transferRulesDto)) {
            Map<Long, Integer> userIdBindingCountMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId, Lists.newArrayList(userId),
                    leadsType);
            // A user with no bindings of this type counts as 0.
            Integer bindingCount = userIdBindingCountMap.getOrDefault(userId, 0);
            int remainCapacity = transferRulesDto.getCapacity() - bindingCount;
            if (remainCapacity < 0) {
                remainCapacity = 0;
            }
            UserSimpleInfo userSimpleInfo = scrmUserService.getById(userId);
            // A missing user gives an empty name in the message rather than an error.
            String username = ObjectUtils.isEmpty(userSimpleInfo) ? "" : userSimpleInfo.getName();

            Preconditions.checkArgument(remainCapacity >= bindingLeadsSize, String.format("抱歉，%s当前%s剩余库容量%d个，库容不足", username, LeadsType.getType(leadsType).getDesc(), remainCapacity));

        }
    }

    /**
     * Computes remaining = capacity - count for several users and returns it per user. With
     * ignoreSingleUser false each user must have more than zero left, and in every case the sum
     * must reach bindingLeadsSize. A null or empty rule map returns an empty map with no check.
     * Remainders are not floored here, so with ignoreSingleUser true a negative one lowers the
     * sum.
     */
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

            // E.g. remainders 3, 4 and 1 pass for up to 8 leads and fail for 9.
            Preconditions.checkArgument(remainCapacitySum >= bindingLeadsSize, String.format("抱歉，当前%s剩余库容量不足", LeadsType.getType(leadsType).getDesc()));
        }

        return userIdRemainCapacityMap;
    }

    /**
     * Binds the leads in params to params.getToBindingUserId() with the given rules. Source rows
     * are removed only for public, abandon and department sources, each read first so its ES
     * delete entries can be built; any other fromLeadsType deletes nothing. The passed rules
     * object is changed to carry the target user. Then bindings are saved, logged as BINDING,
     * recorded as a trend and flushed.
     */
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

        // The rules object is what saveBindingInfoList receives, so the target user is set on it
        // before the save.
        transferRulesDto.setBindingUserId(params.getToBindingUserId());
        Map<Long, Long> leadsIdStageIdMap = leadsLibList.stream().collect(Collectors.toMap(LeadsLib::getId, LeadsLib::getStageId));
        // Stage ids come from the lead rows, keyed by lead id.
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

        // The trend uses the operator type from the request and the caller as operator.
        customerTrendService.bind(currentUserInfo.getBizId(), params.getLeadsIdList(), params.getOperatorType(),
                params.getToBindingUserId(), currentUserInfo.getId(), null, null, currentUserInfo.getCorpId());
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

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
        // The nums are spread over a shuffled copy of the target users, each taking up to its
        // remaining capacity. The caller already required every remainder above zero and a sum
        // covering all nums, so every num is assigned. Each user in the result has a
        // remaining-capacity entry and therefore a rule entry.
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(currentUserInfo.getBizId());
        leadsToEsServiceImp.convertDeptToDeleteModel(existDeptLib, leadsToEsModel);

        // 删除之前的关系
        deptLibMapper.delete(Wrappers.<DeptLib>query()
                .eq("biz_id", currentUserInfo.getBizId())
                .in("num", params.getDeptLibNumList()));
        // One timestamp for every user's bindings and log rows.
        Date operatorTime = new Date();
        // For each user: picks that user's dept rows by num, reads stage ids from the lead table,
        // saves bindings, logs with the department as the from-side and records a trend.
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
            // Set on this user's rules object before the save, as in the other doBinding
            // overloads.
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
        // One flush for all users together.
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
            // Rebinds one library type of transferred leads to toBindingUserId using that type's
            // rules. fromLeadsType is -1 in this log because the from-side was already logged as
            // TRANSFER_RELEASE, and bindingTime is supplied by the caller.
            LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
            leadsToEsModel.setBizId(currentUserInfo.getBizId());
            QueryWrapper query = (QueryWrapper) new QueryWrapper().in("id", leadsIds);
            List<LeadsLib> leadsLibList = leadsLibMapper.selectList(query);
            // Stage ids come from the lead rows, keyed by lead id.
            Map<Long,Long> leadsIdStageIdMap = leadsLibList.stream().collect(Collectors.toMap(LeadsLib::getId,LeadsLib::getStageId));

            Map<Long, TransferRulesDto> userIdBindingInfoMap = getTransferRules(currentUserInfo.getBizId(), Lists.newArrayList(toBindingUserId), customerType);
            TransferRulesDto transferRulesDto = userIdBindingInfoMap.get(toBindingUserId);
            // 如果是从合同库流转，则跳过容量检测
            if (!customerType.equals(LeadsType.CONTRACT_LIB.getValue())) {
                validateCapacity(currentUserInfo.getBizId(), transferRulesDto, toBindingUserId, customerType, leadsIds.size());
            }
            // The saved bindings take their holder from the rules object.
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
        // Empty input gives a mutable empty list, so the caller can addAll into it.
        return Lists.newArrayList();
    }

    /**
     * Releases expired rows of one library type for a tenant, acting as the system user. For
     * binding types three expiry lists are processed in turn: max binding days, follow rate, and
     * follow stage update. Each list goes through its own doSystemRelease call with its own ES
     * flush. The department type uses the dept expiry list instead.
     */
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

            List<LeadsBindingInfo> followStageUpdateDaysBindingInfoList = leadsBindingInfoMapper.selectFollowStageUpdateExpireRelease(bizId, leadsType);
            doSystemRelease(followStageUpdateDaysBindingInfoList, currentUserInfo);
        } else {
            List<DeptLib> deptLibList = deptLibMapper.selectMaxBindingDayExpireRelease(bizId);
            doSystemReleaseDept(deptLibList, currentUserInfo);
        }
    }

    /**
     * Deletes the listed bindings and routes each lead that has no binding left by the recycle
     * handling of its first listed binding. SYSTEM_ALLOC sets the lead back to AUTO_ALLOC for
     * systemAlloc. DEPT_LIB moves it to the binding's department through bindToDeptLib. PUBLIC_LIB
     * creates a public row, and other values create nothing. Every grouped lead is logged with the
     * public library as target type and gets release info, whatever its route.
     */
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
        // Distinct lead ids, as a view over the grouping map's keys.
        Set<Long> allLeadsIds = leadsIdLeadLibListMap.keySet();  // 去重后的所有leadsId
        // Deletion goes by binding num, so only the expired bindings are removed, not other
        // holders' bindings of the same leads.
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
        // Leads still held by someone else are left out and get no pool row or trend.
        List<Long> newPublicLeadsIds = allLeadsIds.stream().filter(e -> !existLeadBindingLeadsIds.contains(e)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(newPublicLeadsIds)) {
            List<PublicLib> newPublicList = Lists.newArrayListWithExpectedSize(newPublicLeadsIds.size());
            List<Long> updateLeadsIds = Lists.newArrayList();
            Map<Long, List<Long>> deptLeadsIdMap = Maps.newHashMap();
            for (Long newPubicLeadsId : newPublicLeadsIds) {
                List<LeadsBindingInfo> leadsBindingInfos = leadsIdLeadLibListMap.get(newPubicLeadsId);
                if(CollectionUtils.isNotEmpty(leadsBindingInfos)) {
                    // Only the first binding per lead decides the route and supplies the holder
                    // for the trend.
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
                    // One trend per lead, written for every route including unmatched recycle
                    // types.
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
            // The status change alone hands these leads back to systemAlloc's AUTO_ALLOC query.
            if (CollectionUtils.isNotEmpty(updateLeadsIds)) { // 更新线索状态为待分配
                leadsLibMapper.updateStatus(bizId, updateLeadsIds, LeadsStatus.AUTO_ALLOC.getValue());
            }
            // One bindToDeptLib call per department; each call writes its own BINDING log and
            // flushes its own ES changes, separate from this method's model.
            if(MapUtils.isNotEmpty(deptLeadsIdMap)) {
                for(Long deptId : deptLeadsIdMap.keySet()) {
                    BindingToDeptLibReqDto binding = new BindingToDeptLibReqDto();
                    binding.setLeadsIds(deptLeadsIdMap.get(deptId));
                    binding.setToDeptId(deptId);
                    binding.setBizId(bizId);
                    binding.setFromLeadsType(LeadsType.LEADS.getValue());
                    // fromLeadsType LEADS sends bindToDeptLib down its public-pool branch before
                    // it inserts the dept rows.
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
        // Logged for every grouped lead, including those still held elsewhere.
        leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);
        // 批量写入最近一次释放信息
        leadsLibMapper.updateLatestReleaseInfo(bizId, leadsIdLeadLibListMap.keySet(), "系统释放(到期释放/未按时跟进)",
                operatorTime, currentUserInfo.getId());

        log.info("systemRelease 个数:{}, 耗时:{}毫秒", leadsBindingInfoList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));

        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    /**
     * Moves expired dept rows to the public pool. Each listed row becomes one public row with the
     * department library as source type and -1 as last holder. The move is logged with the
     * department as from-side.
     */
    private void doSystemReleaseDept(List<DeptLib> deptLibList, CurrentUserInfo currentUserInfo) {
        if (CollectionUtils.isEmpty(deptLibList)) {
            return;
        }
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(currentUserInfo.getBizId());
        leadsToEsServiceImp.convertDeptToDeleteModel(deptLibList, leadsToEsModel);
        Stopwatch stopwatch = Stopwatch.createStarted();

        // The delete goes by lead id, so any other dept row of the same leads in the tenant is
        // removed too.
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

        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    /**
     * Applies one allocation rule to a list of leads and returns the leads this rule did not
     * place. Matched leads go to the public pool for option 0 and to departments by round robin
     * for option 1. Any other option binds them into the temp library of the rule's users, limited
     * by capacity, area and rotation. Options 0 and 1 mark every matched lead ALLOC_FINISH; the
     * user path marks leads as they are bound.
     */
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
        // Every input lead, matched or not, is queued as a lead-lib ES entry before matching.
        leadsToEsServiceImp.convertLeadsLibToUpdateModel(leadsLibList, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);

        // Tags and customer num are looked up per lead; a lead without tags passes null.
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
        // Nothing matched: no writes, and the whole input goes on to the next rule.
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
            // Allocation log with neither a user nor a department.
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
            // Leads already in the public pool, a dept pool or bound to anyone are dropped from
            // leadsIds and get no dept row; they are not returned to the next rule and are still
            // marked ALLOC_FINISH below.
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
            // Collects the leads that actually got a dept row; only those get tag allocation.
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
                    // Same expiry rule as the other dept inserts: -1 without release config or
                    // switch, otherwise deptRelease days.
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
                // The in-memory rows, not a re-read, are queued as ES inserts here.
                leadsToEsServiceImp.convertDeptToUpdateModel(deptLibList, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
                // save transfer log
                LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder()
                        .leadsIds(entry.getValue())
                        .fromLeadsType(LeadsType.LEADS.getValue())
                        .toLeadsType(LeadsType.DEPT_LIB.getValue())
                        .toBindingUserId(entry.getKey())
                        .operatorType(OperatorType.ALLOC)
                        .build();
                // toBindingUserId carries the department id of each group.
                this.leadsTransferLogService.saveTransferLogList(leadsTransferLogReqDto, currentUserInfo, operatorTime);
                systemAllocLogService.addBatch(currentUserInfo, leadsLibs, allocRuleMatchResult.getRuleId(), null, entry.getKey());
            }
            // Marks all matched leads, including those skipped above.
            this.leadsLibMapper.updateStatus(bizId, allocLeadsLibList.stream().map(LeadsLib::getId).collect(Collectors.toList()), LeadsStatus.ALLOC_FINISH.getValue());
            List<LeadsLib> leadsLibs = allocLeadsLibList.stream().filter(leadsLib -> allocLeadsIds.contains(leadsLib.getId())).collect(Collectors.toList());
            this.leadsTagService.allocByLeadsLibs(bizId, leadsLibs, productLine);
        } else {
            // 进入临时池/分配
            // 1. 获取人员的待释放规则
            Integer toLeadsType = LeadsType.TEMP_LIB.getValue();
            // Only users with a transfer rule and positive remaining temp-library capacity take
            // part; with none, all matched leads go back to the unallocated result.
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
                // Areas of all matched leads are gathered. With the area switch on, a user
                // qualifies only if that user manages every one of them, so a single unmanaged
                // area excludes the user for the whole batch.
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
                    // Area switch off: every user with capacity qualifies.
                    userIds.addAll(userIdRemainCapacity.keySet());
                }
                // Dispatch works on lead nums, and the result maps users to nums.
                Set<String> allocLeadsNums = allocLeadsLibList.stream().map(LeadsLib::getNum).collect(Collectors.toSet());
                // 6. 分配算法， 轮询
                Map<Long, Set<String>> userIdLeadsIdListMap = roundRobinDispatch(bizId, allocRuleMatchResult, userIds, userIdRemainCapacity, allocLeadsNums, true);

                // 分配到个人的线索
                Map<String, Object> bindingReason = Maps.newHashMap();
                // The log reason is this map's toString, e.g. {ruleId=5, seq=2}, in HashMap order.
                bindingReason.put("ruleId", allocRuleMatchResult.getRuleId());
                bindingReason.put("seq", allocRuleMatchResult.getSeq());
                for (Map.Entry<Long, Set<String>> entry : userIdLeadsIdListMap.entrySet()) {
                    Long userId = entry.getKey();
                    Set<String> leadsNums = entry.getValue();
                    List<LeadsLib> leadsLibs = allocLeadsLibList.stream().filter(e -> leadsNums.contains(e.getNum())).collect(Collectors.toList());
                    // 7. 绑定关系
                    List<Long> leadsIdList = leadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toList());
                    Map<Long, Long> leadsIdStageIdMap = leadsLibs.stream().collect(Collectors.toMap(LeadsLib::getId, LeadsLib::getStageId));
                    // Every user in the result comes from userIds, which is a subset of the
                    // remaining-capacity keys, which are a subset of the rule map, so the rule
                    // lookup has a value.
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
                    // Returns per-lead allocation log data that is passed on to the trend below.
                    Map<Long, LeadsAllocRulesDto> logMap = systemAllocLogService.addBatch(currentUserInfo, leadsLibs, allocRuleMatchResult.getRuleId(), userId, null);
                    log.info("doAllocOneRule addBatch alloc log, logMap:{}", logMap);
                    this.leadsLibMapper.updateStatus(bizId, leadsIdList, LeadsStatus.ALLOC_FINISH.getValue());
                    log.info("doAllocOneRule allocByLeadsLibs leadsIdList:{}", leadsIdList);
                    this.leadsTagService.allocByLeadsLibs(bizId, leadsLibs, productLine);
                    customerTrendService.bind(bizId, leadsIdList, OperatorType.ALLOC, userId, null, null, logMap, corpId);
                }
                // Despite the name, holds the lead nums of every dispatched lead; the other
                // matched leads go back to the unallocated list.
                Set<String> allocLeadsIds = Sets.newHashSet();
                userIdLeadsIdListMap.forEach((k, v) -> allocLeadsIds.addAll(v));
                unAllocLeadsLibList.addAll(allocLeadsLibList.stream().filter(e -> !allocLeadsIds.contains(e.getNum())).collect(Collectors.toList()));
            }

            // 进入到公共池: 规则id = 默认规则 且 未分配成功的线索
            if ((allocRuleMatchResult.getRuleId() == 0) && CollectionUtils.isNotEmpty(unAllocLeadsLibList)) {
                // Leftovers here include input leads this rule did not match as well as matched
                // leads nobody took; all of them get public rows, and the empty list returned
                // afterwards gives later rules nothing.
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
        // One flush for all ES entries of this rule.
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
        // Passed by systemAlloc to the next rule in seq order.
        return unAllocLeadsLibList;
    }

    /**
     * Copies a user or department assignment onto raw lead rows linked through leads_lib_id.
     * Callers pass exactly one of userId and deptId, and when no raw rows exist nothing is
     * updated.
     */
    private void updateRawLeadsIfNecessary(Set<Long> leadsIds, Long userId, Long deptId, Long bizId) {
        List<RawLeadsLib> rawLeadsLibs = this.rawLeadsLibMapper.selectList(new QueryWrapper<RawLeadsLib>().in("leads_lib_id", leadsIds).eq("biz_id", bizId));
        if (CollectionUtils.isNotEmpty(rawLeadsLibs)) {
            Set<Long> rawLeadsIds = rawLeadsLibs.stream().map(rawLeadsLib -> rawLeadsLib.getId()).collect(Collectors.toSet());
            if (userId != null) this.rawLeadsLibMapper.updateByIds(bizId, null, null, null, userId, null, null, null, rawLeadsIds);
            if (deptId != null) this.rawLeadsLibMapper.updateByIds(bizId, null, null, null, null, deptId, null, null, rawLeadsIds);
        }
    }

    /**
     * 分配线索, 考虑分配规则的区域设置
     * @param leadsIdAreaIdMap
     * @param userIdRemainCapacity
     * @param areaManageEnable
     * @param userIdAreaListMap
     * @return
     */
    private Map<Long, Set<Long>> roundRobinDispatchValidateArea(Map<Long, String> leadsIdAreaIdMap,
                                                                Map<Long, Integer> userIdRemainCapacity,
                                                                Integer areaManageEnable, Map<Long, Set<String>> userIdAreaListMap) {

        log.info("roundRobinDispatchValidateArea leadsIdAreaIdMap:{}, userIdRemainMap:{}, areaManageEnable:{}, userIdAreaListMap:{}",
            leadsIdAreaIdMap, userIdRemainCapacity, areaManageEnable, userIdAreaListMap);
        if (Objects.isNull(leadsIdAreaIdMap) || leadsIdAreaIdMap.isEmpty()) {
            return Collections.emptyMap();
        }

        if (Objects.isNull(userIdRemainCapacity) || userIdRemainCapacity.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, Set<Long>> userIdLeadsIdListMap = Maps.newHashMap();
        int i = 0;
        List<Long> tmpUserIds = Lists.newArrayList(userIdRemainCapacity.keySet());
        for (Map.Entry<Long, String> entry : leadsIdAreaIdMap.entrySet()) {
            Long leadsId = entry.getKey();
            String areaId = entry.getValue();
            while (true) {
                Long userId = tmpUserIds.get(i);
                Set<Long> dispatchLeadsIds = userIdLeadsIdListMap.getOrDefault(userId, Sets.newHashSet());
                int remain = userIdRemainCapacity.getOrDefault(userId, 0);
                if (dispatchLeadsIds.size() >= remain) {
                    tmpUserIds.remove(i);

                    if (CollectionUtils.isEmpty(tmpUserIds)) {
                        break;
                    }

                    if (i >= tmpUserIds.size()) {
                        i = 0;
                    }
                    continue;
                }

                if (Objects.equals(areaManageEnable, 1)) {
                    Set<String> manageAreaIds = userIdAreaListMap.getOrDefault(userId, Sets.newHashSet());
                    if (!validateArea(manageAreaIds, areaId)) {
                        i++;
                    }
                }

                dispatchLeadsIds.add(leadsId);
                userIdLeadsIdListMap.put(userId, dispatchLeadsIds);
                i++;
                break;
            }

            if (CollectionUtils.isEmpty(tmpUserIds)) {
                break;
            }

            if (i >= tmpUserIds.size()) {
                i = 0;
            }
        }

        log.info("roundRobinDispatchValidateArea result:{}", userIdLeadsIdListMap);
        return userIdLeadsIdListMap;
    }

    /**
     * Remaining temp-library capacity per user that has a rule: capacity minus current count, kept
     * only when above zero. E.g. capacity 100 with 97 bound gives 3, and 100 bound drops the user.
     * No rules gives an empty map.
     */
    private Map<Long, Integer> getCapacityRemain(Long bizId, List<Long> allocUserIds, Map<Long, TransferRulesDto> userIdTransferRulesMap, Integer toLeadsType) {
        Map<Long, Integer> userIdRemainCapacityMap = Maps.newHashMap();
        if (Objects.isNull(userIdTransferRulesMap) || userIdTransferRulesMap.isEmpty()) {
            return userIdRemainCapacityMap;
        }

        // One count query for all users with rules.
        Map<Long, Integer> userIdBindingCountMap = leadsBindingInfoMapper.getBindingCountByUserIds(bizId, userIdTransferRulesMap.keySet(), toLeadsType);
        //TODO 缺少最高限定量检测
        for (Map.Entry<Long, TransferRulesDto> entry : userIdTransferRulesMap.entrySet()) {
            Long userId = entry.getKey();
            Integer bindingCount = userIdBindingCountMap.getOrDefault(userId, 0);
            int remainCapacity = 0;
            TransferRulesDto transferRulesDto = entry.getValue();
            if (Objects.nonNull(bindingCount)) {
                remainCapacity = transferRulesDto.getCapacity() - bindingCount;

                // 剩余数量决定是否进队列
                if(remainCapacity > 0){
                    userIdRemainCapacityMap.put(userId, remainCapacity);
                }
            }
        }
        return userIdRemainCapacityMap;
    }

    /**
     * 平均分配
     * @param userIds 用户集合
     * @param userIdRemainMap key为userId， value为可分配容量
     * @param leadsIds 线索leadsId集合
     * @return 分配结果
     */
    private Map<Long, Set<String>> roundRobinDispatch(List<Long> userIds, Map<Long, Integer> userIdRemainMap, Collection<String> leadsIds, Boolean isAverage) {
        // Spreads items over users in turn, each taking up to its count in userIdRemainMap; users
        // missing there count as 0. A full user is removed and the next one slides into the same
        // index. It stops when the users run out, so surplus items stay unassigned. E.g. users
        // [A:1, B:2] unshuffled with items x, y, z, w give A{x} and B{y, z}; w is left out.
        log.info("roundRobinDispatch userIds:{}, userIdRemainMap:{}, bizIds:{}", userIds, userIdRemainMap, leadsIds);
        if(CollectionUtils.isEmpty(userIds) || userIdRemainMap.isEmpty() || CollectionUtils.isEmpty(leadsIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Set<String>> userIdLeadsIdsMap = Maps.newHashMap();
        int i = 0;
        // Working copy, so removing full users leaves the caller's list untouched.
        List<Long> tmpUserIds = Lists.newArrayList(userIds);
        // isAverage true shuffles the copy, so the user who starts the rotation varies from call
        // to call.
        if (isAverage) { // 如果需要随机分配
            log.info("tmpUserIds:{}", tmpUserIds);
            Collections.shuffle(tmpUserIds);
            log.info("tmpUserIds:{}", tmpUserIds);
        }
        for(String leadsId : leadsIds){
            while(true){
                Long userId = tmpUserIds.get(i);
                Set<String> dispatchUserIds = userIdLeadsIdsMap.getOrDefault(userId, Sets.newHashSet());
                int remain = userIdRemainMap.getOrDefault(userId, 0);

                // Full user: it is removed, and i then points at the next user, or wraps to 0 when
                // it was the last.
                if(dispatchUserIds.size() >= remain){
                    tmpUserIds.remove(i);
                    // 当剩余人数为0时，跳出
                    if(CollectionUtils.isEmpty(tmpUserIds)) {
                        break;
                    }
                    // 剔除人员后可能会出现i越界的情况
                    if(i >= tmpUserIds.size()) {
                        i = 0;
                    }
                    continue;
                }

                dispatchUserIds.add(leadsId);
                userIdLeadsIdsMap.put(userId, dispatchUserIds);
                i++;
                break;
            }

            if(CollectionUtils.isEmpty(tmpUserIds)) {
                break;
            }

            // Wraps the index after each placed item.
            if(i >= tmpUserIds.size()) {
                i = 0;
            }
        }

        log.info("roundRobinDispatch result:{}", userIdLeadsIdsMap);
        return userIdLeadsIdsMap;
    }

    /**
     * 平均分配, 使用配置信息
     * @param bizId
     * @param allocRuleMatchResult 分配规则信息
     * @param userIds 用户
     * @param userIdRemainMap
     * @param leadsIds
     * @return
     */
    private Map<Long, Set<String>> roundRobinDispatch(Long bizId, AllocRuleMatchResult allocRuleMatchResult, List<Long> userIds, Map<Long, Integer> userIdRemainMap, Collection<String> leadsIds, Boolean isAverage) {
        // Rotation state is kept by leadsAllocRedisSupport per tenant and rule. When none exists
        // it is set up from the rule's user ids, mode and ratio. Each attempt takes nextIndex and
        // the user at that position. A user takes the lead only if it is in userIds and under its
        // remaining count; otherwise it is struck from tmpUserIds and the next position is tried.
        // The loop ends once every rotation user has been struck, leaving the remaining leads
        // unassigned.
        log.info("roundRobinDispatch userIds:{}, userIdRemainMap:{}, leadsIds:{}, allocRuleMatchResult:{}", userIds, userIdRemainMap, leadsIds, allocRuleMatchResult);
        Long ruleId = allocRuleMatchResult.getRuleId();
        int allocMode = allocRuleMatchResult.getAllocMode();
        List<Integer> ratio = allocRuleMatchResult.getRatio();

        if(CollectionUtils.isEmpty(userIds) || userIdRemainMap.isEmpty() || CollectionUtils.isEmpty(leadsIds)) {
            return Collections.emptyMap();
        }

        Set<Long> redisUserIds;
        if (!leadsAllocRedisSupport.exist(bizId, ruleId)) {
            leadsAllocRedisSupport.setRedisAllocKey(bizId, ruleId, allocRuleMatchResult.getUserIds(), allocMode, ratio);
            redisUserIds = Sets.newHashSet(allocRuleMatchResult.getUserIds());
        } else {
            redisUserIds = Sets.newHashSet(leadsAllocRedisSupport.getAllocTargetIds(bizId, ruleId));
        }

        // Starts as the set of ids in the rotation, so every drawn id is either still here or
        // already struck; struck ids drawn again are skipped.
        List<Long> tmpUserIds = Lists.newArrayList(redisUserIds);
        Map<Long, Set<String>> userIdLeadsIdsMap = Maps.newHashMap();
        // Rotation size is read once for the whole call.
        Long size = leadsAllocRedisSupport.size(bizId, ruleId);
        for(String leadsId : leadsIds){
            while(true){
                Long nextIndex = leadsAllocRedisSupport.nextIndex(bizId, ruleId, size);
                Long userId = leadsAllocRedisSupport.index(bizId, ruleId, nextIndex);
                log.info("roundRobinDispatch userId:{}", userId);
                Set<String> dispatchUserIds = userIdLeadsIdsMap.getOrDefault(userId, Sets.newHashSet());
                log.info("roundRobinDispatch dispatchUserIds:{}", dispatchUserIds);
                // Users outside userIds, because they lack capacity or fail the area check, count
                // as full.
                int remain = userIds.contains(userId) ? userIdRemainMap.getOrDefault(userId, 0) : 0;
                log.info("roundRobinDispatch remain:{}", remain);

                if(dispatchUserIds.size() < remain){
                    dispatchUserIds.add(leadsId);
                    userIdLeadsIdsMap.put(userId, dispatchUserIds);
                    log.info("roundRobinDispatch dispatchUserIds:{}, userIdLeadsIdsMap:{}", dispatchUserIds, userIdLeadsIdsMap);
                    break;
                }

                if (!tmpUserIds.contains(userId)) {
                    continue;
                }
                tmpUserIds.remove(userId);

                // 当剩余人数为0时，跳出
                if(CollectionUtils.isEmpty(tmpUserIds)) {
                    break;
                }
            }

            if(CollectionUtils.isEmpty(tmpUserIds)) {
                break;
            }
        }

        log.info("roundRobinDispatch result:{}", userIdLeadsIdsMap);
        return userIdLeadsIdsMap;
    }

    /**
     * 平均分配, 使用配置信息
     * @param bizId
     * @param allocRuleMatchResult 分配规则信息
     * @param leadsIds
     * @return
     */
    private Map<Long, Set<Long>> roundRobinDispatch(Long bizId, AllocRuleMatchResult allocRuleMatchResult, Collection<Long> leadsIds, Boolean randomSort) {
        // Assigns each lead to one department from the rule's rotation with no capacity limit, so
        // every lead gets a department. The rotation is set up from deptIds, mode and ratio when
        // it does not exist yet.
        log.info("roundRobinDispatch allocRuleMatchResult:{}, leadsIds:{}", allocRuleMatchResult, leadsIds);
        List<Long> deptIds = allocRuleMatchResult.getDeptIds();
        Long ruleId = allocRuleMatchResult.getRuleId();
        int allocMode = allocRuleMatchResult.getAllocMode();
        List<Integer> ratio = allocRuleMatchResult.getRatio();

        if(CollectionUtils.isEmpty(deptIds) || CollectionUtils.isEmpty(leadsIds)) {
            return Collections.emptyMap();
        }

        if (!leadsAllocRedisSupport.exist(bizId, ruleId)) {
            leadsAllocRedisSupport.setRedisAllocKey(bizId, ruleId, deptIds, allocMode, ratio);
        }

        Map<Long, Set<Long>> deptIdLeadsIdsMap = Maps.newHashMap();
        Long size = leadsAllocRedisSupport.size(bizId, ruleId);
        for(Long leadsId : leadsIds){
            // Position and department come from leadsAllocRedisSupport, so the rotation carries on
            // between calls instead of restarting at the first department.
            Long nextIndex = leadsAllocRedisSupport.nextIndex(bizId, ruleId, size);
            Long deptId = leadsAllocRedisSupport.index(bizId, ruleId, nextIndex);
            log.info("alloc,leadsId:{},index:{},deptId:{}", leadsId, nextIndex, deptId);
            Set<Long> dispatchDeptIds = deptIdLeadsIdsMap.getOrDefault(deptId, Sets.newHashSet());
            dispatchDeptIds.add(leadsId);
            deptIdLeadsIdsMap.put(deptId, dispatchDeptIds);
        }

        log.info("roundRobinDispatch result:{}", deptIdLeadsIdsMap);
        return deptIdLeadsIdsMap;
    }

    /**
     * Replays list filters from selectParams as a select-all query over the logged-in user's
     * bindings of customerType. It returns null when an order filter matches no customer and an
     * empty list when the owner filter matches no contact; callers treat both as empty. A parse
     * failure becomes PARAM_ERROR.
     */
    private List<LeadsBindingInfo> selectAllLeadsBindingInfoByParams(Long bizId, String selectParams, Integer customerType) {
        TempListReqDto reqDto;
        try {
            reqDto = JacksonUtil.str2Obj(selectParams, TempListReqDto.class);
            // isSelectAll 1 makes buildParam use SELECT_ALL_PAGE_SIZE as page size, which caps the
            // result at that many rows.
            reqDto.setIsSelectAll(NumberUtils.INTEGER_ONE);
        } catch (Exception ex) {
            log.info("selectAllLeadsBindingInfoByParams,selectParams:{}转成TempListReqDto对象失败", selectParams);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "全选参数不合法");
        }

        LeadsListReqParam leadsListReqParam = buildParam(bizId, customerType, reqDto, null);
        // 按订单条件未查到客户时没有可查询的线索
        if (leadsListReqParam == null) {
            return null;
        }
        // Default order: newest binding first.
        if (StringUtils.isBlank(leadsListReqParam.getOrderStr())) {
            leadsListReqParam.setOrderStr(" a.binding_time desc");
        }
        //根据负责人Id查询客户ID集合
        if (StringUtils.isNotBlank(reqDto.getBelongsUserId())) {
            // The owner filter is turned into contact ids; none found means no leads.
            List<String> contactIds = leadsCommonService.getContactUserId(reqDto.getBelongsUserId(), bizId);
            if(org.apache.commons.collections4.CollectionUtils.isEmpty(contactIds)){
                return Lists.newArrayList();
            }
            leadsListReqParam.setContactIds(contactIds);
        }
        //根据订单用户Id、订单号、产品Id、外部产品Id查询客户Id
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(reqDto.getOrderUserIds()) ||
                StringUtils.isNotBlank(reqDto.getOrderNo()) ||
                StringUtils.isNotBlank(reqDto.getProductId()) ||
                StringUtils.isNotBlank(reqDto.getOutProductId())) {
            List<String> ccCustomerNums = null;
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, reqDto.getOrderUserIds(), reqDto.getOrderNo(), reqDto.getProductId(), reqDto.getOutProductId());
            } catch (Exception e) {
                log.error("selectAllLeadsBindingInfoByParams: 获取客户Id异常", e);
            }
            log.info("selectAllLeadsBindingInfoByParams: bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{},ccCustomerNums: {}", bizId, reqDto.getOrderUserIds(), reqDto.getOrderNo(), reqDto.getProductId(), reqDto.getOutProductId(), ccCustomerNums);
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(ccCustomerNums)) {
                return null;
            }
            leadsListReqParam.setCustomerNums(ccCustomerNums);
        }
        leadsListReqParam.setHasPage(NumberUtils.INTEGER_ONE);
        return leadsBindingInfoMapper.queryBindingLeadsList(leadsListReqParam);
    }

    /**
     * Turns list filters into a LeadsListReqParam for customerType, always restricted to the
     * logged-in user as binding user. Page number and size default to 1 and 20 when zero or less,
     * and no pageDto means no paging. Channel nums become ids and the product line num becomes an
     * id. Business queries become SQL lines with alias b, and order filters become customer nums.
     * Null is returned when an order filter finds no customer.
     */
    private LeadsListReqParam buildParam(Long bizId, Integer customerType, TempListReqDto param, PageDto pageDto) {
        // Select-all replaces any given pageDto with one sized SELECT_ALL_PAGE_SIZE.
        if (NumberUtils.INTEGER_ONE.equals(param.getIsSelectAll())) {
            pageDto = new PageDto();
            pageDto.setPageSize(ConstantField.SELECT_ALL_PAGE_SIZE);
        }
        LeadsListReqParam leadsListReqParam = LeadsListReqParam.builder()
                .remainDay(param.getRemainDay())
                .bizId(bizId)
                .bindingUserId(LoginUtils.getCurrentUserId())
                .bindTimeBegin(param.getBindingTimeBegin())
                .createTimeBegin(param.getCreateTimeBegin())
                .createTimeEnd(param.getCreateTimeEnd())
                .bindTimeEnd(param.getBindingTimeEnd())
                .flushTimeBegin(param.getFlushTimeBegin())
                .flushTimeEnd(param.getFlushTimeEnd())
                .areaId(param.getAreaId()!=null ? areaService.getPrefix(param.getAreaId()) : null)
                .pageNum(pageDto != null && pageDto.getPageNum() > 0 ? pageDto.getPageNum() : 1)
                .pageSize(pageDto != null && pageDto.getPageSize() > 0 ? pageDto.getPageSize() : 20)
                .sourceType(param.getSourceType())
                .stageId(param.getStageId())
                .excludeBindByMyself(param.getExcludeBindByMyself())
                .customerType(customerType)
                .tagIds(param.getTagIds())
                .query(param.getQuery())
                .isAssociateWework(param.getIsAssociateWework())
                .isAssociateOfficial(param.getIsAssociateOfficial())
                .isAssociateMini(param.getIsAssociateMini())
                .build();
        // The builder already applied the defaults; this sets hasPage and applies them again, e.g.
        // pageNum 0 and pageSize 0 end up as 1 and 20.
        if (pageDto == null) {
            leadsListReqParam.setHasPage(0);
        } else {
            leadsListReqParam.setHasPage(1);
            leadsListReqParam.setPageNum(pageDto.getPageNum() <= 0 ? 1 : pageDto.getPageNum());
            leadsListReqParam.setPageSize(pageDto.getPageSize() <= 0 ? 20 : pageDto.getPageSize());
        }

        if (param.getProductLineNum() != null) {
            leadsListReqParam.setProductLineId(productLineService.getProductLineId(param.getProductLineNum()));
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(param.getChannelNums())) {
            Map<String, Long> numIdMap = scrmChannelService.getIdByNums(bizId, param.getChannelNums());
            leadsListReqParam.setChannelIds(Lists.newArrayList(numIdMap.values()));
        }
        // Each business query becomes one line of text, joined by newlines.
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(param.getBusinessQueries())) {
            StringBuilder builder = new StringBuilder();
            for (BusinessQuery query : param.getBusinessQueries()) {
                String line = businessQueryService.buildBusinessQuery(bizId, query, "b", 2);
                builder.append(line);
                builder.append("\n");
            }
            leadsListReqParam.setBusinessQuery(builder.toString());
        }
        //根据订单用户Id、订单号、产品Id、外部产品Id查询客户Id
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(param.getOrderUserIds()) ||
                StringUtils.isNotBlank(param.getOrderNo()) ||
                StringUtils.isNotBlank(param.getProductId()) ||
                StringUtils.isNotBlank(param.getOutProductId())) {
            // A failure in the order lookup is logged and treated like no match, so the method
            // then returns null.
            List<String> ccCustomerNums = null;
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, param.getOrderUserIds(), param.getOrderNo(), param.getProductId(), param.getOutProductId());
            } catch (Exception e) {
                log.error("buildParam: transferService, 获取客户Id异常", e);
            }
            log.info("buildParam: transferService, bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{},ccCustomerNums: {}", bizId, param.getOrderUserIds(), param.getOrderNo(), param.getProductId(), param.getOutProductId(), ccCustomerNums);
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(ccCustomerNums)) {
                return null;
            }
            leadsListReqParam.setCustomerNums(ccCustomerNums);
        }
        return leadsListReqParam;
    }

    /**
     * Queries department-pool leads for a select-all release, and requires the dept library to be
     * enabled. The departments searched are the caller's managed nodes. When that set is empty,
     * contains 0 or holds only null, the caller's own node is used instead. A requested department
     * must lie within that set. Paging is done with PageHelper at SELECT_ALL_PAGE_SIZE. Returns
     * null when the owner filter matches no contact, and throws when an order filter matches
     * nothing.
     */
    private Page<DeptLeadsDto> getDeptLeadsDto(PublicLeadsQueryReq params, Long bizId) {
        if (!leadsOperateService.isDeptLibEnabled(bizId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "部门库没有启用");
        }
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // 无明确管辖部门时，退回到当前用户所在部门
        if (!manageNodeIds.contains(0L)
                && !org.apache.commons.collections4.CollectionUtils.isEmpty(manageNodeIds)
                && (manageNodeIds.size() != 1 || !manageNodeIds.contains(null))) {
        } else {
            // On the fallback path, a caller without a node has no department at all and is
            // refused.
            if (currentUser.getUserNodeId() == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无部门管辖权限");
            }
            manageNodeIds = Collections.singleton(currentUser.getUserNodeId());
        }
        if (StringUtils.isNotBlank(params.getDeptId())) {
            // The request carries the department num, resolved here to an id before the permission
            // check.
            Long deptId = nodeService.getIdByNum(bizId, params.getDeptId());
            if (!manageNodeIds.contains(deptId)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选部门管辖权限");
            }
            manageNodeIds = Collections.singleton(deptId);
        }
        String areaId = null;
        if (params.getAreaId() != null) {
            // Area ids are reduced to a prefix by areaService, as in buildParam.
            areaId = areaService.getPrefix(params.getAreaId());
        }
        // Copies the request fields, then overrides tenant, departments, area and association
        // flags with the resolved values.
        LeadsDeptQueryDto queryDto = BeanUtil.convert(params, LeadsDeptQueryDto.class);
        //bizId
        queryDto.setBizId(bizId);
        queryDto.setDeptIds(manageNodeIds);
        queryDto.setAreaId(areaId);
        queryDto.setIsAssociateWework(params.getIsAssociateWework());
        if (StringUtils.isNotBlank(params.getProductLineNum())) {
            //产品线
            queryDto.setProductLineId(productLineService.getProductLineId(params.getProductLineNum()));
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(params.getChannelNums())) {
            //渠道
            queryDto.setChannelIds(scrmChannelService.getIdByNums(bizId, params.getChannelNums()).values());
        }
        if(StringUtils.isNotBlank(params.getBelongsUserId())){
            List<String> contactIds = leadsCommonService.getContactUserId(params.getBelongsUserId(), bizId);
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(contactIds)) {
                return null;
            }
            queryDto.setContactIds(contactIds);
        }
        // 构建自定义表单查询条件
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(params.getBusinessQueries())) {
            StringBuilder builder = new StringBuilder();
            String alias = "b";
            for (BusinessQuery query : params.getBusinessQueries()) {
                String line = businessQueryService.buildBusinessQuery(bizId, query, alias, 2);
                builder.append(line).append("\n");
            }
            queryDto.setBusinessQuery(builder.toString());
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(params.getOrderUserIds())
                || StringUtils.isNotBlank(params.getOrderNo()) || StringUtils.isNotBlank(params.getProductId()) || StringUtils.isNotBlank(params.getOutProductId())) {
            List<String> ccCustomerNums = null;
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, params.getOrderUserIds(),
                        params.getOrderNo(), params.getProductId(), params.getOutProductId());
            } catch (Exception e) {
                log.error("getDeptLeadsDto: transferService, 获取客户Id异常", e);
            }
            log.info("getDeptLeadsDto: transferService, bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{},ccCustomerNums: {}", bizId, params.getOrderUserIds(), params.getOrderNo(), params.getProductId(), params.getOutProductId(), ccCustomerNums);
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(ccCustomerNums)) {
                // An order filter that finds no customer aborts with an error here, while the
                // owner filter above returns null instead.
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "根据条件未查询到记录");
            }
            queryDto.setCustomerNums(ccCustomerNums);
        }
        log.info("getDeptLib queryDto={}", queryDto);
        // PageHelper pages the next MyBatis query on this thread, so startPage must sit right
        // before queryList; the result comes back as a Page capped at SELECT_ALL_PAGE_SIZE rows.
        PageHelper.startPage(NumberUtils.INTEGER_ONE, ConstantField.SELECT_ALL_PAGE_SIZE);
        return deptLibMapper.queryList(queryDto);
    }
}
