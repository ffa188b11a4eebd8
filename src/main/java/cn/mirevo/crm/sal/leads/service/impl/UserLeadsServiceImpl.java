/*
 * Backs the logged-in user's lead lists for the temp, private and contract libraries, plus the
 * today and three-day counters, per-stage counts, release records and batch ids for phone calls
 * and group sends. Most list calls share one path. buildParam turns the request into a
 * LeadsListReqParam, or returns null when a pre-filter matches nothing. The binding mapper then
 * returns a page of bindings and their LeadsLib rows are loaded by id. buildTempLeadsList or
 * buildOrder collect ids and phone numbers so that each name, call, follow and order lookup runs
 * once per page. newTempLeadsListDto and newContractLeadsListDto merge those maps into one row per
 * binding, matching on raw phone numbers before any masking. Most methods read the business and
 * user from LoginUtils, so calls need a logged-in request context.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.constants.ConstantField;
import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.common.dto.follow.FollowRecordMsg;
import cn.mirevo.crm.common.dto.follow.FollowSimpleRespDto;
import cn.mirevo.crm.common.enums.EnumSourceConstant;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.dto.BusinessQuery;
import cn.mirevo.crm.dal.dto.LeadsListReqParam;
import cn.mirevo.crm.dal.dto.ReleaseLeadsReqParam;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsFollowRecord;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.mapper.AbandonLibMapper;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTransferLogMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.order.dto.CustomerOrderAmount;
import cn.mirevo.crm.dal.order.mapper.CustomerOrderMapper;
import cn.mirevo.crm.dal.wework.mapper.WeworkContactRelationMapper;
import cn.mirevo.crm.sal.conf.service.LeadsTransferRulesService;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.FollowRecordMsgService;
import cn.mirevo.crm.sal.follow.service.FollowService;
import cn.mirevo.crm.sal.leads.dto.req.ReleaseLeadsReqDto;
import cn.mirevo.crm.sal.leads.dto.req.TempListReqDto;
import cn.mirevo.crm.sal.leads.dto.resp.ContractLeadsListDto;
import cn.mirevo.crm.sal.leads.dto.resp.ReleaseLeadsListDto;
import cn.mirevo.crm.sal.leads.dto.resp.StageStatisticsDto;
import cn.mirevo.crm.sal.leads.dto.resp.TempLeadsListDto;
import cn.mirevo.crm.sal.leads.service.BusinessQueryService;
import cn.mirevo.crm.sal.leads.service.CustomerInfoService;
import cn.mirevo.crm.sal.leads.service.LeadsCommonService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.crm.sal.leads.service.UserLeadsService;
import cn.mirevo.customer.center.dto.req.follow.FollowQueryParams;
import cn.mirevo.customer.center.dto.resp.CustomerOrderAmountResq;
import cn.mirevo.customer.center.dto.resp.CustomerOrderInfoResp;
import cn.mirevo.customer.center.dto.resp.FollowResp;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.enums.StageType;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.BatchCacheService;
import com.kuaike.scrm.common.service.CachePhoneService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmCallService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmContactService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.CustomerDto;
import com.kuaike.scrm.common.service.dto.req.AppCalledReqDto;
import com.kuaike.scrm.common.service.dto.resp.AppCalledRespDto;
import com.kuaike.scrm.common.service.dto.resp.BatchCacheDto;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.WeworkContactResp;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static cn.mirevo.crm.common.utils.DateUtil.getPointHourDate;
import static cn.mirevo.crm.common.utils.DateUtil.getTheDateBegin;
import static cn.mirevo.crm.common.utils.DateUtil.getTheDateEnd;
import static cn.mirevo.crm.common.utils.MobileUtils.encryptMobile;
import static org.apache.commons.lang3.math.NumberUtils.INTEGER_ONE;

/**
 * Each public method gets the business and user from LoginUtils or from its arguments, and keeps
 * per-request data in local variables and maps passed down to the row builders.
 */
@Service
public class UserLeadsServiceImpl implements UserLeadsService {

    private final static Logger log = LoggerFactory.getLogger(UserLeadsServiceImpl.class);

    @Resource
    LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Resource
    ProductLineService productLineService;
    @Resource
    ScrmChannelService scrmChannelService;
    @Resource
    ScrmUserService scrmUserService;
    @Resource
    ScrmStageService scrmStageService;
    @Resource
    LeadsLibMapper leadsLibMapper;
    @Resource
    LeadsTagService leadsTagService;
    @Resource
    AreaService areaService;
    @Resource
    LeadsTransferLogMapper leadsTransferLogMapper;
    @Resource
    ScrmContactService scrmContactService;
    @Resource
    CustomerOrderMapper customerOrderMapper;
    @Resource
    SysConfigService sysConfigService;
    @Resource
    LeadsTransferRulesService leadsTransferRulesService;
    @Resource
    FollowService followService;
    @Resource
    DeptLibMapper deptLibMapper;
    @Resource
    PublicLibMapper publicLibMapper;
    @Resource
    AbandonLibMapper abandonLibMapper;
    @Autowired
    private CachePhoneService cachePhoneService;
    @Resource
    private ScrmCallService scrmCallService;

    @Resource
    private FollowRecordMsgService followRecordMsgService;

    @Autowired
    private CustomerInfoService customerInfoService;

    @Autowired
    private CcCustomerFollowRecordService ccCustomerFollowRecordService;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private CustomerLibMapper customerLibMapper;

    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Autowired
    private CcCustomerOrderService ccCustomerOrderService;

    @Autowired
    private BusinessQueryService businessQueryService;

    @Autowired
    private ScrmBizService scrmBizService;

    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private LeadsCommonService leadsCommonService;

    @Autowired
    private BatchCacheService batchCacheService;

    /**
     * Shared path behind the temp, private, today and three-day lists. A null param from
     * buildParam means a pre-filter matched nothing, so an empty list comes back without touching
     * pageDto. Otherwise the binding page and the total count are read with the same param and the
     * page's LeadsLib rows are loaded by id. buildTempLeadsList then builds one row per binding in
     * the order the mapper returned.
     */
    @Override
    public List<TempLeadsListDto> leadsList(TempListReqDto param, PageDto pageDto) {
        LeadsListReqParam leadsListReqParam = buildParam(LoginUtils.getCurrentUserBizId(), param.getCustomerType(), param, pageDto);
        if (Objects.isNull(leadsListReqParam)) {
            return Lists.newArrayList();
        }
        // Without a recognised sortField, toSortOrders leaves orderStr null, and newest binding
        // first becomes the order.
        if (StringUtils.isBlank(leadsListReqParam.getOrderStr())) {
            leadsListReqParam.setOrderStr(" a.binding_time desc");
        }
        List<LeadsBindingInfo> bindList = leadsBindingInfoMapper.queryBindingLeadsList(leadsListReqParam);
        // The count query runs even when pageDto is null. The total is only written back when a
        // pageDto was supplied.
        Integer count = leadsBindingInfoMapper.countBindingLeadsList(leadsListReqParam);
        if (pageDto != null){
            pageDto.setCount(count);
            pageDto.setCurPageCount(bindList.size());
        }

        // An empty page returns before any of the batch name, call and follow lookups in
        // buildTempLeadsList run.
        if (CollectionUtils.isEmpty(bindList)) {
            return Lists.newArrayList();
        }
        List<Long> leadsIds = Lists.newArrayList();
        bindList.forEach(bind -> leadsIds.add(bind.getLeadsId()));
        // Collectors.toMap yields a map keyed by LeadsLib id. buildTempLeadsList looks up each
        // binding's lead in it, so the row order still follows bindList rather than the map.
        Map<Long, LeadsLib> leadsLibMap = queryLeadsLibList(leadsIds).stream().collect(Collectors.toMap(LeadsLib::getId, Function.identity()));
        return buildTempLeadsList(bindList, leadsLibMap, leadsIds);
    }


    /**
     * Returns 0 for a business that is missing or whose isOpenCrm is null or 0. Otherwise it
     * counts bindings of the logged-in user whose binding time lies within the current day, with
     * excludeBindByMyself set to 1. bindTodayList puts the same window and flag on the list query,
     * so the counter and the list agree.
     */
    @Override
    public int bindToday(Long bizId, Long userId) {
        BizSimpleDto biz = scrmBizService.getById(bizId);
        if (biz == null || biz.getIsOpenCrm() == null || biz.getIsOpenCrm() == 0){
            log.warn("bindToday: 未开通crm, bizId:{}", bizId);
            return 0;
        }
        Date now = new Date();
        // getTheDateBegin and getTheDateEnd return numbers that are turned into Date via
        // longValue(). These give the lower and upper bounds of the binding-time filter for today.
        LeadsListReqParam leadsListReqParam = LeadsListReqParam.builder().bindTimeBegin(new Date(getTheDateBegin(now).longValue()))
                .bindTimeEnd(new Date(getTheDateEnd(now).longValue())).bizId(bizId).excludeBindByMyself(1).bindingUserId(LoginUtils.getCurrentUserId()).build();
        return leadsBindingInfoMapper.countBindingLeadsList(leadsListReqParam);
    }


    /**
     * Overwrites any binding-time range and excludeBindByMyself the caller put in param, and the
     * caller's object keeps these values after the call.
     */
    @Override
    public List<TempLeadsListDto> bindTodayList(TempListReqDto param, PageDto pageDto) {
        Date now = new Date();
        param.setBindingTimeBegin(new Date(getTheDateBegin(now).longValue()));
        param.setBindingTimeEnd(new Date(getTheDateEnd(now).longValue()));
        param.setExcludeBindByMyself(1);
        return leadsList(param, pageDto);
    }

    /**
     * Uses the same CRM gate as bindToday. The count passes remainDay 3 for the logged-in user,
     * mirroring remainThreeDaysList, which sets the same value on the list request.
     */
    @Override
    public int remainThreeDays(Long bizId, Long userId) {
        BizSimpleDto biz = scrmBizService.getById(bizId);
        if (biz == null || biz.getIsOpenCrm() == null || biz.getIsOpenCrm() == 0){
            log.warn("remainThreeDays: 未开通crm, bizId:{}", bizId);
            return 0;
        }
        LeadsListReqParam leadsListReqParam = LeadsListReqParam.builder().remainDay(3).bizId(bizId).bindingUserId(LoginUtils.getCurrentUserId()).build();
        return leadsBindingInfoMapper.countBindingLeadsList(leadsListReqParam);
    }

    /**
     * Mutates the caller's param before delegating, so remainDay 3 stays on that object after the
     * call.
     */
    @Override
    public List<TempLeadsListDto> remainThreeDaysList(TempListReqDto param, PageDto pageDto) {
        param.setRemainDay(3);
        return leadsList(param, pageDto);
    }

    /**
     * Forces customerType to the temp library, replacing whatever the caller sent. getPrivateList
     * below does the same with the private library.
     */
    @Override
    public List<TempLeadsListDto> getTempList(TempListReqDto param, PageDto pageDto) {
        // 设置临时库
        param.setCustomerType(LeadsType.TEMP_LIB.getValue());
        return leadsList(param, pageDto);
    }

    @Override
    public List<TempLeadsListDto> getPrivateList(TempListReqDto param, PageDto pageDto) {
        // 设置私海
        param.setCustomerType(LeadsType.PRIVATE_LIB.getValue());
        return leadsList(param, pageDto);
    }

    /**
     * Contract-library list with the same filter building as leadsList, except that the total
     * count is only queried when pageDto is supplied. With isSelectAll set to 1, buildParam uses
     * the select-all page size and this method returns bare rows carrying only num, one per loaded
     * LeadsLib. Otherwise buildOrder adds order, call and follow data to each row.
     */
    @Override
    public List<ContractLeadsListDto> getContractList(TempListReqDto param, PageDto pageDto) {
        // 设置合同库
        LeadsListReqParam leadsListReqParam = buildParam(LoginUtils.getCurrentUserBizId(),
                LeadsType.CONTRACT_LIB.getValue(), param, pageDto);
        if (Objects.isNull(leadsListReqParam)) {
            return Lists.newArrayList();
        }
        if (StringUtils.isBlank(leadsListReqParam.getOrderStr())) {
            leadsListReqParam.setOrderStr(" a.binding_time desc");
        }
        List<LeadsBindingInfo> bindList = leadsBindingInfoMapper.queryBindingLeadsList(leadsListReqParam);
        if (pageDto != null) {
            Integer count = leadsBindingInfoMapper.countBindingLeadsList(leadsListReqParam);
            pageDto.setCount(count);
            pageDto.setCurPageCount(bindList.size());
        }

        if (CollectionUtils.isEmpty(bindList)) {
            return Lists.newArrayList();
        }
        List<Long> leadsIds = Lists.newArrayList();
        bindList.forEach(bind -> leadsIds.add(bind.getLeadsId()));
        Map<Long, LeadsLib> leadsLibMap = queryLeadsLibList(leadsIds).stream().collect(Collectors.toMap(LeadsLib::getId, Function.identity()));
        // INTEGER_ONE.equals treats a null isSelectAll as not selected, so the full row building
        // runs.
        if (INTEGER_ONE.equals(param.getIsSelectAll())) {
            List<ContractLeadsListDto> resps = Lists.newArrayList();
            // Iterates the map built by Collectors.toMap, so in select-all mode the rows follow
            // the map's hash order rather than binding order.
            for (Map.Entry<Long, LeadsLib> entry : leadsLibMap.entrySet()) {
                LeadsLib leadsLib = entry.getValue();
                ContractLeadsListDto contractLeadsListDto = new ContractLeadsListDto();
                resps.add(contractLeadsListDto);
                contractLeadsListDto.setNum(leadsLib.getNum());
            }
            return resps;
        }
        return buildOrder(bindList, leadsLibMap, leadsIds);
    }

    /**
     * The three phone batch methods differ only in the library type they pass to getBatchId. Each
     * logs the request and the operator first.
     */
    @Override
    public BatchPhoneDto getTempPhoneBatchId(TempListReqDto param) {
        log.info("get temp phone batchId, params={}, operatorId={}", param, LoginUtils.getCurrentUserId());
        return getBatchId(param, LeadsType.TEMP_LIB.getValue());
    }

    @Override
    public BatchPhoneDto getPrivatePhoneBatchId(TempListReqDto param) {
        log.info("get private phone batchId, params={}, operatorId={}", param, LoginUtils.getCurrentUserId());
        return getBatchId(param, LeadsType.PRIVATE_LIB.getValue());
    }

    @Override
    public BatchPhoneDto getContactPhoneBatchId(TempListReqDto param) {
        log.info("get contract phone batchId, params={}, operatorId={}", param, LoginUtils.getCurrentUserId());
        return getBatchId(param, LeadsType.CONTRACT_LIB.getValue());
    }

    /**
     * Resolves the chosen leads to LeadsLib rows and hands their mobile and name pairs to
     * cachePhoneService, returning its batch result. Select-all mode re-runs the list filters.
     * Otherwise bindingIds is read as a list of binding numbers within the current business. In
     * both branches, an empty id list ends in an exception before the cache is touched.
     */
    private BatchPhoneDto getBatchId(TempListReqDto param, Integer customerType) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        List<Long> leadsIds;
        if (param.getIsSelectAll() != null && param.getIsSelectAll() == 1) {
            // A fresh PageDto makes buildParam take its paged branch. A null query means
            // belongsUserId or an order filter matched nothing, and this is reported as a
            // PARAM_ERROR BusinessException rather than an empty batch.
            LeadsListReqParam query = buildParam(bizId, customerType, param, new PageDto());
            if (Objects.isNull(query)) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "根据条件未查询到客户");
            }
            // hasPage is set to 1 before the mapper is asked for only the leads ids of the
            // matching bindings.
            query.setHasPage(INTEGER_ONE);
            leadsIds = leadsBindingInfoMapper.queryBindingLeadsIds(query);
            // Preconditions.checkArgument throws IllegalArgumentException with the given message
            // when no leads match.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsIds), "未查询到符合条件的客户");
        } else {
            List<String> bindingNums = param.getBindingIds();
            log.info("bindingNums={}", bindingNums);
            // Binding numbers are matched on the num column scoped by biz_id, so numbers belonging
            // to another business match nothing here.
            List<LeadsBindingInfo> bindingList = leadsBindingInfoMapper.selectList(Wrappers.<LeadsBindingInfo>query()
                    .eq("biz_id", bizId)
                    .in("num", bindingNums));
            // Each matching binding contributes one leads id in the mapper's order. Binding
            // numbers with no row contribute nothing, which can leave the list empty.
            leadsIds = bindingList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsIds), "绑定客户不存在");
        }
        List<LeadsLib> leadsLibs = leadsLibMapper.getByIds(bizId, leadsIds);
        // Only the primary mobile and the name go into each CustomerDto. mobile1 to mobile4 are
        // not part of the batch.
        List<CustomerDto> list = leadsLibs.stream().map(it -> {
            CustomerDto dto = new CustomerDto();
            dto.setPhone(it.getMobile());
            dto.setName(it.getName());
            return dto;
        }).collect(Collectors.toList());

        return cachePhoneService.batchIdByCustomer(list);
    }


    /**
     * Every stage from getAllStage appears once in the result, in that list's order. Its count
     * comes from countByCustomerStage, or is 0 when the stage has no entry. A business without CRM
     * gets an empty list. Example: stages 11 and 12 with count map {11=4} give counts 4 and 0.
     */
    @Override
    public List<StageStatisticsDto> stageStatics(Long bizId, Long userId) {
        BizSimpleDto biz = scrmBizService.getById(bizId);
        if (biz == null || biz.getIsOpenCrm() == null || biz.getIsOpenCrm() == 0){
            log.warn("stageStatics: 未开通crm, bizId:{}", bizId);
            return Lists.newArrayList();
        }
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(userId != null);
        Map<Long, Integer> countMap = leadsBindingInfoMapper.countByCustomerStage(bizId, userId);
        List<StageDto> stageDtoList = scrmStageService.getAllStage(bizId);
        List<StageStatisticsDto> result = Lists.newArrayList();
        for (StageDto stageDto: stageDtoList) {
            result.add(StageStatisticsDto.builder().stageDto(stageDto).count(countMap.getOrDefault(stageDto.getId(), 0)).build());
        }
        return result;
    }


    /**
     * Lists release records for the logged-in user within the request's filters. The transfer log
     * mapper returns one page of leads ids. The count, the LeadsLib rows and the users bound to
     * each lead are then fetched for those ids, and buildReleaseLeadsList keeps the page's id
     * order. pageDto is written unconditionally after the empty check, so it must be non-null
     * whenever rows exist.
     */
    @Override
    public List<ReleaseLeadsListDto> releaseRecords(ReleaseLeadsReqDto reqDto, PageDto pageDto) {
        ReleaseLeadsReqParam param = buid(reqDto);
        List<Long> leadsIds = leadsTransferLogMapper.queryReleaseLeadsList(param);
        if (CollectionUtils.isEmpty(leadsIds)) {
            return Lists.newArrayList();
        }
        // curPageCount is the number of ids on this page. count comes from a separate count query
        // on the same param.
        pageDto.setCurPageCount(leadsIds.size());
        pageDto.setCount(leadsTransferLogMapper.queryReleaseLeadsCount(param));
        Map<Long, LeadsLib> leadsLibMap = queryLeadsLibList(leadsIds).stream().collect(Collectors.toMap(LeadsLib::getId, Function.identity()));
        // bindMap supplies the users currently bound to each lead, and their names fill bindUsers.
        return buildReleaseLeadsList(bindMap(LoginUtils.getCurrentUserBizId(), leadsIds), leadsLibMap, leadsIds);
    }

    /**
     * Collects stage, channel, user and area ids from every lead first, so each name lookup is a
     * single batch call. It then loads the binding, dept, abandon and public lib rows for all ids,
     * each grouped by leads id. Stage ids come from the LeadsLib rows here, whereas the temp list
     * takes them from bindings. newReleasaLeadsListDto builds one DTO per id in leadsIds order.
     */
    private List<ReleaseLeadsListDto> buildReleaseLeadsList(Map<Long, List<Long>> bindMap, Map<Long, LeadsLib> leadsLibMap, List<Long> leadsIds) {
        Set<Long> stageIdSet = Sets.newHashSet();
        Set<Long> channelIdSet = Sets.newHashSet();
        Set<Long> userSet = Sets.newHashSet();
        Set<String> areaIdSet = Sets.newHashSet();
        Set<String> mobiles = Sets.newHashSet();
        // Bound user ids join the creator, market user and updater ids, so one getNameByIds call
        // covers both importUserName and bindUsers.
        leadsLibMap.values().forEach(leadsLib -> {
            stageIdSet.add(leadsLib.getStageId());
            channelIdSet.add(leadsLib.getChannelId());
            userSet.add(leadsLib.getCreateBy());
            userSet.add(leadsLib.getMarketUserId());
            userSet.add(leadsLib.getUpdateBy());
            List<Long> bindList = bindMap.get(leadsLib.getId());
            if (CollectionUtils.isNotEmpty(bindList)) {
                userSet.addAll(bindList);
            }
            areaIdSet.add(leadsLib.getAreaId());
            mobiles.add(leadsLib.getMobile());
            if (StringUtils.isNoneBlank(leadsLib.getMobile1())) {
                mobiles.add(leadsLib.getMobile1());
            }
            if (StringUtils.isNoneBlank(leadsLib.getMobile2())) {
                mobiles.add(leadsLib.getMobile2());
            }
            if (StringUtils.isNoneBlank(leadsLib.getMobile3())) {
                mobiles.add(leadsLib.getMobile3());
            }
            if (StringUtils.isNoneBlank(leadsLib.getMobile4())) {
                mobiles.add(leadsLib.getMobile4());
            }
        });
        // Tags, names, channels, stages and areas are each fetched once for the page. Area names
        // come from areaService.getNames here, while the temp and contract lists use getFullNames.
        Map<Long, List<StrIdAndNameDto>> tagsMap = leadsTagService.queryTagMap(leadsIds);
        Map<Long, String> userNameMap = scrmUserService.getNameByIds(userSet);
        Map<Long, String> channelMap = scrmChannelService.getNameByIds(LoginUtils.getCurrentUserBizId(), channelIdSet);
        Map<Long, StageDto> stageMap = scrmStageService.getByIds(LoginUtils.getCurrentUserBizId(), stageIdSet).stream().collect(Collectors.toMap(StageDto::getId, Function.identity()));
        Map<String, String> areaMap = areaService.getNames (areaIdSet);
        Map<Long, ProductLineDto> productLineDtoMap = productLineService.getProductMap();
        // Read once per page. When it is true, every row's five mobile fields are masked at the
        // end of newReleasaLeadsListDto.
        boolean encry = sysConfigService.listMobileEncry(LoginUtils.getCurrentUserBizId());

        List<ReleaseLeadsListDto> result = Lists.newArrayList();


        Long bizId = LoginUtils.getCurrentUserBizId();


        // Each of the four lookups below is grouped by leads id. newReleasaLeadsListDto picks the
        // display id from the first of these groups that holds the lead, in a fixed priority.
        List<LeadsBindingInfo> bindingInfoList = leadsBindingInfoMapper.selectByLeadsIds(bizId, leadsIds);
        Map<Long, List<LeadsBindingInfo>> leadsBindingInfoMap = bindingInfoList.stream().collect(Collectors.groupingBy(LeadsBindingInfo::getLeadsId));

        List<DeptLib> deptLibList = deptLibMapper.selectByLeadsIds(bizId, leadsIds);
        Map<Long, List<DeptLib>> deptLibMap = deptLibList.stream().collect(Collectors.groupingBy(DeptLib::getLeadsId));

        List<AbandonLib> abandonLibList = abandonLibMapper.selectByLeadsIds(bizId, leadsIds);
        Map<Long, List<AbandonLib>> abandonLibMap = abandonLibList.stream().collect(Collectors.groupingBy(AbandonLib::getLeadsId));

        List<PublicLib> publicLibList = publicLibMapper.selectByLeadsIds(bizId, leadsIds);
        Map<Long, List<PublicLib>> publicLibMap = publicLibList.stream().collect(Collectors.groupingBy(PublicLib::getLeadsId));



        // getOrDefault gives leads with no current binding an empty bindUsers list instead of a
        // missing key.
        leadsIds.forEach(leadsId -> result.add(newReleasaLeadsListDto(bindMap.getOrDefault(leadsId, Lists.newArrayList()),
                leadsLibMap.get(leadsId), userNameMap, stageMap, channelMap, tagsMap, areaMap, productLineDtoMap, encry,
                leadsBindingInfoMap, deptLibMap, abandonLibMap, publicLibMap)));
        return result;
    }

    /**
     * Builds the named fields first. BeanUtils.copyProperties then writes every same-named
     * LeadsLib property over the DTO, which is why sourceType, productLineNum and customerNum are
     * set again after the copy. The DTO id becomes a record number taken from the public, dept,
     * abandon and binding libs in that order. Mobiles are masked last.
     */
    private ReleaseLeadsListDto newReleasaLeadsListDto(List<Long> bindUserIds, LeadsLib leadsLib, Map<Long, String> userNameMap,
                                                       Map<Long, StageDto> stageMap, Map<Long, String> channelMap, Map<Long, List<StrIdAndNameDto>> tagsMap,
                                                       Map<String, String> areaMap, Map<Long, ProductLineDto> productLineDtoMap, boolean encry,
                                                       Map<Long, List<LeadsBindingInfo>> leadsBindingInfoMap, Map<Long, List<DeptLib>> deptLibMap,
                                                       Map<Long, List<AbandonLib>> abandonLibMap, Map<Long, List<PublicLib>> publicLibMap) {
        // Flowing-type stages show their stageValue and other stages show their stageName. A stage
        // id missing from stageMap leaves stage null.
        StageDto stageDto = stageMap.get(leadsLib.getStageId());
        String stage = null;
        if (stageDto != null) {
            if (StageType.FLOWING.getValue() == stageDto.getType()) {
                stage = stageDto.getStageValue();
            } else {
                stage = stageDto.getStageName();
            }
        }
        ProductLineDto productLineDto = productLineDtoMap.get(leadsLib.getProductLineId());
        List<StrIdAndNameDto> tags = tagsMap.get(leadsLib.getId());
        ReleaseLeadsListDto dto = ReleaseLeadsListDto.builder()
                // 最近刷新时间
                .lastRefreshTime(Optional.ofNullable(leadsLib.getLatestRefreshTime()).map(a -> a.getTime()).orElse(null))
                // 地区
                .area(areaMap.get(leadsLib.getAreaId()))
                // 渠道
                .channelName(channelMap.get(leadsLib.getChannelId()))
                // 导入人
                .importUserName(userNameMap.get(leadsLib.getCreateBy()))
                // 绑定人
                .bindUsers(Lists.newArrayList())
                // 产品线编号
                .productLineNum(productLineDto != null ? productLineDto.getNum() : null)
                // 产品线名称
                .productLineName(productLineDto != null ? productLineDto.getName() : null)
                // 推进信息
                .stage(stage)
                // 标签
                .tags(CollectionUtils.isNotEmpty(tags) ? tags.stream().map(StrIdAndNameDto::getName).collect(Collectors.toList()) : null)
                .build();
        // Names come from userNameMap.get, so a bound user with no entry adds a null to bindUsers.
        for (Long userId : bindUserIds) {
            dto.getBindUsers().add(userNameMap.get(userId));
        }
        log.info("from leadsLib:{}", leadsLib);
        BeanUtils.copyProperties(leadsLib, dto);
        // SourceType.getType can return null for an unmapped code, and the source type text then
        // becomes an empty string.
        SourceType sourceType = SourceType.getType(leadsLib.getSourceType());
        dto.setSourceType(sourceType != null ? sourceType.getDesc() : "");
        log.info("from dto:{}", dto);
        // 产品线编号
        dto.setProductLineNum(productLineDto != null ? productLineDto.getNum() : null);
        // customerNum is set explicitly after the copy, so the DTO carries the LeadsLib value.
        dto.setCustomerNum(leadsLib.getCustomerNum());

        // Example: a lead present in both deptLibMap and leadsBindingInfoMap takes the first
        // DeptLib num, because the dept check comes before the binding check. A lead found in none
        // of the four maps gets the empty string.
        String num;
        if (publicLibMap.containsKey(leadsLib.getId())){
            List<PublicLib> publicLibList = publicLibMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
            num = publicLibList.size() > 0? publicLibList.get(0).getNum(): "";
        } else if (deptLibMap.containsKey(leadsLib.getId())){
            List<DeptLib> deptLibList = deptLibMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
            num = deptLibList.size() > 0? deptLibList.get(0).getNum(): "";
        } else if (abandonLibMap.containsKey(leadsLib.getId())){
            List<AbandonLib> abandonLibList = abandonLibMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
            num = abandonLibList.size() > 0? abandonLibList.get(0).getNum(): "";
        } else if (leadsBindingInfoMap.containsKey(leadsLib.getId())){
            List<LeadsBindingInfo> leadsBindingInfoList = leadsBindingInfoMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
            num = leadsBindingInfoList.size() > 0? leadsBindingInfoList.get(0).getNum(): "";
        }else {
            num = "";
        }

        // The chosen record number replaces whatever id the bean copy left on the DTO.
        dto.setId(num);

        // Masking runs after the copy has filled all five mobile fields from the LeadsLib row.
        if (encry) {
            dto.setMobile(encryptMobile(dto.getMobile()));
            dto.setMobile1(encryptMobile(dto.getMobile1()));
            dto.setMobile2(encryptMobile(dto.getMobile2()));
            dto.setMobile3(encryptMobile(dto.getMobile3()));
            dto.setMobile4(encryptMobile(dto.getMobile4()));
        }
        return dto;
    }


    /**
     * Groups the business's binding rows for the given leads into leadsId mapped to the list of
     * bindingUserId values. Leads with no binding have no key, so callers read the map with
     * getOrDefault.
     */
    private Map<Long, List<Long>> bindMap(Long bizId, List<Long> leadsIds) {
        List<LeadsBindingInfo> bindingInfoList = leadsBindingInfoMapper.selectList(new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId).in("leads_id", leadsIds));
        return bindingInfoList.stream().collect(
                Collectors.groupingBy(
                        LeadsBindingInfo::getLeadsId,
                        Collectors.mapping(LeadsBindingInfo::getBindingUserId, Collectors.toList())
                ));
    }

    /**
     * Builds the release-record query for the logged-in user, with page 1 and size 20 when the
     * request has no PageDto. BeanUtils.copyProperties then copies every property the request
     * shares by name and compatible type, and those values override the builder's. productLineId
     * and channelIds are resolved after the copy from the product line number and channel numbers,
     * so the copy cannot undo them.
     */
    ReleaseLeadsReqParam buid(ReleaseLeadsReqDto param) {
        ReleaseLeadsReqParam releaseLeadsReqParam = ReleaseLeadsReqParam.builder()
                .bizId(LoginUtils.getCurrentUserBizId())
                .pageNum(param.getPageDto() != null ? param.getPageDto().getPageNum(): 1)
                .pageSize(param.getPageDto() != null ? param.getPageDto().getPageSize() : 20)
                .bindingUserId(LoginUtils.getCurrentUserId())
                .releaseTimeBegin(param.getReleaseTimeBegin())
                .releaseTimeEnd(param.getReleaseTimeEnd())
                .build();
        BeanUtils.copyProperties(param, releaseLeadsReqParam);
        if (param.getProductLineNum() != null) {
            // 设置产品线ID
            releaseLeadsReqParam.setProductLineId(productLineService.getProductLineId(param.getProductLineNum()));
        }
        if (CollectionUtils.isNotEmpty(param.getChannelNums())) {
            // 设置渠道ID
            Map<String, Long> numIdMap = scrmChannelService.getIdByNums(LoginUtils.getCurrentUserBizId(), param.getChannelNums());
            // The filter takes the values of the returned map, so it holds ids only for the
            // channel numbers that map resolved.
            releaseLeadsReqParam.setChannelIds(Lists.newArrayList(numIdMap.values()));
        }
        return releaseLeadsReqParam;
    }

    /**
     * Applies the same CRM gate as the other counters, then runs the count query on the param
     * built by buid. The result therefore agrees with the total that releaseRecords writes to
     * pageDto for the same request.
     */
    @Override
    public int releaseRecordsCount(ReleaseLeadsReqDto reqDto) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        BizSimpleDto biz = scrmBizService.getById(bizId);
        if (biz == null || biz.getIsOpenCrm() == null || biz.getIsOpenCrm() == 0){
            log.warn("releaseRecordsCount: 未开通crm, bizId:{}", bizId);
            return 0;
        }
        ReleaseLeadsReqParam param = buid(reqDto);
        return leadsTransferLogMapper.queryReleaseLeadsCount(param);
    }

    /**
     * Per-stage counts for the current list filters. buildParam gets a null pageDto, so hasPage is
     * 0. stageId is cleared afterwards so that a selected stage does not hide the other stages'
     * counts. Each stage from getAllStage gets its count or 0, and a null param from buildParam
     * yields an empty list.
     */
    @Override
    public List<StageStatisticsDto> stageCount(TempListReqDto param) {
        log.info("stageCount param:{}", param);
        LeadsListReqParam leadsListReqParam = buildParam(LoginUtils.getCurrentUserBizId(), param.getCustomerType(), param, null);
        if (Objects.isNull(leadsListReqParam)) {
            return Lists.newArrayList();
        }
        leadsListReqParam.setStageId(null);
        log.info("stageCount leadsListReqParam:{}", leadsListReqParam);
        Map<Long, Integer> countMap = leadsBindingInfoMapper.stageCount(leadsListReqParam);
        log.info("stageCount countMap:{}", countMap);
        List<StageDto> stageDtoList = scrmStageService.getAllStage(LoginUtils.getCurrentUserBizId());
        log.info("stageCount stageDtoList:{}", stageDtoList);
        List<StageStatisticsDto> result = Lists.newArrayList();
        for (StageDto stageDto: stageDtoList) {
            result.add(StageStatisticsDto.builder().stageDto(stageDto).count(countMap.getOrDefault(stageDto.getId(), 0)).build());
        }
        return result;
    }

    /**
     * Assembles the temp and private list rows in batch. A first pass gathers ids and phone
     * numbers from the LeadsLib rows and stage, user and dept ids from the bindings. Each lookup
     * then runs once for the whole page: recent calls, tags, names, order totals, call statistics,
     * channels, stages, areas, wework contacts, product lines, follow records and messages,
     * customer-center follows and wework users. newTempLeadsListDto combines them per binding, in
     * bindList order.
     */
    private List<TempLeadsListDto> buildTempLeadsList(List<LeadsBindingInfo> bindList, Map<Long, LeadsLib> leadsLibMap, List<Long> leadsIds) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        Set<Long> stageIdSet = Sets.newHashSet();
        Set<Long> channelIdSet = Sets.newHashSet();
        Set<Long> userSet = Sets.newHashSet();
        Set<String> areaIdSet = Sets.newHashSet();
        Set<String> mobiles = Sets.newHashSet();
        Set<String> customerNums = Sets.newHashSet();
        Set<Long> bindingUserIds = Sets.newHashSet();
        Set<Long> bindingDeptIds = Sets.newHashSet();
        Set<Long> customerIds = Sets.newHashSet();
        leadsLibMap.values().forEach(
                leadsLib -> {
                    channelIdSet.add(leadsLib.getChannelId());
                    userSet.add(leadsLib.getCreateBy());
                    userSet.add(leadsLib.getMarketUserId());
                    userSet.add(leadsLib.getUpdateBy());
                    areaIdSet.add(leadsLib.getAreaId());
                    // mobile is added even when blank, while mobile1 to mobile4 are added only
                    // when non-blank. The phone set therefore always carries each lead's primary
                    // number.
                    mobiles.add(leadsLib.getMobile());
                    // customerIds feeds queryCustomerOrderAmount. customerNums collects only
                    // non-blank numbers and feeds the customer-center follow query.
                    customerIds.add(leadsLib.getCustomerId());
                    if (StringUtils.isNotBlank(leadsLib.getCustomerNum())) {
                        customerNums.add(leadsLib.getCustomerNum());
                    }
                    if (StringUtils.isNoneBlank(leadsLib.getMobile1())) {
                        mobiles.add(leadsLib.getMobile1());
                    }
                    if (StringUtils.isNoneBlank(leadsLib.getMobile2())) {
                        mobiles.add(leadsLib.getMobile2());
                    }
                    if (StringUtils.isNoneBlank(leadsLib.getMobile3())) {
                        mobiles.add(leadsLib.getMobile3());
                    }
                    if (StringUtils.isNoneBlank(leadsLib.getMobile4())) {
                        mobiles.add(leadsLib.getMobile4());
                    }
                }
        );
        bindList.forEach(
                binding -> {
                    // The row's stage comes from the binding rather than the LeadsLib row, so
                    // stage ids are collected from bindList.
                    stageIdSet.add(binding.getStageId());
                    bindingUserIds.add(binding.getBindingUserId());
                    bindingDeptIds.add(binding.getBindingDeptId());

                }
        );
        // Fetches calls made by the logged-in user to these phones from getPointHourDate(-24) to
        // now. newTempLeadsListDto marks a row as called when any of its numbers appears here with
        // isCalled true.
        AppCalledReqDto reqDto = new AppCalledReqDto();
        reqDto.setUserId(LoginUtils.getCurrentUserId());
        reqDto.setPhones(Lists.newArrayList(mobiles));
        reqDto.setStartTime(getPointHourDate(-24));
        reqDto.setEndTime(new Date());

        List<AppCalledRespDto> calledList = scrmCallService.called(reqDto);
        Map<Long, List<StrIdAndNameDto>> tagsMap = leadsTagService.queryTagMap(leadsIds);
        Map<Long, String> userNameMap = scrmUserService.getNameByIds(userSet);
        Map<Long, String> bindingUserNameMap = scrmUserService.getNameByIds(bindingUserIds);
        Map<Long, String> bindingDeptNameMap = nodeService.getNameByIds(bizId, bindingDeptIds);
        // Order totals cover only the logged-in user's orders and are keyed by customer id.
        Map<Long, CustomerOrderAmount> customerId2OrderAmount = queryCustomerOrderAmount(bizId, LoginUtils.getCurrentUserId(), customerIds);

        // Fetches business-wide call and success counts per phone with userType 0, and
        // callStatistic sums them over a lead's five numbers. Collectors.toMap on phone requires
        // callCount to return at most one entry per phone.
        AppCalledReqDto callRequest = new AppCalledReqDto();
        callRequest.setBizId(bizId);
        callRequest.setPhones(Lists.newArrayList(mobiles));
        callRequest.setUserType(0);

        // 根据手机号统计拨打电话次数和成功次数
        List<AppCalledRespDto> calledRespDtos = scrmCallService.callCount(callRequest);
        Map<String, AppCalledRespDto> phoneCallStatistic = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(calledRespDtos)) {
            phoneCallStatistic = calledRespDtos.stream().collect(Collectors.toMap(a -> a.getPhone(), a -> a));
        }
        Map<Long, String> channelMap = scrmChannelService.getNameByIds(LoginUtils.getCurrentUserBizId(), channelIdSet);
        Map<Long, StageDto> stageMap = scrmStageService.getByIds(LoginUtils.getCurrentUserBizId(), stageIdSet).stream().collect(Collectors.toMap(StageDto::getId, Function.identity()));
        Map<String, String> areaMap = areaService.getFullNames(areaIdSet);
        // Fetches wework contacts for all page phones under the current corp, grouped by mobile so
        // each row can pick them by number.
        Map<String, List<WeworkContactResp>> contactMap = scrmContactService.search(LoginUtils.getCurrentUserCorpId(), mobiles).stream().collect(Collectors.groupingBy(WeworkContactResp::getMobile));
        Map<Long, ProductLineDto> productLineDtoMap = productLineService.getProductMap();
        // When multifollow sharing is off for the business, the follow query is told to exclude
        // other users' records.
        boolean exculudeOthers = !followService.multifollowShare(LoginUtils.getCurrentUserBizId());
        // 获取跟进记录
        Map<Long, List<LeadsFollowRecord>> followMap = followService.followRecordMap(LoginUtils.getCurrentUserBizId(), LoginUtils.getCurrentUserId(), exculudeOthers, leadsIds);
        List<TempLeadsListDto> result = Lists.newArrayList();
        boolean encry = sysConfigService.listMobileEncry(LoginUtils.getCurrentUserBizId());
        // Fetches follow messages for all page phones, keyed by phone. A row only uses them when
        // the logged-in user is its binding user.
        Map<String, List<FollowRecordMsg>> recordMap = followRecordMsgService.searchFollowRecordMap(Lists.newArrayList(mobiles), null, LoginUtils.getCurrentUserBizId());

        Map<String, List<FollowResp>> customerCenterFollowMap = getFollowRecordFromCustomerCenter(LoginUtils.getCurrentUserBizId(), customerNums);

        // A separate variable is needed because phoneCallStatistic is reassigned above and so
        // cannot be captured by the lambda below.
        Map<String, AppCalledRespDto> finalPhoneCallStatistic = phoneCallStatistic;
        // 线索Id与企微坐席的映射
        Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap = leadsCommonService.getWeworkUserByLeadsIds(bizId, leadsIds);
        bindList.forEach(
                bind -> result.add(newTempLeadsListDto(bind, leadsLibMap.get(bind.getLeadsId()),
                        userNameMap, stageMap, channelMap, tagsMap, areaMap, productLineDtoMap, contactMap, encry,
                        followMap, calledList, recordMap, customerCenterFollowMap, bindingUserNameMap,
                        bindingDeptNameMap, customerId2OrderAmount, finalPhoneCallStatistic, leadsId2WeworkUserMap))
        );
        return result;
    }

    /**
     * Contract-library counterpart of buildTempLeadsList with the same batch lookups. It also
     * fetches the logged-in user's orders for the page's customer numbers and groups them by
     * customer id. customerNumAndIdMap records which customer id each non-blank customer number
     * came from, so order rows can be mapped back.
     */
    private List<ContractLeadsListDto> buildOrder(List<LeadsBindingInfo> bindList, Map<Long, LeadsLib> leadsLibMap, List<Long> leadsIds) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        Set<Long> stageIdSet = Sets.newHashSet();
        Set<Long> channelIdSet = Sets.newHashSet();
        Set<Long> userSet = Sets.newHashSet();
        Set<String> areaIdSet = Sets.newHashSet();
        Set<String> mobiles = Sets.newHashSet();
        Set<Long> customerIds = Sets.newHashSet();
        Set<String> customerNums = Sets.newHashSet();

        Set<Long> bindingUserIds = Sets.newHashSet();
        Set<Long> bindingDeptIds = Sets.newHashSet();

        Map<String, Long> customerNumAndIdMap = Maps.newHashMap();

        leadsLibMap.values().forEach(
            leadsLib -> {
                channelIdSet.add(leadsLib.getChannelId());
                userSet.add(leadsLib.getCreateBy());
                userSet.add(leadsLib.getMarketUserId());
                userSet.add(leadsLib.getUpdateBy());
                areaIdSet.add(leadsLib.getAreaId());
                mobiles.add(leadsLib.getMobile());
                customerIds.add(leadsLib.getCustomerId());
                if (StringUtils.isNotBlank(leadsLib.getCustomerNum())) {
                    customerNums.add(leadsLib.getCustomerNum());
                    // If two leads share a customer number, the one iterated later keeps the id
                    // mapping for it.
                    customerNumAndIdMap.put(leadsLib.getCustomerNum(), leadsLib.getCustomerId());
                }
                if (StringUtils.isNoneBlank(leadsLib.getMobile1())) {
                    mobiles.add(leadsLib.getMobile1());
                }
                if (StringUtils.isNoneBlank(leadsLib.getMobile2())) {
                    mobiles.add(leadsLib.getMobile2());
                }
                if (StringUtils.isNoneBlank(leadsLib.getMobile3())) {
                    mobiles.add(leadsLib.getMobile3());
                }
                if (StringUtils.isNoneBlank(leadsLib.getMobile4())) {
                    mobiles.add(leadsLib.getMobile4());
                }
            }
        );
        bindList.forEach(
                binding -> {
                    stageIdSet.add(binding.getStageId());
                    bindingUserIds.add(binding.getBindingUserId());
                    bindingDeptIds.add(binding.getBindingDeptId());
                }
        );
        AppCalledReqDto reqDto = new AppCalledReqDto();
        reqDto.setUserId(LoginUtils.getCurrentUserId());
        reqDto.setPhones(Lists.newArrayList(mobiles));
        reqDto.setStartTime(getPointHourDate(-24));
        reqDto.setEndTime(new Date());
        // 查询当前用户近24小时的拨打情况
        List<AppCalledRespDto> calledList = scrmCallService.called(reqDto);
        Map<Long, List<StrIdAndNameDto>> tagsMap = leadsTagService.queryTagMap(leadsIds);
        Map<Long, String> userNameMap = scrmUserService.getNameByIds(userSet);
        Map<Long, String> channelMap = scrmChannelService.getNameByIds(LoginUtils.getCurrentUserBizId(), channelIdSet);
        Map<Long, StageDto> stageMap = scrmStageService.getByIds(LoginUtils.getCurrentUserBizId(), stageIdSet).stream().collect(Collectors.toMap(StageDto::getId, Function.identity()));
        Map<String, String> areaMap = areaService.getFullNames(areaIdSet);

        Map<Long, String> bindingUserNameMap = scrmUserService.getNameByIds(bindingUserIds);
        Map<Long, String> bindingDeptNameMap = nodeService.getNameByIds(bizId, bindingDeptIds);

        Map<Long, CustomerOrderAmount> customerId2OrderAmount = queryCustomerOrderAmount(bizId, LoginUtils.getCurrentUserId(), customerIds);

        AppCalledReqDto callRequest = new AppCalledReqDto();
        callRequest.setBizId(bizId);
        callRequest.setPhones(Lists.newArrayList(mobiles));
        callRequest.setUserType(0);

        // 根据手机号统计拨打电话次数和成功次数
        List<AppCalledRespDto> calledRespDtos = scrmCallService.callCount(callRequest);
        Map<String, AppCalledRespDto> phoneCallStatistic = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(calledRespDtos)) {
            phoneCallStatistic = calledRespDtos.stream().collect(Collectors.toMap(a -> a.getPhone(), a -> a));
        }
        Map<Long, ProductLineDto> productLineDtoMap = productLineService.getProductMap();
        Map<String, List<WeworkContactResp>> contactMap = scrmContactService.search(LoginUtils.getCurrentUserCorpId(), mobiles)
                .stream().collect(Collectors.groupingBy(WeworkContactResp::getMobile));

        // Orders are queried by the logged-in user and the collected customer numbers. Each order
        // is filed under the customer id its number maps to, or under a null key when the number
        // is absent from customerNumAndIdMap. Example: numbers C1 and C2 that both map to customer
        // 5 land in the same list under key 5.
        List<CustomerOrderInfoResp> orderList = ccCustomerOrderService.queryOrderListByUserAndCustomerNums(bizId, LoginUtils.getCurrentUserId(), customerNums);
        Map<Long, List<CustomerOrderInfoResp>> orderRecords = Maps.newHashMap();
        for (CustomerOrderInfoResp info: orderList) {
            String customerNum = info.getCustomerNum();
            Long customerId = customerNumAndIdMap.get(customerNum);
            List<CustomerOrderInfoResp> list = orderRecords.getOrDefault(customerId, Lists.newArrayList());
            list.add(info);
            orderRecords.put(customerId, list);
        }
        boolean exculudeOthers = !followService.multifollowShare(LoginUtils.getCurrentUserBizId());
        Map<Long, List<LeadsFollowRecord>> followMap = followService.followRecordMap(LoginUtils.getCurrentUserBizId(), LoginUtils.getCurrentUserId(), exculudeOthers, leadsIds);
        List<ContractLeadsListDto> result = Lists.newArrayList();
        boolean encry = sysConfigService.listMobileEncry(LoginUtils.getCurrentUserBizId());
        Map<String, List<FollowRecordMsg>> recordMap = followRecordMsgService.searchFollowRecordMap(Lists.newArrayList(mobiles), null, LoginUtils.getCurrentUserBizId());

        Map<String, List<FollowResp>> customerCenterFollowMap = getFollowRecordFromCustomerCenter(LoginUtils.getCurrentUserBizId(), customerNums);

        Map<String, AppCalledRespDto> finalPhoneCallStatistic = phoneCallStatistic;

        // 线索Id与企微坐席的映射
        Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap = leadsCommonService.getWeworkUserByLeadsIds(bizId, leadsIds);
        bindList.forEach(
                bind -> result.add(newContractLeadsListDto(bind, leadsLibMap.get(bind.getLeadsId()), userNameMap, stageMap,
                        channelMap, tagsMap, areaMap, productLineDtoMap, orderRecords, contactMap, encry, followMap,
                        calledList, recordMap, customerCenterFollowMap, bindingUserNameMap, bindingDeptNameMap,
                        customerId2OrderAmount, finalPhoneCallStatistic, leadsId2WeworkUserMap))
        );
        return result;
    }

    /**
     * Builds one temp or private row from its binding, its lead and the page-wide lookup maps. The
     * builder sets binding-level values first. BeanUtils.copyProperties then overlays same-named
     * LeadsLib properties, except isAssociateOfficial and isAssociateApplet. Call and message
     * matching use the raw mobiles, and only after that are the mobiles masked and the follow data
     * merged.
     */
    private TempLeadsListDto newTempLeadsListDto(LeadsBindingInfo bind, LeadsLib leadsLib, Map<Long, String> userNameMap,
                                                 Map<Long, StageDto> stageMap, Map<Long, String> channelMap, Map<Long, List<StrIdAndNameDto>> tagsMap,
                                                 Map<String, String> areaMap, Map<Long, ProductLineDto> productLineDtoMap, Map<String, List<WeworkContactResp>> contactMap,
                                                 boolean encry, Map<Long, List<LeadsFollowRecord>> followMap, List<AppCalledRespDto> calledList,
                                                 Map<String, List<FollowRecordMsg>> recordMap, Map<String, List<FollowResp>> customerCenterFollowMap,
                                                 Map<Long, String> bindingUserNameMap, Map<Long, String> bindingDeptNameMap,
                                                 Map<Long, CustomerOrderAmount> customerId2OrderAmount, Map<String, AppCalledRespDto> phoneCallStatistic,
                                                 Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
        StageDto stageDto = stageMap.get(bind.getStageId());
        String stage = null;
        if (stageDto != null) {
            if (StageType.FLOWING.getValue() == stageDto.getType()) {
                stage = stageDto.getStageValue();
            } else {
                stage = stageDto.getStageName();
            }
        }
        List<String> libTypes = Lists.newArrayList();
        // LeadsType.getType must resolve the binding's customerType, because its description is
        // read directly.
        libTypes.add(LeadsType.getType(bind.getCustomerType()).getDesc());
        // A negative day count counts as absent. When both counts are non-negative the smaller one
        // is used, so 5 and 2 give 2. When exactly one is negative the larger one is used, so 5
        // and -1 give 5. When both are negative, or either is null, the result is -1.
        Integer remainReleaseDays;
        if (bind.getRemainBindingDays() != null && bind.getFollowRateRemainDays() != null) {
            if (bind.getRemainBindingDays() > -1 && bind.getFollowRateRemainDays() > -1) {
                remainReleaseDays = Math.min(bind.getRemainBindingDays(), bind.getFollowRateRemainDays());
            }else if (bind.getRemainBindingDays() <= -1 && bind.getFollowRateRemainDays() <= -1) {
                remainReleaseDays = -1;
            }else {
                remainReleaseDays = Math.max(bind.getRemainBindingDays(), bind.getFollowRateRemainDays());
            }
        }else {
            remainReleaseDays = -1;
        }

        // A positive bindingUserId shows the user's name. Otherwise, for example with 0 or null,
        // the binding's dept name is shown. A name missing from its map becomes an empty string.
        String bindingName = "";
        if (Objects.nonNull(bind.getBindingUserId()) && bind.getBindingUserId() > 0L) {
            bindingName = bindingUserNameMap.getOrDefault(bind.getBindingUserId(), "");
        } else {
            bindingName = bindingDeptNameMap.getOrDefault(bind.getBindingDeptId(), "");
        }

        // Order totals are looked up by the lead's customer id in the map built by
        // queryCustomerOrderAmount. No entry means the order fields fall back to zero below.
        CustomerOrderAmount customerOrderAmount = customerId2OrderAmount.get(leadsLib.getCustomerId());

        // AtomicInteger serves as a mutable counter passed into callStatistic, which adds each
        // number's counts to it.
        AtomicInteger totalCallCount = new AtomicInteger(0);
        AtomicInteger totalCallSuccessCount = new AtomicInteger(0);
        if (Objects.nonNull(leadsLib)) {
            callStatistic(leadsLib.getMobile(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(leadsLib.getMobile1(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(leadsLib.getMobile2(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(leadsLib.getMobile3(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(leadsLib.getMobile4(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
        }

        ProductLineDto productLineDto = productLineDtoMap.get(leadsLib.getProductLineId());
        List<StrIdAndNameDto> tags = tagsMap.get(leadsLib.getId());
        // Negative followRateRemainDays and remainBindingDays become null. The order count and
        // amounts default to 0 when the customer has no order totals. sourceType maps the raw code
        // through SourceType and EnumSourceConstant.
        TempLeadsListDto dto = TempLeadsListDto.builder()
                // 编号
                .bindingNum(bind.getNum())
                // 绑定时间
                .bindTime(bind.getBindingTime())
                // 跟进比例剩余天数
                .followRateRemainDays(bind.getFollowRateRemainDays() != null && bind.getFollowRateRemainDays() >= 0 ? bind.getFollowRateRemainDays() : null)
                // 最近刷新时间
                .lastRefreshTime(Optional.ofNullable(leadsLib.getLatestRefreshTime()).map(a -> a.getTime()).orElse(null))
                // 剩余天数
                .remainBindingDays(bind.getRemainBindingDays() != null && bind.getRemainBindingDays() >= 0 ? bind.getRemainBindingDays() : null)
                // 地区
                .area(areaMap.get(leadsLib.getAreaId()))
                // 渠道
                .channelName(channelMap.get(leadsLib.getChannelId()))
                // 导入人
                .importUserName(userNameMap.get(leadsLib.getCreateBy()))
                // 跟进人
                .marketUserName(userNameMap.get(leadsLib.getMarketUserId()))
                // 产品线编号
                .productLineNum(productLineDto != null ? productLineDto.getNum() : null)
                // 产品线名称
                .productLineName(productLineDto != null ? productLineDto.getName() : null)
                // 推进信息
                .stage(stage)
                .sourceType(EnumSourceConstant.from(SourceType.getType(leadsLib.getSourceType())))
                // 标签
                .tags(CollectionUtils.isNotEmpty(tags) ? tags.stream().map(StrIdAndNameDto::getName).collect(Collectors.toList()) : null)
                //自定义字段
                .p1(leadsLib.getP1())
                .p2(leadsLib.getP2())
                .p3(leadsLib.getP3())
                .p4(leadsLib.getP4())
                .p5(leadsLib.getP5())
                .p6(leadsLib.getP6())
                .p7(leadsLib.getP7())
                .p8(leadsLib.getP8())
                .p9(leadsLib.getP9())
                .p10(leadsLib.getP10())
                .p11(leadsLib.getP11())
                .p12(leadsLib.getP12())
                .p13(leadsLib.getP13())
                .p14(leadsLib.getP14())
                .p15(leadsLib.getP15())
                .p16(leadsLib.getP16())
                .p17(leadsLib.getP17())
                .p18(leadsLib.getP18())
                .p19(leadsLib.getP19())
                .p20(leadsLib.getP20())
                .importTime(leadsLib.getCreateTime())
                .libTypeStrs(libTypes)
                .bindingName(bindingName)
                .remainReleaseDays(remainReleaseDays)
                .totalCallCount(totalCallCount.get())
                .totalCallSuccessCount(totalCallSuccessCount.get())
                .latestReleaseReason(leadsLib.getLatestReleaseReason())
                .isAssociateOfficial(bind.getIsAssociateOfficial())
                .isAssociateApplet(bind.getIsAssociateMini())
                .orderCount(customerOrderAmount != null ? customerOrderAmount.getOrderCount() : 0)
                .orderCollectAmount(customerOrderAmount != null ? customerOrderAmount.getPaidAmount() : 0L)
                .orderRefundAmount(customerOrderAmount != null ? customerOrderAmount.getRefundAmount() : 0L)
                .refreshCount(leadsLib.getRefreshCount())
                .build();

        // Any source code of 2 or more is shown as the API source, replacing the value set in the
        // builder.
        if (leadsLib.getSourceType() >= 2){
            dto.setSourceType(EnumSourceConstant.from(SourceType.API));
        }

        // Only the first mobile slot with wework contacts supplies them, checked in order from
        // mobile to mobile4. Matches in later slots are ignored.
        if (contactMap.containsKey(leadsLib.getMobile())) {
            List<WeworkContactResp> contacts = contactMap.getOrDefault(leadsLib.getMobile(), Lists.newArrayList());
            dto.setContacts(contacts);
        } else if (contactMap.containsKey(leadsLib.getMobile1())) {
            List<WeworkContactResp> contacts = contactMap.getOrDefault(leadsLib.getMobile1(), Lists.newArrayList());
            dto.setContacts(contacts);
        } else if (contactMap.containsKey(leadsLib.getMobile2())) {
            List<WeworkContactResp> contacts = contactMap.getOrDefault(leadsLib.getMobile2(), Lists.newArrayList());
            dto.setContacts(contacts);
        } else if (contactMap.containsKey(leadsLib.getMobile3())) {
            List<WeworkContactResp> contacts = contactMap.getOrDefault(leadsLib.getMobile3(), Lists.newArrayList());
            dto.setContacts(contacts);
        } else if (contactMap.containsKey(leadsLib.getMobile4())) {
            List<WeworkContactResp> contacts = contactMap.getOrDefault(leadsLib.getMobile4(), Lists.newArrayList());
            dto.setContacts(contacts);
        }
        // isAssociateOfficial and isAssociateApplet are excluded so the binding's values from the
        // builder survive. Every other same-named LeadsLib property overwrites the DTO.
        BeanUtils.copyProperties(leadsLib, dto, new String[]{"isAssociateOfficial", "isAssociateApplet",});

        // Called is decided on the copied, still unmasked mobiles. Any entry that matches one of
        // the five numbers and has isCalled true sets it.
        boolean called = false;
        if (CollectionUtils.isNotEmpty(calledList)) {
            String mobile = dto.getMobile();
            String mobile1 = dto.getMobile1();
            String mobile2 = dto.getMobile2();
            String mobile3 = dto.getMobile3();
            String mobile4 = dto.getMobile4();
            for (AppCalledRespDto calledRespDto : calledList) {
                if ((calledRespDto.getPhone().equals(mobile) ||
                        calledRespDto.getPhone().equals(mobile1) ||
                        calledRespDto.getPhone().equals(mobile2) ||
                        calledRespDto.getPhone().equals(mobile3) ||
                        calledRespDto.getPhone().equals(mobile4)) && calledRespDto.isCalled()) {
                    called = true;
                    break;
                }
            }
        }

        int recordCount = 0;

        // 当前用户为绑定人时才统计跟进消息
        List<FollowRecordMsg> msgList = Lists.newArrayList();
        // recordMap is keyed by raw phone numbers, so this collection must run before the masking
        // below.
        if (LoginUtils.getCurrentUserId().equals(bind.getBindingUserId())) {
            if (StringUtils.isNotBlank(dto.getMobile())) {
                msgList.addAll(recordMap.getOrDefault(dto.getMobile(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(dto.getMobile1())) {
                msgList.addAll(recordMap.getOrDefault(dto.getMobile1(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(dto.getMobile2())) {
                msgList.addAll(recordMap.getOrDefault(dto.getMobile2(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(dto.getMobile3())) {
                msgList.addAll(recordMap.getOrDefault(dto.getMobile3(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(dto.getMobile4())) {
                msgList.addAll(recordMap.getOrDefault(dto.getMobile4(), Lists.newArrayList()));
            }
        }

        dto.setCalled(called);
        dto.setCustomerNum(leadsLib.getCustomerNum());
        // 产品线编号
        dto.setProductLineNum(productLineDto != null ? productLineDto.getNum() : null);
        // Masking happens after every lookup keyed by phone number, so only the returned DTO
        // carries the masked values.
        if (encry) {
            dto.setMobile(encryptMobile(dto.getMobile()));
            dto.setMobile1(encryptMobile(dto.getMobile1()));
            dto.setMobile2(encryptMobile(dto.getMobile2()));
            dto.setMobile3(encryptMobile(dto.getMobile3()));
            dto.setMobile4(encryptMobile(dto.getMobile4()));
        }
        // The first follow record supplies latestFollowTime and trackInfo, so the order of the
        // list from followRecordMap decides which record is shown as latest. Every record is added
        // to trackList.
        List<LeadsFollowRecord> recordList = followMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
        dto.setTrackList(Lists.newArrayList());
        if (CollectionUtils.isNotEmpty(recordList)) {
            for (LeadsFollowRecord leadsFollowRecord : recordList) {
                if (dto.getLatestFollowTime() == null) {
                    dto.setLatestFollowTime(leadsFollowRecord.getCreateTime());
                    dto.setTrackInfo(leadsFollowRecord.getFollowContent());
                }
                dto.getTrackList().add(new FollowSimpleRespDto(leadsFollowRecord.getCreateTime(), leadsFollowRecord.getFollowContent()));
            }
        }

        // Customer-center follows can replace latestFollowTime with their greatest non-null
        // followTime, starting from the epoch. The replacement only happens when some follow time
        // is after that starting point.
        boolean latestFollowTimeChange = false;
        Date latestFollowTime = new Date(0);
        List<FollowResp> followRespList = customerCenterFollowMap.getOrDefault(leadsLib.getCustomerNum(), Lists.newArrayList());
        Set<String> activeFollowCountSet = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(followRespList)) {
            for (FollowResp followResp: followRespList) {
                // Follows are counted as distinct user-and-day pairs. User 7 following twice on
                // one day and user 8 following once gives 2, and trackCount adds that to the
                // message count.
                String uniqueKey = followResp.getUserId() + DateUtil.dateToDateString(followResp.getFollowTime(), "yyyy-MM-dd");
                activeFollowCountSet.add(uniqueKey);
                if (Objects.nonNull(followResp.getFollowTime()) && followResp.getFollowTime().after(latestFollowTime)) {
                    latestFollowTime = followResp.getFollowTime();
                    latestFollowTimeChange = true;
                }

            }
        }
        if (latestFollowTimeChange) {
            dto.setLatestFollowTime(latestFollowTime);
        }

        recordCount = msgList.size() + activeFollowCountSet.size();
        dto.setTrackCount(recordCount);
        // 是否关联企微
        dto.setIsAssociateWework(bind.getIsAssociateWework());

        // 关联的企微坐席
        dto.setWeworkUserList(leadsId2WeworkUserMap.get(leadsLib.getId()));
        return dto;
    }

    /**
     * Adds the callCount and successCount stored for one number to the running totals. Blank
     * numbers and numbers without statistics add nothing. Example: mobile with 3 calls and 1
     * success plus mobile1 with 2 and 2 give totals of 5 calls and 3 successes.
     */
    private void callStatistic(String mobile, Map<String, AppCalledRespDto> phoneCallStatistic,
                               AtomicInteger totalCallCount, AtomicInteger totalCallSuccessCount) {
        if (StringUtils.isNotBlank(mobile)) {
            AppCalledRespDto dto = phoneCallStatistic.get(mobile);
            if (Objects.nonNull(dto)) {
                totalCallCount.addAndGet(dto.getCallCount());
                totalCallSuccessCount.addAndGet(dto.getSuccessCount());
            }
        }
    }

    /**
     * Contract-row counterpart of newTempLeadsListDto, with the same stage, release-day,
     * binding-name, call, message and follow logic, plus per-order totals and a gender label.
     * bindTime dereferences bind.getBindingTime(), so contract bindings need a binding time.
     */
    private ContractLeadsListDto newContractLeadsListDto(LeadsBindingInfo bind, LeadsLib leadsLib, Map<Long, String> userNameMap,
                                                         Map<Long, StageDto> stageMap, Map<Long, String> channelMap, Map<Long, List<StrIdAndNameDto>> tagsMap,
                                                         Map<String, String> areaMap, Map<Long, ProductLineDto> productLineDtoMap, Map<Long,
            List<CustomerOrderInfoResp>> orderMap, Map<String, List<WeworkContactResp>> contactMap,
                                                         boolean encry, Map<Long, List<LeadsFollowRecord>> followMap, List<AppCalledRespDto> calledList,
                                                         Map<String, List<FollowRecordMsg>> recordMap,
                                                         Map<String, List<FollowResp>> customerCenterFollowMap,
                                                         Map<Long, String> bindingUserNameMap,
                                                         Map<Long, String> bindingDeptNameMap,
                                                         Map<Long, CustomerOrderAmount> customerId2OrderAmount,
                                                         Map<String, AppCalledRespDto> phoneCallStatistic,
                                                         Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
        StageDto stageDto = stageMap.get(bind.getStageId());
        String stage = null;
        if (stageDto != null) {
            if (StageType.FLOWING.getValue() == stageDto.getType()) {
                stage = stageDto.getStageValue();
            } else {
                stage = stageDto.getStageName();
            }
        }

        List<String> libTypes = Lists.newArrayList();
        libTypes.add(LeadsType.getType(bind.getCustomerType()).getDesc());
        Integer remainReleaseDays;
        if (bind.getRemainBindingDays() != null && bind.getFollowRateRemainDays() != null) {
            if (bind.getRemainBindingDays() > -1 && bind.getFollowRateRemainDays() > -1) {
                remainReleaseDays = Math.min(bind.getRemainBindingDays(), bind.getFollowRateRemainDays());
            }else if (bind.getRemainBindingDays() <= -1 && bind.getFollowRateRemainDays() <= -1) {
                remainReleaseDays = -1;
            }else {
                remainReleaseDays = Math.max(bind.getRemainBindingDays(), bind.getFollowRateRemainDays());
            }
        }else {
            remainReleaseDays = -1;
        }

        String bindingName = "";
        if (Objects.nonNull(bind.getBindingUserId()) && bind.getBindingUserId() > 0L) {
            bindingName = bindingUserNameMap.getOrDefault(bind.getBindingUserId(), "");
        } else {
            bindingName = bindingDeptNameMap.getOrDefault(bind.getBindingDeptId(), "");
        }

        CustomerOrderAmount customerOrderAmount = customerId2OrderAmount.get(leadsLib.getCustomerId());

        AtomicInteger totalCallCount = new AtomicInteger(0);
        AtomicInteger totalCallSuccessCount = new AtomicInteger(0);
        if (Objects.nonNull(leadsLib)) {
            callStatistic(leadsLib.getMobile(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(leadsLib.getMobile1(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(leadsLib.getMobile2(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(leadsLib.getMobile3(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(leadsLib.getMobile4(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
        }

        ProductLineDto productLineDto = productLineDtoMap.get(leadsLib.getProductLineId());
        List<StrIdAndNameDto> tags = tagsMap.get(leadsLib.getId());
        // orderNos starts as an empty list so that the order loop below can append to it.
        ContractLeadsListDto dto = ContractLeadsListDto.builder()
                .bindingNum(bind.getNum())
                // 绑定时间
                .bindTime(bind.getBindingTime().getTime())
                // 跟进比例剩余天数
                .followRateRemainDays(bind.getFollowRateRemainDays() != null && bind.getFollowRateRemainDays() >= 0 ? bind.getFollowRateRemainDays() : null)
                .lastRefreshTime(leadsLib.getLatestRefreshTime())
                .remainBindingDays(bind.getRemainBindingDays() != null && bind.getRemainBindingDays() >= 0 ? bind.getRemainBindingDays() : null)
                .area(areaMap.get(leadsLib.getAreaId()))
                // 渠道
                .channelName(channelMap.get(leadsLib.getChannelId()))
                // 导入人
                .createUser(userNameMap.get(leadsLib.getCreateBy()))
                // 跟进人
                .marketUserName(userNameMap.get(leadsLib.getMarketUserId()))
                // 产品线编号
                .productLineNum(productLineDto != null ? productLineDto.getNum() : null)
                // 产品线名称
                .productLineName(productLineDto != null ? productLineDto.getName() : null)
                // 推进信息
                .stage(stage)
                .orderNos(Lists.newArrayList())
                .sourceType(EnumSourceConstant.from(SourceType.getType(leadsLib.getSourceType())))
                // 标签
                .tags(CollectionUtils.isNotEmpty(tags) ? tags.stream().map(StrIdAndNameDto::getName).collect(Collectors.toList()): null)
                //自定义字段
                .p1(leadsLib.getP1())
                .p2(leadsLib.getP2())
                .p3(leadsLib.getP3())
                .p4(leadsLib.getP4())
                .p5(leadsLib.getP5())
                .p6(leadsLib.getP6())
                .p7(leadsLib.getP7())
                .p8(leadsLib.getP8())
                .p9(leadsLib.getP9())
                .p10(leadsLib.getP10())
                .p11(leadsLib.getP11())
                .p12(leadsLib.getP12())
                .p13(leadsLib.getP13())
                .p14(leadsLib.getP14())
                .p15(leadsLib.getP15())
                .p16(leadsLib.getP16())
                .p17(leadsLib.getP17())
                .p18(leadsLib.getP18())
                .p19(leadsLib.getP19())
                .p20(leadsLib.getP20())
                .importTime(leadsLib.getCreateTime())
                .libTypeStrs(libTypes)
                .bindingName(bindingName)
                .remainReleaseDays(remainReleaseDays)
                .totalCallCount(totalCallCount.get())
                .totalCallSuccessCount(totalCallSuccessCount.get())
                .latestReleaseReason(leadsLib.getLatestReleaseReason())
                .isAssociateOfficial(bind.getIsAssociateOfficial())
                .isAssociateApplet(bind.getIsAssociateMini())
                .orderCount(customerOrderAmount != null ? customerOrderAmount.getOrderCount() : 0)
                .orderCollectAmount(customerOrderAmount != null ? customerOrderAmount.getPaidAmount() : 0L)
                .orderRefundAmount(customerOrderAmount != null ? customerOrderAmount.getRefundAmount() : 0L)
                .refreshCount(leadsLib.getRefreshCount())
                .build();

        if (leadsLib.getSourceType() >= 2){
            dto.setSourceType(EnumSourceConstant.from(SourceType.API));
        }

        if (contactMap.containsKey(leadsLib.getMobile())) {
            List<WeworkContactResp> contacts = contactMap.getOrDefault(leadsLib.getMobile(), Lists.newArrayList());
            dto.setContacts(contacts);
        } else if (contactMap.containsKey(leadsLib.getMobile1())) {
            List<WeworkContactResp> contacts = contactMap.getOrDefault(leadsLib.getMobile1(), Lists.newArrayList());
            dto.setContacts(contacts);
        } else if (contactMap.containsKey(leadsLib.getMobile2())) {
            List<WeworkContactResp> contacts = contactMap.getOrDefault(leadsLib.getMobile2(), Lists.newArrayList());
            dto.setContacts(contacts);
        } else if (contactMap.containsKey(leadsLib.getMobile3())) {
            List<WeworkContactResp> contacts = contactMap.getOrDefault(leadsLib.getMobile3(), Lists.newArrayList());
            dto.setContacts(contacts);
        } else if (contactMap.containsKey(leadsLib.getMobile4())) {
            List<WeworkContactResp> contacts = contactMap.getOrDefault(leadsLib.getMobile4(), Lists.newArrayList());
            dto.setContacts(contacts);
        }

        // orderCount is replaced by the number of this customer's orders in orderMap, overriding
        // the aggregate count the builder took from queryCustomerOrderAmount.
        List<CustomerOrderInfoResp> recordList = orderMap.getOrDefault(leadsLib.getCustomerId(), Lists.newArrayList());
        dto.setOrderCount(recordList.size());

        // Orders with no product line, or with the lead's product line, add their order number and
        // their paid and refund amounts, with null amounts counting as 0. Example: matching orders
        // paid 300 and 200 raise payPrice by 500.
        recordList.forEach(
                orderRecord -> {
                    if (orderRecord.getProductLineId() == null || leadsLib.getProductLineId().equals(orderRecord.getProductLineId())) {
                        dto.getOrderNos().add(orderRecord.getOrderNo());
                        dto.setPayPrice(dto.getPayPrice() + (orderRecord.getPaidAmount() == null ? 0 : orderRecord.getPaidAmount()));
                        dto.setRefundPrice(dto.getRefundPrice() + (orderRecord.getRefundAmount() == null ? 0 : orderRecord.getRefundAmount()));
                    }
                }
        );
        BeanUtils.copyProperties(leadsLib, dto, new String[]{"isAssociateOfficial", "isAssociateApplet",});
        // 性别
        if (leadsLib.getGender() != null) {
            // Codes 0, 1 and 2 map to the unknown, male and female labels. Any other code leaves
            // gender as the copy left it.
            switch (leadsLib.getGender()) {
                case 0:
                    dto.setGender("未知");
                    break;
                case 1:
                    dto.setGender("男");
                    break;
                case 2:
                    dto.setGender("女");
                    break;
                default:
                    break;
            }
        }

        boolean called = false;
        if (CollectionUtils.isNotEmpty(calledList)) {
            String mobile = dto.getMobile();
            String mobile1 = dto.getMobile1();
            String mobile2 = dto.getMobile2();
            String mobile3 = dto.getMobile3();
            String mobile4 = dto.getMobile4();
            for (AppCalledRespDto calledRespDto : calledList) {
                if ((calledRespDto.getPhone().equals(mobile) ||
                        calledRespDto.getPhone().equals(mobile1) ||
                        calledRespDto.getPhone().equals(mobile2) ||
                        calledRespDto.getPhone().equals(mobile3) ||
                        calledRespDto.getPhone().equals(mobile4)) && calledRespDto.isCalled()) {
                    called = true;
                    break;
                }
            }
        }
        int recordCount = 0;
        List<FollowRecordMsg> msgList = Lists.newArrayList();
        // 当前用户为绑定人时才统计跟进消息
        if (LoginUtils.getCurrentUserId().equals(bind.getBindingUserId())) {
            if (StringUtils.isNotBlank(dto.getMobile())) {
                msgList.addAll(recordMap.getOrDefault(dto.getMobile(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(dto.getMobile1())) {
                msgList.addAll(recordMap.getOrDefault(dto.getMobile1(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(dto.getMobile2())) {
                msgList.addAll(recordMap.getOrDefault(dto.getMobile2(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(dto.getMobile3())) {
                msgList.addAll(recordMap.getOrDefault(dto.getMobile3(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(dto.getMobile4())) {
                msgList.addAll(recordMap.getOrDefault(dto.getMobile4(), Lists.newArrayList()));
            }
        }
        dto.setCalled(called);
        dto.setCustomerNum(leadsLib.getCustomerNum());
        // 产品线编号
        dto.setProductLineNum(productLineDto != null ? productLineDto.getNum() : null);
        if (encry) {
            dto.setMobile(encryptMobile(dto.getMobile()));
            dto.setMobile1(encryptMobile(dto.getMobile1()));
            dto.setMobile2(encryptMobile(dto.getMobile2()));
            dto.setMobile3(encryptMobile(dto.getMobile3()));
            dto.setMobile4(encryptMobile(dto.getMobile4()));
        }
        List<LeadsFollowRecord> followRecordList = followMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
        dto.setTrackList(Lists.newArrayList());
        if (CollectionUtils.isNotEmpty(followRecordList)) {
            for (LeadsFollowRecord leadsFollowRecord : followRecordList) {
                if (dto.getLatestFollowTime() == null) {
                    dto.setLatestFollowTime(leadsFollowRecord.getCreateTime());
                    dto.setTrackInfo(leadsFollowRecord.getFollowContent());
                }
                dto.getTrackList().add(new FollowSimpleRespDto(leadsFollowRecord.getCreateTime(), leadsFollowRecord.getFollowContent()));
            }
        }
        List<FollowResp> followRespList = customerCenterFollowMap.getOrDefault(leadsLib.getCustomerNum(), Lists.newArrayList());

        // Applies the same distinct user-and-day counting and latest-time replacement as the temp
        // row.
        boolean latestFollowTimeChange = false;
        Date latestFollowTime = new Date(0);
        Set<String> activeFollowCountSet = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(followRespList)) {
            for (FollowResp followResp: followRespList) {
                String uniqueKey = followResp.getUserId() + DateUtil.dateToDateString(followResp.getFollowTime(), "yyyy-MM-dd");
                activeFollowCountSet.add(uniqueKey);
                if (Objects.nonNull(followResp.getFollowTime()) && followResp.getFollowTime().after(latestFollowTime)) {
                    latestFollowTime = followResp.getFollowTime();
                    latestFollowTimeChange = true;
                }

            }
        }
        if (latestFollowTimeChange) {
            dto.setLatestFollowTime(latestFollowTime);
        }
        recordCount = msgList.size() + activeFollowCountSet.size();
        dto.setTrackCount(recordCount);
        // 是否关联企微
        dto.setIsAssociateWework(bind.getIsAssociateWework());

        // 关联的企微坐席
        dto.setWeworkUserList(leadsId2WeworkUserMap.get(leadsLib.getId()));
        return dto;
    }

    /**
     * Loads the LeadsLib rows for the ids within the logged-in user's business. Callers key them
     * by id with Collectors.toMap.
     */
    private List<LeadsLib> queryLeadsLibList(List<Long> leadsIds) {
        return leadsLibMapper.getByIds(LoginUtils.getCurrentUserBizId(), leadsIds);
    }

    /**
     * Totals the given user's orders per customer id. A customer's numbers come from its stored
     * customerNum, or from a lookup by mobile when that is blank, plus a lookup by mobile1 when it
     * is present. Amounts for all numbers of one customer are summed. Example: customer 10 with
     * number A (2 orders, paid 300) and number B (1 order, paid 100) yields orderCount 3 and
     * paidAmount 400.
     */
    @Override
    public Map<Long, CustomerOrderAmount> queryCustomerOrderAmount(Long bizId, Long userId, Set<Long> customerIds) {

        // Only customers that getByIds finds within bizId contribute numbers. Ids it does not
        // return are skipped.
        List<CustomerLib> customerLibs = customerLibMapper.getByIds(bizId, customerIds);
        Map<String, Long> customerNumAndIdMap = Maps.newHashMap();
        for (CustomerLib customerLib: customerLibs) {
            if (StringUtils.isNotBlank(customerLib.getCustomerNum())) {
                customerNumAndIdMap.put(customerLib.getCustomerNum(), customerLib.getId());
            } else {
                String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, customerLib.getMobile());
                // When a later customer maps to the same number, it replaces the earlier id, and
                // that number's orders then count only for the later customer.
                customerNumAndIdMap.put(customerNum, customerLib.getId());
            }

            if (StringUtils.isNotBlank(customerLib.getMobile1())) {
                String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, customerLib.getMobile1());
                customerNumAndIdMap.put(customerNum, customerLib.getId());
            }
        }
        // Makes one batch call for all collected numbers, restricted to userId's orders.
        List<CustomerOrderAmountResq> resqList = ccCustomerOrderService.sumAmountByUserAndCustomerNum(bizId,
                userId, customerNumAndIdMap.keySet());

        Map<Long, CustomerOrderAmount> customerId2Order = Maps.newHashMap();
        for (CustomerOrderAmountResq orderAmountResq: resqList) {
            Long customerId = customerNumAndIdMap.get(orderAmountResq.getCustomerNum());
            // The first response for a customer creates its entry, and later responses add onto
            // it.
            if (customerId2Order.containsKey(customerId)) {
                CustomerOrderAmount item = customerId2Order.get(customerId);
                item.setOrderCount(item.getOrderCount() + orderAmountResq.getOrderCount());
                item.setPaidAmount(item.getPaidAmount() + orderAmountResq.getPaidAmount());
                item.setRefundAmount(item.getRefundAmount() + orderAmountResq.getRefundAmount());
            } else {
                CustomerOrderAmount item = new CustomerOrderAmount();
                item.setCustomerId(customerId);
                item.setOrderCount(orderAmountResq.getOrderCount());
                item.setPaidAmount(orderAmountResq.getPaidAmount());
                item.setRefundAmount(orderAmountResq.getRefundAmount());
                customerId2Order.put(customerId, item);
            }
        }
        return customerId2Order;
    }

    /**
     * Turns a list request into the binding-list query for the logged-in user. It returns null
     * when belongsUserId resolves to no contact ids, or when any order filter yields no customer
     * numbers, including when that lookup throws. Callers treat null as no results. isSelectAll 1
     * swaps in a PageDto with the select-all page size.
     */
    LeadsListReqParam buildParam(Long bizId, Integer customerType, TempListReqDto param, PageDto pageDto) {
        if (INTEGER_ONE.equals(param.getIsSelectAll())) {
            pageDto = new PageDto();
            pageDto.setPageSize(ConstantField.SELECT_ALL_PAGE_SIZE);
        }
        // Page number and size fall back to 1 and 20 when pageDto is null or holds non-positive
        // values. A null pageDto also sets hasPage to 0 below. areaId is replaced by the prefix
        // areaService.getPrefix returns.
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
                .areaId(param.getAreaId() != null ? areaService.getPrefix(param.getAreaId()) : null)
                .pageNum(pageDto != null && pageDto.getPageNum() > 0 ? pageDto.getPageNum() : 1)
                .pageSize(pageDto != null && pageDto.getPageSize() > 0 ? pageDto.getPageSize() : 20)
                .sourceType(param.getSourceType())
                .stageId(param.getStageId())
                .excludeBindByMyself(param.getExcludeBindByMyself())
                .customerType(customerType)
                .tagIds(param.getTagIds())
                .orderStr(toSortOrders(param))
                .query(param.getQuery())
                .isAssociateWework(param.getIsAssociateWework())
                .isAssociateOfficial(param.getIsAssociateOfficial())
                .isAssociateMini(param.getIsAssociateMini())
                .build();
        if (pageDto == null) {
            leadsListReqParam.setHasPage(0);
        }else {
            leadsListReqParam.setHasPage(1);
            leadsListReqParam.setPageNum(pageDto.getPageNum() <= 0 ? 1 : pageDto.getPageNum());
            leadsListReqParam.setPageSize(pageDto.getPageSize() <= 0 ? 20 : pageDto.getPageSize());
        }
        // productLineNum is turned into its id through productLineService.
        if (param.getProductLineNum() != null) {
            // 设置产品线ID
            leadsListReqParam.setProductLineId(productLineService.getProductLineId(param.getProductLineNum()));
        }
        if (CollectionUtils.isNotEmpty(param.getChannelNums())) {
            // 设置渠道ID
            Map<String, Long> numIdMap = scrmChannelService.getIdByNums(bizId, param.getChannelNums());
            leadsListReqParam.setChannelIds(Lists.newArrayList(numIdMap.values()));
        }

        // Each business query is rendered by businessQueryService with alias b and 2. The results
        // are joined with newlines into one businessQuery string.
        if (CollectionUtils.isNotEmpty(param.getBusinessQueries())) {

            StringBuilder builder = new StringBuilder();
            for (BusinessQuery query: param.getBusinessQueries()) {
                String line = businessQueryService.buildBusinessQuery(bizId, query, "b", 2);
                builder.append(line);
                builder.append("\n");
            }
            leadsListReqParam.setBusinessQuery(builder.toString());
        }

        // belongsUserId narrows the query to the contact ids leadsCommonService returns for it. An
        // empty result ends the build with null, so no list query runs.
        if (StringUtils.isNotBlank(param.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(param.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                return null;
            }
            leadsListReqParam.setContactIds(contactIds);
        }

        // Any one of order users, order number, product id or out product id triggers the
        // customer-number lookup, and the query is then narrowed to those numbers.
        if (CollectionUtils.isNotEmpty(param.getOrderUserIds()) || StringUtils.isNotBlank(param.getOrderNo())
                || StringUtils.isNotBlank(param.getProductId()) || StringUtils.isNotBlank(param.getOutProductId())) {
            List<String> ccCustomerNums = null;
            // A failure in the order lookup is logged and leaves ccCustomerNums null. The method
            // then returns null, the same as an empty match.
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, param.getOrderUserIds(),
                        param.getOrderNo(), param.getProductId(), param.getOutProductId());
            } catch (Exception e) {
                log.error("buildParam: userLeadsService, 获取客户Id异常", e);
            }
            log.info("buildParam: userLeadsService, bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, " +
                    "outProductId:{},ccCustomerNums: {}",
                    bizId, param.getOrderUserIds(), param.getOrderNo(), param.getProductId(), param.getOutProductId(),
                    ccCustomerNums);
            if (CollectionUtils.isEmpty(ccCustomerNums)) {
                return null;
            }
            leadsListReqParam.setCustomerNums(ccCustomerNums);
        }
        return leadsListReqParam;
    }

    /**
     * Maps the three supported sort fields to their SQL columns and appends desc for descend or
     * asc for ascend. Any other sortOrder leaves just the column. Example: bindTime with descend
     * gives a.binding_time desc. An unknown or blank field gives null, and the list methods then
     * default to newest binding first.
     */
    String toSortOrders(TempListReqDto param) {
        if (StringUtils.isBlank(param.getSortField())) {
            return null;
        }
        StringBuilder sb = new StringBuilder(32);
        if (param.getSortField().equals("latestFollowTime")) {
            sb.append("a.latest_follow_time");
        } else if (param.getSortField().equals("bindTime")) {
            sb.append("a.binding_time");
        } else if (param.getSortField().equals("lastRefreshTime")) {
            sb.append("b.latest_refresh_time");
        } else {
            return null;
        }

        // sortOrder is compared through equals on the constant, so a null sortOrder adds no
        // direction.
        if ("descend".equals(param.getSortOrder())) {
            sb.append(" desc");
        } else if ("ascend".equals(param.getSortOrder())) {
            sb.append(" asc");
        }
        return sb.toString();
    }

    /**
     * Fetches follows of the user and mod types for the given customer numbers, keyed by customer
     * number. The row builders look them up by the lead's customerNum.
     */
    private Map<String, List<FollowResp>> getFollowRecordFromCustomerCenter(Long bizId, Set<String> customerNums) {
        FollowQueryParams followQueryParams = new FollowQueryParams();
        followQueryParams.setFollowTypes(Lists.newArrayList(
                CustomerFollowType.USER_FOLLOW.getValue(), CustomerFollowType.MOD_FOLLOW.getValue()
        ));
        followQueryParams.setBizId(bizId);
        followQueryParams.setCustomerNums(Lists.newArrayList(customerNums));
        return ccCustomerFollowRecordService.listBatch(followQueryParams);
    }

    /**
     * The three group-send methods differ only in the library type they hand to
     * groupSendBatchCache.
     */
    @Override
    public BatchCacheDto getTempGroupSendBatchId(TempListReqDto param) {
        log.info("getTempGroupSendBatchId, params={}, operatorId={}", param, LoginUtils.getCurrentUserId());
        return groupSendBatchCache(param, LeadsType.TEMP_LIB.getValue());
    }

    @Override
    public BatchCacheDto getPrivateGroupSendBatchId(TempListReqDto param) {
        log.info("getPrivateGroupSendBatchId, params={}, operatorId={}", param, LoginUtils.getCurrentUserId());
        return groupSendBatchCache(param, LeadsType.PRIVATE_LIB.getValue());
    }

    @Override
    public BatchCacheDto getContactGroupSendBatchId(TempListReqDto param) {
        log.info("getContactGroupSendBatchId, params={}, operatorId={}", param, LoginUtils.getCurrentUserId());
        return groupSendBatchCache(param, LeadsType.CONTRACT_LIB.getValue());
    }

    /**
     * Resolves leads ids the same way getBatchId does, including the exceptions for an empty
     * match. It then maps them to customer numbers and returns the batch cache result for that
     * list.
     */
    private BatchCacheDto groupSendBatchCache(TempListReqDto param, Integer customerType) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        List<Long> leadsIds;
        if (param.getIsSelectAll() != null && param.getIsSelectAll() == 1) {
            LeadsListReqParam query = buildParam(bizId, customerType, param, new PageDto());
            if (Objects.isNull(query)) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "根据条件未查询到客户");
            }
            query.setHasPage(INTEGER_ONE);
            leadsIds = leadsBindingInfoMapper.queryBindingLeadsIds(query);
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsIds), "未查询到符合条件的客户");
        } else {
            List<String> bindingNums = param.getBindingIds();
            log.info("bindingNums={}", bindingNums);
            List<LeadsBindingInfo> bindingList = leadsBindingInfoMapper.selectList(Wrappers.<LeadsBindingInfo>query()
                    .eq("biz_id", bizId)
                    .in("num", bindingNums));
            leadsIds = bindingList.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsIds), "绑定客户不存在");
        }
        // Customer numbers are looked up from the leads ids within bizId and passed as one list to
        // getBatchIdByData.
        List<String> customerNums = customerLibMapper.queryCustomerNumByLeadsId(bizId, leadsIds);
        return batchCacheService.getBatchIdByData(customerNums);
    }

}
