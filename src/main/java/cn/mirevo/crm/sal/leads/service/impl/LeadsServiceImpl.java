/*
 * Serves the raw-leads lists and the operations that move raw leads onward: single and batch
 * shuffle, reassigning who cleans them, and release into the public library. List methods build a
 * RawLeadsQueryDto with fromLeadsCommonReq, run one paged query in getLeadsRelatedInfo, batch-load
 * the names, call counts, orders, bindings and library flags the rows need, and fill each row
 * through setCommonLeadsInfo. Write methods load raw leads either by number or, in select-all
 * mode, by re-running the unallocated filter through selectAllRawLeadsByParams, and check that
 * every positive allocById is managed by the current user before calling the transfer, tag, stage
 * and follow services. Paging relies on PageHelper's per-thread page setting, so startPage must
 * come right before the query it limits. Large tag and stage updates in batchShuffle go to a
 * shared four-thread pool, and that work runs outside the caller's transaction.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.constants.ConstantField;
import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.common.dto.conf.SalesAreaSwitch;
import cn.mirevo.crm.common.dto.transfer.BindingReqDto;
import cn.mirevo.crm.common.dto.transfer.BindingToDeptLibReqDto;
import cn.mirevo.crm.common.dto.transfer.LeadsTransferLogReqDto;
import cn.mirevo.crm.common.enums.AllocType;
import cn.mirevo.crm.common.enums.EnumConstant;
import cn.mirevo.crm.common.enums.EnumSourceConstant;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.RawLeadsProcessSource;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.common.utils.MobileUtils;
import cn.mirevo.crm.common.utils.NamedThreadFactory;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.dto.BusinessQuery;
import cn.mirevo.crm.dal.dto.ExistLibDto;
import cn.mirevo.crm.dal.dto.RawLeadsQueryDto;
import cn.mirevo.crm.dal.dto.SalesAreaPair;
import cn.mirevo.crm.dal.imports.entity.ImportTask;
import cn.mirevo.crm.dal.imports.mapper.ImportTaskMapper;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsFollowRecord;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.LeadsTag;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.dal.order.dto.CustomerOrderAmount;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.SalesAreaRulesService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.FollowService;
import cn.mirevo.crm.sal.leads.dto.LeadsRelatedInfo;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.leads.dto.req.LeadsCommonReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsMoveReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsShuffleReq;
import cn.mirevo.crm.sal.leads.dto.resp.AbandonLeadsResp;
import cn.mirevo.crm.sal.leads.dto.resp.AllocLeadsResp;
import cn.mirevo.crm.sal.leads.dto.resp.LeadsCommonResp;
import cn.mirevo.crm.sal.leads.dto.resp.UnAllocLeadsResp;
import cn.mirevo.crm.sal.leads.service.BusinessQueryService;
import cn.mirevo.crm.sal.leads.service.LeadsCommonService;
import cn.mirevo.crm.sal.leads.service.LeadsOperateService;
import cn.mirevo.crm.sal.leads.service.LeadsService;
import cn.mirevo.crm.sal.leads.service.LeadsStageService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.crm.sal.leads.service.UserLeadsService;
import cn.mirevo.crm.sal.transfer.service.LeadsTransferLogService;
import cn.mirevo.crm.sal.transfer.service.TransferService;
import cn.mirevo.crm.sal.transfer.service.impl.LeadsToEsServiceImp;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.enums.EnumService;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.common.utils.lang.BeanUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.CachePhoneService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmCallService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.CustomerDto;
import com.kuaike.scrm.common.service.dto.req.AppCalledReqDto;
import com.kuaike.scrm.common.service.dto.resp.AppCalledRespDto;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 客户资源库
 */
@Service
public class LeadsServiceImpl implements LeadsService {

    private static final Logger log = LoggerFactory.getLogger(LeadsServiceImpl.class);

    @Autowired
    private RawLeadsLibMapper rawLeadsLibMapper;
    @Autowired
    private ImportTaskMapper importTaskMapper;
    @Autowired
    private ProductLineService productLineService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private ScrmUserService userService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private AreaService areaService;
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private CustomerLibMapper customerLibMapper;
    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private SalesAreaRulesService salesAreaRulesService;
    @Autowired
    private ScrmChannelService channelService;
    @Autowired
    private LeadsTagService leadsTagService;
    @Autowired
    private TransferService transferService;
    @Autowired
    private FollowService followService;
    @Autowired
    private LeadsOperateService leadsOperateService;
    @Autowired
    private CachePhoneService cachePhoneService;
    @Autowired
    private LeadsStageService leadsStageService;
    @Autowired
    private ScrmCallService scrmCallService;
    @Autowired
    private UserLeadsService userLeadsService;
    /**
     * Declared with the same type as userService; the code below uses both fields for user id and
     * name lookups.
     */
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private DeptLibMapper deptLibMapper;
    @Resource
    private LeadsCommonService leadsCommonService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private PublicLibMapper publicLibMapper;
    @Autowired
    private LeadsTransferLogService transferLogService;
    @Autowired
    private LeadsTagMapper leadsTagMapper;
    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;
    /**
     * Shared pool for the large tag and stage updates in batchShuffle. Core and maximum size are
     * both 4 and the queue holds 1000 tasks. Under CallerRunsPolicy, a task that finds the queue
     * full runs on the submitting thread instead of being rejected.
     */
    private final ExecutorService executeService =
            new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS,
                    new LinkedBlockingDeque<>(1000),
                    new NamedThreadFactory("LeadsService"),
                    new ThreadPoolExecutor.CallerRunsPolicy());
    /**
     * Turns each BusinessQuery filter into one text line for the raw-leads query.
     */
    @Autowired
    private BusinessQueryService businessQueryService;


    /**
     * Lists raw leads still waiting to be cleaned (alloc type CUSTOMER_SERVICE) whose allocById is
     * among the caller's manageable users, one page at a time. Any narrowing filter that resolves
     * to nothing returns an empty list without querying. With isSelectAll = 1 only leads numbers
     * come back. Otherwise each row is enriched from batch lookups keyed by customer id, mobile
     * and leads id, so the number of remote calls depends on the page and not on the row count.
     */
    @Override
    public List<UnAllocLeadsResp> unAllocList(Long bizId, LeadsCommonReq req) {
        log.info("query untreated leads list with bizId={}, req={}, operatorId={}", bizId, req,
                LoginUtils.getCurrentUserId());
        PageDto pageDto = req.getPageDto();
        // A missing PageDto is replaced on the request itself, because fromLeadsCommonReq copies
        // this same reference into the query and getLeadsRelatedInfo writes the total and page
        // counts back into it.
        if (pageDto == null) {
            req.setPageDto(new PageDto());
        }
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        // -1 joins the manageable ids, so rows whose allocById is -1 also pass the allocByIds
        // filter built from this set.
        manageUserIds.add(-1L);
        // A department filter intersects the manageable ids with the users of that node. For
        // example, manageable {1, 2, -1} and department users {2, 3} leave {2}; -1 drops out
        // unless the node lists it. An empty intersection means no rows can be visible.
        if (StringUtils.isNotBlank(req.getDeptId())) {
            Set<Long> userIds = userService.queryIdsByNodeIds(Lists.newArrayList(
                    nodeService.getIdByNum(bizId, req.getDeptId())));
            manageUserIds.retainAll(userIds);
            if (CollectionUtils.isEmpty(manageUserIds)) {
                return Collections.emptyList();
            }
        }
        // A user filter must name someone already in the (possibly narrowed) set, or the list is
        // empty. If the user is there, the filter shrinks to that single id.
        if (StringUtils.isNotBlank(req.getUserId())) {
            Long allocById = userService.getIdByNum(req.getUserId());
            if (!manageUserIds.contains(allocById)) {
                return Collections.emptyList();
            }
            manageUserIds = Sets.newHashSet(allocById);
        }
        RawLeadsQueryDto rawLeadsQueryDto = fromLeadsCommonReq(req, bizId);
        rawLeadsQueryDto.setAllocByIds(manageUserIds);
        rawLeadsQueryDto.setImportTaskName(req.getImportTaskName());
        // Only rows still in CUSTOMER_SERVICE belong here. The transferred, auto-allocated and
        // abandoned lists go through commonList with other alloc types instead.
        rawLeadsQueryDto.setAllocType(AllocType.CUSTOMER_SERVICE.getValue());
        // Importer numbers that resolve to no user ids give an empty list instead of a query
        // without that filter.
        if (CollectionUtils.isNotEmpty(req.getImportByIds())) {
            List<Long> userIds = userService.getIdsByNums(bizId, req.getImportByIds());
            if (CollectionUtils.isEmpty(userIds)) {
                return Lists.newArrayList();
            }
            rawLeadsQueryDto.setImportByIds(userIds);
        }
        // The belongs-user filter becomes contact ids through leadsCommonService; if none are
        // found, no row can match.
        if (StringUtils.isNotBlank(req.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(req.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                return Lists.newArrayList();
            }
            rawLeadsQueryDto.setContactIds(contactIds);
        }

        // The flags load import task names and allocBy user names, but not follow records or
        // allocTo user and department names, so those fields stay unset in this list.
        LeadsRelatedInfo leadsRelatedInfo = getLeadsRelatedInfo(bizId, rawLeadsQueryDto,
                true, false, true, false, false);

        if (CollectionUtils.isEmpty(leadsRelatedInfo.getLeads())) {
            return Collections.emptyList();
        }
        // Select-all mode returns only the leads number of each row on this page. Rows whose
        // leadsLibId has no entry in leadsId2NumMap are skipped, and no enrichment calls are made.
        if (NumberUtils.INTEGER_ONE.equals(req.getIsSelectAll())) {
            Map<Long, String> leadsId2NumMap = leadsRelatedInfo.getLeadsId2NumMap();
            List<UnAllocLeadsResp> resps = Lists.newArrayList();
            for (RawLeadsLib rawLeadsLib : leadsRelatedInfo.getLeads()) {
                if (leadsId2NumMap.containsKey(rawLeadsLib.getLeadsLibId())) {
                    String leadsNum = leadsId2NumMap.get(rawLeadsLib.getLeadsLibId());
                    UnAllocLeadsResp unAllocLeadsResp = new UnAllocLeadsResp();
                    unAllocLeadsResp.setLeadsNum(leadsNum);
                    resps.add(unAllocLeadsResp);
                }
            }
            return resps;
        }
        List<Long> customerLibIds =
                leadsRelatedInfo.getLeads().stream().map(it -> it.getCustomerId()).collect(Collectors.toList());
        // Customer, call, binding, department-library, library-membership and order data are each
        // fetched once for the whole page and indexed into maps that setCommonLeadsInfo reads per
        // row.
        List<CustomerLib> customerLibs = customerLibMapper.selectBatchIds(customerLibIds);
        Map<Long, CustomerLib> customerLibMap =
                customerLibs.stream().collect(Collectors.toMap(CustomerLib::getId, Function.identity()));
        List<String> mobiles = leadsRelatedInfo.getLeads().stream().map(it -> it.getMobile())
                .collect(Collectors.toList());
        AppCalledReqDto callRequest = new AppCalledReqDto();
        callRequest.setBizId(bizId);
        callRequest.setPhones(mobiles);
        callRequest.setUserType(0);
        List<AppCalledRespDto> callList = scrmCallService.callCount(callRequest);
        // Call statistics are keyed by phone, so a lead is matched to them only through its
        // primary mobile. Collectors.toMap throws IllegalStateException if the call service
        // returns the same phone twice.
        Map<String, AppCalledRespDto> calledRespDtoMap =
                callList.stream().collect(Collectors.toMap(AppCalledRespDto::getPhone, Function.identity()));

        List<Long> leadsIds =
                leadsRelatedInfo.getLeads().stream().map(it -> it.getLeadsLibId()).collect(Collectors.toList());
        // put overwrites, so only the last binding per leads id stays in leadsIdBindingMap. Names
        // for all binding users are fetched in one call.
        List<LeadsBindingInfo> leadsBindingInfos = leadsBindingInfoMapper.selectByLeadsIds(bizId, leadsIds);
        Map<Long, LeadsBindingInfo> leadsIdBindingMap = Maps.newHashMap();
        List<Long> userIds =
                leadsBindingInfos.stream().map(it -> it.getBindingUserId()).collect(Collectors.toList());
        Map<Long, String> userNameMap = scrmUserService.getNameByIds(userIds);
        for (LeadsBindingInfo bindingInfo : leadsBindingInfos) {
            leadsIdBindingMap.put(bindingInfo.getLeadsId(), bindingInfo);
        }
        // Department-library rows are grouped per leads id. setCommonLeadsInfo uses the first row
        // of a group only when the lead has no user binding.
        Map<Long, List<DeptLib>> leadsIdDeptLib = deptLibMapper.selectByLeadsIds(bizId, leadsIds)
                .stream().collect(Collectors.groupingBy(a -> a.getLeadsId()));
        Set<Long> deptIds = Sets.newHashSet();
        for (List<DeptLib> deptLibs : leadsIdDeptLib.values()) {
            deptIds.addAll(deptLibs.stream().map(it -> it.getDeptId()).collect(Collectors.toSet()));
        }
        Map<Long, String> bindingDeptNameMap = nodeService.getNameByIds(bizId, deptIds);
        // queryExistsLib reports, per leads id, which libraries currently hold the lead;
        // collectLibs turns these flags into labels.
        List<ExistLibDto> existLibDtos = leadsLibMapper.queryExistsLib(bizId, Lists.newArrayList(leadsIds));
        Map<Long, ExistLibDto> existLibDtoMap =
                existLibDtos.stream().collect(Collectors.toMap(ExistLibDto::getLeadsId, Function.identity()));
        // Order totals are looked up by customer id. Customers without orders are absent from the
        // map, and setCommonLeadsInfo shows them with zero counts.
        Map<Long, CustomerOrderAmount> customerOrderMap =
                userLeadsService.queryCustomerOrderAmount(bizId, null, Sets.newHashSet(customerLibIds));
        List<UnAllocLeadsResp> result = Lists.newArrayList();
        leadsRelatedInfo.getLeads().forEach(lead -> {
            LeadsCommonResp commonResp = new LeadsCommonResp();
            CustomerLib customerLib = customerLibMap.get(lead.getCustomerId());
            setCommonLeadsInfo(lead, commonResp, leadsRelatedInfo, customerLib, calledRespDtoMap, customerOrderMap,
                    existLibDtoMap, leadsIdBindingMap, leadsIdDeptLib, userNameMap, bindingDeptNameMap);

            // The shared LeadsCommonResp is copied into the list-specific response. Import task
            // and allocBy user names are then added from the maps that getLeadsRelatedInfo filled.
            UnAllocLeadsResp dto = BeanUtil.convert(commonResp, UnAllocLeadsResp.class);
            dto.setImportTaskName(leadsRelatedInfo.getTaskMap().get(lead.getImportTaskId()));
            dto.setAllocUserName(leadsRelatedInfo.getUserMap().get(lead.getAllocById()));

            result.add(dto);
        });
        return result;
    }

    /**
     * Builds a list of phone entries (mobile plus name) for the chosen raw leads and returns what
     * cachePhoneService.batchIdByCustomer makes of it. With isSelectAll null or 0, leads are
     * picked by number; any other value re-runs the unallocated filter.
     */
    @Override
    public BatchPhoneDto unAllocPhoneBatchId(LeadsCommonReq req) {
        log.info("query untreated leads list with req={}, operatorId={}", req, LoginUtils.getCurrentUserId());
        Long bizId = LoginUtils.getCurrentUserBizId();
        // Clears any page setting left on this thread so PageHelper does not apply it to
        // getByNumList. The select-all branch starts its own page inside
        // selectAllRawLeadsByParams.
        PageHelper.clearPage();
        List<RawLeadsLib> rawLeads;
        if (req.getIsSelectAll() == null || req.getIsSelectAll() == 0) {
            // Without select-all, the ids are required and at least one must resolve; otherwise
            // Preconditions throws IllegalArgumentException with the given message.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(req.getIds()), "ids is empty");
            rawLeads = rawLeadsLibMapper.getByNumList(req.getIds(), bizId);
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(rawLeads), "客户不存在");
        } else {
            // selectAllRawLeadsByParams can return null when no manageable user passes its
            // filters. isNotEmpty treats null as empty, so that case also fails this check.
            rawLeads = this.selectAllRawLeadsByParams(req, bizId);
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(rawLeads), "未找到符合条件的客户");
        }
        List<CustomerDto> list = rawLeads.stream().map(it -> {
            CustomerDto dto = new CustomerDto();
            dto.setPhone(it.getMobile());
            dto.setName(it.getName());
            return dto;
        }).collect(Collectors.toList());
        return cachePhoneService.batchIdByCustomer(list);
    }

    /**
     * Turns request filters into a RawLeadsQueryDto. Numbers become internal ids, the area becomes
     * the prefix from areaService, and each BusinessQuery becomes one text line built for table
     * alias rll. The request's PageDto object is shared, not copied, so paging totals written
     * through the query also reach the request.
     */
    private RawLeadsQueryDto fromLeadsCommonReq(LeadsCommonReq dto, Long bizId) {
        RawLeadsQueryDto queryDto = new RawLeadsQueryDto();
        queryDto.setBizId(bizId);
        if (StringUtils.isNotBlank(dto.getAreaId())) {
            queryDto.setAreaId(areaService.getPrefix(dto.getAreaId()));
        }
        if (CollectionUtils.isNotEmpty(dto.getChannelNums())) {
            // Channel numbers are resolved in one call, and the filter uses whatever ids the
            // returned map holds.
            Map<String, Long> numIdMap = channelService.getIdByNums(bizId, dto.getChannelNums());
            queryDto.setChannelIds(numIdMap.values());
        }
        if (StringUtils.isNotBlank(dto.getProductLineNum())) {
            queryDto.setProductLineId(productLineService.getProductLineId(dto.getProductLineNum()));
        }

        if (StringUtils.isNotBlank(dto.getImportById())) {
            queryDto.setImportById(userService.getIdByNum(dto.getImportById()));
        }
        queryDto.setTagIds(dto.getTagIds());
        queryDto.setImportTaskName(dto.getImportTaskName());
        queryDto.setAbandonedReason(dto.getAbandonReason());
        queryDto.setPageDto(dto.getPageDto());
        queryDto.setAllocTimeBegin(dto.getAllocTimeBegin());
        queryDto.setAllocTimeEnd(dto.getAllocTimeEnd());
        queryDto.setAbandonedReason(dto.getAbandonReason());
        queryDto.setQuery(dto.getQuery());
        queryDto.setSourceType(dto.getSourceType());
        queryDto.setImportTimeBegin(dto.getImportTimeBegin());
        queryDto.setImportTimeEnd(dto.getImportTimeEnd());
        queryDto.setIsAssociateWework(dto.getIsAssociateWework());
        // Each business query is rendered by businessQueryService for alias rll, with 1 as its
        // last argument. The lines are joined with newline characters into one string.
        if (CollectionUtils.isNotEmpty(dto.getBusinessQueries())) {
            StringBuilder builder = new StringBuilder();
            for (BusinessQuery query : dto.getBusinessQueries()) {
                String line = businessQueryService.buildBusinessQuery(bizId, query, "rll", 1);
                builder.append(line);
                builder.append("\n");
            }
            queryDto.setBusinessQuery(builder.toString());
        }
        return queryDto;
    }

    /**
     * Fills the fields shared by every list response for one raw lead from the batch maps the
     * caller built. The only per-row remote call is the mobile-encryption setting. A missing map
     * entry leaves the field unset, except for the association flags and order figures, which fall
     * back to zeros.
     */
    private void setCommonLeadsInfo(RawLeadsLib lead, LeadsCommonResp dto,
                                    LeadsRelatedInfo leadsRelatedInfo, CustomerLib customerLib,
                                    Map<String, AppCalledRespDto> calledRespDtoMap, Map<Long, CustomerOrderAmount> customerOrderMap,
                                    Map<Long, ExistLibDto> existLibDtoMap, Map<Long, LeadsBindingInfo> leadsBindingInfoMap,
                                    Map<Long, List<DeptLib>> leadsIdDeptLib, Map<Long, String> userNameMap,
                                    Map<Long, String> bindingDeptNameMap) {
        dto.setId(lead.getNum());
        dto.setName(lead.getName());
        dto.setLeadsNum(leadsRelatedInfo.getLeadsId2NumMap().get(lead.getLeadsLibId()));
        // When the business has list mobile encryption on, all five phone fields go through
        // MobileUtils.encryptMobile; otherwise they are copied as stored.
        if (sysConfigService.listMobileEncry(lead.getBizId())) {
            dto.setMobile(MobileUtils.encryptMobile(lead.getMobile()));
            dto.setMobile1(MobileUtils.encryptMobile(lead.getMobile1()));
            dto.setMobile2(MobileUtils.encryptMobile(lead.getMobile2()));
            dto.setMobile3(MobileUtils.encryptMobile(lead.getMobile3()));
            dto.setMobile4(MobileUtils.encryptMobile(lead.getMobile4()));
        } else {
            dto.setMobile(lead.getMobile());
            dto.setMobile1(lead.getMobile1());
            dto.setMobile2(lead.getMobile2());
            dto.setMobile3(lead.getMobile3());
            dto.setMobile4(lead.getMobile4());
        }
        dto.setAllocType(EnumConstant.from(AllocType.getType(lead.getAllocType())));
        dto.setArea(leadsRelatedInfo.getAreaMap().get(lead.getAreaId()));
        ProductLineDto productLineDto = leadsRelatedInfo.getProductLineMap().get(lead.getProductLineId());
        if (productLineDto != null) {
            dto.setProductLineName(productLineDto.getName());
            dto.setProductLineNum(productLineDto.getNum());
        }
        dto.setChannelName(leadsRelatedInfo.getChannelMap().get(lead.getChannelId()));
        dto.setSourceType(EnumSourceConstant.from(SourceType.getType(lead.getSourceType())));
        // Any source type value of 2 or more is shown as API, replacing the mapping made on the
        // line above.
        if (lead.getSourceType() >= 2) {
            dto.setSourceType(EnumSourceConstant.from(SourceType.API));
        }
        dto.setImportTime(lead.getCreateTime());
        dto.setAllocTime(lead.getAllocTime());
        dto.setTagNames(leadsRelatedInfo.getLeadTagMap().get(lead.getLeadsLibId()));

        // The import user name is looked up in userMap by createBy.
        dto.setImportUserName(leadsRelatedInfo.getUserMap().get(lead.getCreateBy()));
        LeadsFollowRecord leadsFollowRecord = leadsRelatedInfo.getLeadsFollowRecordMap().get(lead.getLeadsLibId());
        if (leadsFollowRecord != null) {
            dto.setFollowTime(leadsFollowRecord.getCreateTime());
            dto.setFollowContent(leadsFollowRecord.getFollowContent());
        }
        dto.setAbandonedReason(lead.getAbandonedReason());
        // The allocTo target shows the user name when an allocTo user id is set, and only
        // otherwise the department full name. These maps are filled only when getLeadsRelatedInfo
        // was asked for allocTo users and nodes.
        if (lead.getAllocToUserId() != null) {
            dto.setAllocToTargetName(leadsRelatedInfo.getUserMap().get(lead.getAllocToUserId()));
        } else if (lead.getAllocToDeptId() != null) {
            dto.setAllocToTargetName(leadsRelatedInfo.getDeptMap().get(lead.getAllocToDeptId()));
        }
        // The cleaning member and their department both come from allocById; allocByIdDeptMap is
        // keyed by that user id, not by node id.
        if (lead.getAllocById() != null) {
            dto.setCleanOutMem(leadsRelatedInfo.getUserMap().get(lead.getAllocById()));
            dto.setCleanOutDept(leadsRelatedInfo.getAllocByIdDeptMap().get(lead.getAllocById()));
        }
        dto.setCustomerNum(lead.getCustomerNum());
        // Without a customer record, the three association flags default to 0.
        if (customerLib != null) {
            dto.setIsAssociateWework(customerLib.getIsAssociateWework());
            dto.setIsAssociateApplet(customerLib.getIsAssociateMini());
            dto.setIsAssociateOfficial(customerLib.getIsAssociateOfficial());
        } else {
            dto.setIsAssociateWework(0);
            dto.setIsAssociateApplet(0);
            dto.setIsAssociateOfficial(0);
        }
        AppCalledRespDto calledRespDto = calledRespDtoMap.get(lead.getMobile());
        if (calledRespDto != null) {
            dto.setCallCount(calledRespDto.getCallCount());
            dto.setSuccessCount(calledRespDto.getSuccessCount());
            dto.setLatestCallDuration(calledRespDto.getLatestCallDuration());
            dto.setLatestCallTime(calledRespDto.getLatestCallTime());
            dto.setVoiceUrl(calledRespDto.getVoiceUrl());
        }
        // Missing order data gives a count of 0 and amounts of 0L instead of nulls.
        CustomerOrderAmount orderAmount = customerOrderMap.get(lead.getCustomerId());
        if (orderAmount != null) {
            dto.setOrderCount(orderAmount.getOrderCount());
            dto.setOrderCollectAmount(orderAmount.getPaidAmount());
            dto.setOrderRefundAmount(orderAmount.getRefundAmount());
        } else {
            dto.setOrderCount(0);
            dto.setOrderCollectAmount(0L);
            dto.setOrderRefundAmount(0L);
        }

        dto.setLibTypeStrs(collectLibs(existLibDtoMap, lead.getLeadsLibId()));
        LeadsBindingInfo bindingInfo = leadsBindingInfoMap.get(lead.getLeadsLibId());
        List<DeptLib> deptLibList = leadsIdDeptLib.get(lead.getLeadsLibId());
        // A user binding takes precedence and supplies the user name and binding time. Otherwise
        // the first department-library row supplies the department name and its create time.
        if (bindingInfo != null) {
            dto.setBindingName(userNameMap.get(bindingInfo.getBindingUserId()));
            dto.setBindingTime(bindingInfo.getBindingTime());
        } else if (CollectionUtils.isNotEmpty(deptLibList)) {
            DeptLib deptLib = deptLibList.get(0);
            dto.setBindingTime(deptLib.getCreateTime());
            dto.setBindingName(bindingDeptNameMap.get(deptLib.getDeptId()));
        }

    }

    /**
     * Maps one lead's library flags to display labels in a fixed order: unallocated, public,
     * abandoned, department, temp, private, contract. Only a flag equal to 1 adds a label, and a
     * lead with no ExistLibDto gets an empty list.
     */
    private List<String> collectLibs(Map<Long, ExistLibDto> leadsId2existLibDto, Long leadsId) {
        ExistLibDto existLibDto = leadsId2existLibDto.get(leadsId);
        List<String> libs = Lists.newArrayList();
        if (existLibDto != null) {
            if (existLibDto.getInUnAlloc() == 1) {
                libs.add(LeadsType.UN_ALLOC_CUSTOMER.getDesc());
            }
            if (existLibDto.getInPub() == 1) {
                libs.add(LeadsType.PUBLIC_LIB.getDesc());
            }
            if (existLibDto.getInAbandon() == 1) {
                libs.add(LeadsType.ABANDON_LIB.getDesc());
            }
            if (existLibDto.getInDept() == 1) {
                libs.add(LeadsType.DEPT_LIB.getDesc());
            }
            if (existLibDto.getInTemp() == 1) {
                libs.add(LeadsType.TEMP_LIB.getDesc());
            }
            if (existLibDto.getInPrivate() == 1) {
                libs.add(LeadsType.PRIVATE_LIB.getDesc());
            }
            if (existLibDto.getInContract() == 1) {
                libs.add(LeadsType.CONTRACT_LIB.getDesc());
            }
        }
        return libs;
    }

    /**
     * Runs the paged raw-leads query and gathers the names and extras the rows refer to, with one
     * batch call per kind. The flags add optional ids: import tasks, latest follow records,
     * allocBy user names, allocTo user names and allocTo department names. Area, product line,
     * channel and import-user names, allocBy departments, tags and leads numbers are loaded for
     * every call with rows.
     */
    private LeadsRelatedInfo getLeadsRelatedInfo(Long bizId, RawLeadsQueryDto rawLeadsQueryDto,
                                                 boolean includingTask, boolean includingTrackedRecord, boolean includingAllocByUser,
                                                 boolean includingAllocToUser, boolean includingAllocToNode) {
        PageDto pageDto = rawLeadsQueryDto.getPageDto();
        // PageHelper applies this page to the next query on the thread, so nothing may run between
        // startPage and queryList. The returned Page carries the total row count.
        PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize());
        Page<RawLeadsLib> leads = rawLeadsLibMapper.queryList(rawLeadsQueryDto);
        // The total count and the current page size go back into the PageDto, which in the list
        // callers is the request's own object.
        pageDto.setCount((int) leads.getTotal());
        pageDto.setCurPageCount(leads.size());

        LeadsRelatedInfo leadsRelatedInfo = new LeadsRelatedInfo();
        leadsRelatedInfo.setLeads(leads);
        Set<Long> leadIds = Sets.newHashSet(); // 线索
        Set<String> areaIds = Sets.newHashSet(); // 区域
        Set<Long> productLineIds = Sets.newHashSet(); // 产品线
        Set<Long> channelIds = Sets.newHashSet(); // 渠道
        Set<Long> taskIds = Sets.newHashSet(); // 任务
        Set<Long> userIds = Sets.newHashSet(); // 用户
        Set<Long> allocToDeptIds = Sets.newHashSet(); // 部门
        Set<Long> allocByIds = Sets.newHashSet();
        // Ids are gathered into sets so each lookup sends every distinct value once. For example,
        // ten rows from two channels cause one channel call with two ids.
        for (RawLeadsLib lead : leads) {
            leadIds.add(lead.getLeadsLibId());
            areaIds.add(lead.getAreaId());
            productLineIds.add(lead.getProductLineId());
            channelIds.add(lead.getChannelId());
            userIds.add(lead.getImportUserId());
            if (includingTask) {
                taskIds.add(lead.getImportTaskId());
            }
            if (includingAllocByUser) {
                userIds.add(lead.getAllocById());
            }
            if (includingAllocToUser) {
                userIds.add(lead.getAllocToUserId());
            }
            if (includingAllocToNode) {
                allocToDeptIds.add(lead.getAllocToDeptId());
            }
            allocByIds.add(lead.getAllocById());
        }
        // allocBy users are resolved to node ids and then node names, giving a map from user id to
        // department name. A user whose node has no name maps to null.
        if (CollectionUtils.isNotEmpty(allocByIds)) {
            List<UserSimpleInfo> userInfos = userService.getUserInfoByIds(allocByIds);
            Set<Long> deptIds = userInfos.stream().map(it -> it.getNodeId()).collect(Collectors.toSet());
            Map<Long, String> deptIdMap = nodeService.getNameByIds(bizId, deptIds);
            Map<Long, String> allocByIdOfDeptMap = Maps.newHashMap();
            for (UserSimpleInfo info : userInfos) {
                allocByIdOfDeptMap.put(info.getId(), deptIdMap.get(info.getNodeId()));
            }
            leadsRelatedInfo.setAllocByIdDeptMap(allocByIdOfDeptMap);
        }

        if (CollectionUtils.isNotEmpty(areaIds)) {
            leadsRelatedInfo.setAreaMap(areaService.getFullNames(areaIds));
        }
        // Product lines are taken from the full map in productLineService and kept only when
        // found, so an unknown product line id leaves no entry.
        if (CollectionUtils.isNotEmpty(productLineIds)) {
            Map<Long, ProductLineDto> productMap = productLineService.getProductMap();
            productLineIds.forEach(productLineId -> {
                ProductLineDto productLineDto = productMap.get(productLineId);
                if (productLineDto != null) {
                    leadsRelatedInfo.getProductLineMap().put(productLineId, productLineDto);
                }
            });
        }
        if (CollectionUtils.isNotEmpty(channelIds)) {
            // Collectors.toMap rejects null values and duplicate keys, so each returned channel
            // and import task must have a name and a distinct id.
            List<ChannelDto> channels = channelService.getByIds(bizId, channelIds);
            leadsRelatedInfo.setChannelMap(
                    channels.stream().collect(Collectors.toMap(ChannelDto::getId, ChannelDto::getName)));
        }
        if (CollectionUtils.isNotEmpty(taskIds)) {
            List<ImportTask> importTasks = importTaskMapper.getByIds(bizId, taskIds);
            leadsRelatedInfo.setTaskMap(
                    importTasks.stream().collect(Collectors.toMap(ImportTask::getId, ImportTask::getName)));
        }
        if (CollectionUtils.isNotEmpty(userIds)) {
            leadsRelatedInfo.setUserMap(userService.getNameByIds(userIds));
        }
        if (CollectionUtils.isNotEmpty(allocToDeptIds)) {
            leadsRelatedInfo.setDeptMap(nodeService.getFullNameByIds(bizId, allocToDeptIds));
        }
        // Tags and leads numbers are fetched for all leads ids. leadsId2NumMap supplies the
        // leadsNum shown next to the raw lead's own num.
        if (CollectionUtils.isNotEmpty(leadIds)) {
            leadsRelatedInfo.getLeadTagMap().putAll(leadsTagService.getByLeadsIds(bizId, leadIds));
            leadsRelatedInfo.getLeadsId2NumMap().putAll(leadsLibMapper.getByIds(bizId, leadIds).stream().collect(Collectors.toMap(a -> a.getId(), a -> a.getNum())));
            if (includingTrackedRecord) {
                leadsRelatedInfo.setLeadsFollowRecordMap(followService.queryLatestByLeadsIds(bizId, leadIds));
            }
        }
        return leadsRelatedInfo;
    }

    @Override
    public List<AllocLeadsResp> transferredList(Long bizId, LeadsCommonReq req) {
        log.info("query transferred leads list with bizId={}, req={}, operatorId={}", bizId, req,
                LoginUtils.getCurrentUserId());
        List<LeadsCommonResp> commonResps =
                commonList(bizId, req, AllocType.PRIVATE.getValue(), AllocType.DEPARTMENT.getValue());
        List<AllocLeadsResp> result = Lists.newArrayList();
        commonResps.forEach(a -> result.add(BeanUtil.convert(a, AllocLeadsResp.class)));
        return result;
    }

    /**
     * Shared list for raw leads already processed into the given alloc types. Rows are limited to
     * the caller's sales areas when the business has the sales-area switch on, filtered by
     * allocation target according to the alloc types, and restricted to the CUSTOMER_ALLOC process
     * source. They are then enriched the same way as in unAllocList.
     */
    private List<LeadsCommonResp> commonList(Long bizId, LeadsCommonReq req, Integer... allocTypes) {
        SalesAreaSwitch salesAreaSwitch = sysConfigService.getSalesAreaSwitch(bizId);

        List<SalesAreaPair> salesAreaPairs = Lists.newArrayList();
        if (salesAreaSwitch.isOpen()) {
            Map<Long, Set<String>> userManageAreaMap =
                    salesAreaRulesService.getUserManageAreaMap(bizId, LoginUtils.getCurrentUserId());
            if (!MapUtils.isNotEmpty(userManageAreaMap)) {
                return Lists.newArrayList();
            }
            for (Long plId : userManageAreaMap.keySet()) {
                userManageAreaMap.get(plId)
                        .forEach(areaId -> salesAreaPairs.add(SalesAreaPair.of(plId, areaService.getPrefix(areaId))));
            }
        }

        // As in unAllocList, a fresh PageDto is put on the request so the paging totals have an
        // object to land in.
        PageDto pageDto = req.getPageDto();
        if (pageDto == null) {
            req.setPageDto(new PageDto());
        }
        RawLeadsQueryDto rawLeadsQueryDto = fromLeadsCommonReq(req, bizId);
        if (CollectionUtils.isNotEmpty(req.getImportByIds())) {
            List<Long> userIds = userService.getIdsByNums(bizId, req.getImportByIds());
            if (CollectionUtils.isEmpty(userIds)) {
                return Lists.newArrayList();
            }
            rawLeadsQueryDto.setImportByIds(userIds);
        }

        List<Integer> allocTypeList = Lists.newArrayList(allocTypes);
        // For PRIVATE or DEPARTMENT lists, the department and user filters match the allocation
        // target directly, through allocToDeptId and allocToUserId.
        if (allocTypeList.contains(AllocType.PRIVATE.getValue()) || allocTypeList
                .contains(AllocType.DEPARTMENT.getValue())) {
            if (StringUtils.isNotBlank(req.getDeptId())) {
                rawLeadsQueryDto.setAllocToDeptId(nodeService.getIdByNum(bizId, req.getDeptId()));
            }
            if (StringUtils.isNotBlank(req.getUserId())) {
                rawLeadsQueryDto.setAllocToUserId(userService.getIdByNum(req.getUserId()));
            }
        }
        // For AUTO_ALLOC, a department filter is expanded to the ids of users on that node and
        // matched against allocToUserIds. A user filter still matches allocToUserId.
        if (allocTypeList.contains(AllocType.AUTO_ALLOC.getValue())) {
            if (StringUtils.isNotBlank(req.getDeptId())) {
                Set<Long> userIds = userService.queryIdsByNodeIds(Lists.newArrayList(
                        nodeService.getIdByNum(bizId, req.getDeptId())));
                rawLeadsQueryDto.setAllocToUserIds(userIds);
            }

            if (StringUtils.isNotBlank(req.getUserId())) {
                rawLeadsQueryDto.setAllocToUserId(userService.getIdByNum(req.getUserId()));
            }
        }
        if (StringUtils.isNotBlank(req.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(req.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                return Lists.newArrayList();
            }
            rawLeadsQueryDto.setContactIds(contactIds);
        }
        rawLeadsQueryDto.setAllocTypes(allocTypeList);
        rawLeadsQueryDto.setSalesAreaPairs(salesAreaPairs);
        rawLeadsQueryDto.setProcessSource(RawLeadsProcessSource.CUSTOMER_ALLOC.getType());
        // Follow records and allocTo user and department names are loaded here, but not import
        // task names or allocBy user names.
        LeadsRelatedInfo leadsRelatedInfo = getLeadsRelatedInfo(bizId, rawLeadsQueryDto,
                false, true, false, true, true);

        Page<RawLeadsLib> leads = leadsRelatedInfo.getLeads();
        if (CollectionUtils.isEmpty(leads)) {
            return Collections.emptyList();
        }
        List<Long> customerLibIds =
                leadsRelatedInfo.getLeads().stream().map(it -> it.getCustomerId()).collect(Collectors.toList());
        List<CustomerLib> customerLibs = customerLibMapper.selectBatchIds(customerLibIds);
        Map<Long, CustomerLib> customerLibMap =
                customerLibs.stream().collect(Collectors.toMap(CustomerLib::getId, Function.identity()));
        List<String> mobiles = leadsRelatedInfo.getLeads().stream().map(it -> it.getMobile())
                .collect(Collectors.toList());
        AppCalledReqDto callRequest = new AppCalledReqDto();
        callRequest.setBizId(bizId);
        callRequest.setPhones(mobiles);
        callRequest.setUserType(0);
        List<AppCalledRespDto> callList = scrmCallService.callCount(callRequest);
        Map<String, AppCalledRespDto> calledRespDtoMap =
                callList.stream().collect(Collectors.toMap(AppCalledRespDto::getPhone, Function.identity()));

        List<Long> leadsIds = leads.stream().map(it -> it.getLeadsLibId()).collect(Collectors.toList());
        List<LeadsBindingInfo> leadsBindingInfos = leadsBindingInfoMapper.selectByLeadsIds(bizId, leadsIds);
        Map<Long, LeadsBindingInfo> leadsIdBindingMap = Maps.newHashMap();
        List<Long> userIds = leadsBindingInfos.stream().map(it -> it.getBindingUserId()).collect(Collectors.toList());
        Map<Long, String> userNameMap = scrmUserService.getNameByIds(userIds);
        for (LeadsBindingInfo bindingInfo : leadsBindingInfos) {
            leadsIdBindingMap.put(bindingInfo.getLeadsId(), bindingInfo);
        }

        List<ExistLibDto> existLibDtos = leadsLibMapper.queryExistsLib(bizId, Lists.newArrayList(leadsIds));
        Map<Long, ExistLibDto> existLibDtoMap =
                existLibDtos.stream().collect(Collectors.toMap(ExistLibDto::getLeadsId, Function.identity()));

        Map<Long, List<DeptLib>> leadsIdDeptLib = deptLibMapper.selectByLeadsIds(bizId, leadsIds)
                .stream().collect(Collectors.groupingBy(a -> a.getLeadsId()));
        Set<Long> deptIds = Sets.newHashSet();
        for (List<DeptLib> deptLibs : leadsIdDeptLib.values()) {
            deptIds.addAll(deptLibs.stream().map(it -> it.getDeptId()).collect(Collectors.toSet()));
        }
        Map<Long, String> bindingDeptNameMap = nodeService.getNameByIds(bizId, deptIds);

        Map<Long, CustomerOrderAmount> customerOrderMap =
                userLeadsService.queryCustomerOrderAmount(bizId, null, Sets.newHashSet(customerLibIds));

        List<LeadsCommonResp> result = Lists.newArrayList();

        leads.forEach(lead -> {
            LeadsCommonResp commonResp = new LeadsCommonResp();
            CustomerLib customerLib = customerLibMap.get(lead.getCustomerId());
            setCommonLeadsInfo(lead, commonResp, leadsRelatedInfo, customerLib, calledRespDtoMap, customerOrderMap,
                    existLibDtoMap, leadsIdBindingMap, leadsIdDeptLib, userNameMap, bindingDeptNameMap);

            LeadsBindingInfo bindingInfo = leadsIdBindingMap.get(lead.getLeadsLibId());
            if (bindingInfo != null) {
                commonResp.setBindingName(userNameMap.get(bindingInfo.getBindingUserId()));
                commonResp.setBindingTime(bindingInfo.getBindingTime());
            }
            result.add(commonResp);
        });
        return result;
    }

    @Override
    public List<AllocLeadsResp> systemAllocList(Long bizId, LeadsCommonReq req) {
        log.info("query systemAlloc leads list with bizId={} and req={}", bizId, req);
        List<LeadsCommonResp> commonResps = commonList(bizId, req, AllocType.AUTO_ALLOC.getValue());
        List<AllocLeadsResp> result = Lists.newArrayList();
        commonResps.forEach(a -> result.add(BeanUtil.convert(a, AllocLeadsResp.class)));
        return result;
    }

    @Override
    public List<AbandonLeadsResp> abandonedList(Long bizId, LeadsCommonReq req) {
        log.info("query abandoned leads list with bizId={} and req={}", bizId, req);
        List<LeadsCommonResp> commonResps = commonList(bizId, req, AllocType.ABANDON.getValue());
        List<AbandonLeadsResp> result = Lists.newArrayList();
        commonResps.forEach(a -> result.add(BeanUtil.convert(a, AbandonLeadsResp.class)));
        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void shuffle(Long bizId, LeadsShuffleReq req) {
        log.info("process raw leads with bizId={}, req={}, operatorId={}", bizId, req, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getId()), "线索ID为空");

        AllocType allocType = AllocType.getType(req.getAllocType());
        Preconditions.checkArgument(allocType != null, "分配类型不合法");
        // PRIVATE and DEPARTMENT need a target number, and DEPARTMENT also needs the department
        // library enabled for the business.
        if (allocType == AllocType.PRIVATE || allocType == AllocType.DEPARTMENT) {
            Preconditions.checkArgument(req.getAllocToId() != null, "分配对象ID为空");

            if (allocType == AllocType.DEPARTMENT) {
                Preconditions.checkArgument(leadsOperateService.isDeptLibEnabled(bizId), "部门库没有启用，无法分配到部门");
            }
        }

        RawLeadsLib rawLead = rawLeadsLibMapper.getByNum(req.getId(), bizId);
        if (rawLead == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "待分配不存在");
        }
        // A lead with a positive allocById may be handled only by a user who manages that allocBy
        // user; a null, zero or negative allocById skips the check.
        if (rawLead.getAllocById() != null && rawLead.getAllocById() > 0) {
            if (!userRoleCommonService.getManageUserIds().contains(rawLead.getAllocById())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "没有操作权限");
            }
        }

        // A lead whose alloc type is no longer CUSTOMER_SERVICE is rejected as already cleaned.
        if (rawLead.getAllocType() != AllocType.CUSTOMER_SERVICE.getValue()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索已经被清洗");
        }

        // These changes stay in memory until updateById near the end, which runs after the
        // transfer, tag, follow and stage calls.
        rawLead.setAllocType(req.getAllocType());
        rawLead.setStageId(req.getStageId());
        rawLead.setRemark(req.getRemark());
        rawLead.setAllocTime(new Date());
        rawLead.setProcessSource(RawLeadsProcessSource.CUSTOMER_ALLOC.getType());
        LeadsLib leadsLib = leadsLibMapper.selectById(rawLead.getLeadsLibId());
        if (leadsLib == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }

        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);
        // Only the abandon branch fills leadsToEsModel, using the abandon-library rows that
        // leadsDiscard returns. The other branches push a model carrying just bizId.
        if (allocType == AllocType.ABANDON) {
            rawLead.setAbandonedReason(req.getAbandonedReason());
            List<AbandonLib> abandonLibList = transferService.leadsDiscard(Lists.newArrayList(leadsLib.getNum()),
                    req.getAbandonedReason(), LoginUtils.getCurrentUser());
            leadsToEsServiceImp.convertAbandonToUpdateModel(abandonLibList, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
        } else if (allocType == AllocType.AUTO_ALLOC) {
            leadsLibMapper.updateStatus(bizId, Lists.newArrayList(rawLead.getLeadsLibId()),
                    LeadsStatus.AUTO_ALLOC.getValue());
        } else if (allocType == AllocType.DEPARTMENT) {
            String num = req.getAllocToId();
            Long deptId = nodeService.getIdByNum(bizId, num);
            BindingToDeptLibReqDto reqDto = BindingToDeptLibReqDto.builder().toDeptId(deptId)
                    .leadsIds(Lists.newArrayList(rawLead.getLeadsLibId()))
                    .fromLeadsType(LeadsType.LEADS.getValue())
                    .bizId(bizId).build();
            transferService.bindToDeptLib(reqDto, LoginUtils.getCurrentUser());
            rawLead.setAllocToDeptId(deptId);
            leadsTagService.allocByRawLeadsLibs(bizId, Lists.newArrayList(rawLead));
        } else if (allocType == AllocType.PRIVATE) {
            String num = req.getAllocToId();
            Long userId = userService.getIdByNum(num);
            BindingReqDto bindingReqDto = BindingReqDto.builder()
                    .leadsIdList(Lists.newArrayList(rawLead.getLeadsLibId()))
                    .fromLeadsType(LeadsType.LEADS.getValue())
                    .toLeadsType(LeadsType.TEMP_LIB.getValue())
                    .toBindingUserId(userId)
                    .validateSalesArea(false)
                    .operatorType(OperatorType.SHUFFLE_ALLOC)
                    .build();
            transferService.binding(bindingReqDto, LoginUtils.getCurrentUser());
            rawLead.setAllocToUserId(userId);
            leadsTagService.allocByRawLeadsLibs(bizId, Lists.newArrayList(rawLead));
        }
        // Requested tags are saved first, then the lead's stored tags are read back and appended
        // to tagIds. tagIds is the request's own list, so the append changes req.getTagIds() as
        // well.
        leadsTagService.save(bizId, Lists.newArrayList(rawLead.getLeadsLibId()), req.getTagIds(), true);
        List<LeadsTag> tagList = leadsTagMapper.getByLeasIds(bizId, Collections.singleton(leadsLib.getId()));
        Map<Long, List<String>> leadId2TagIdMap = tagList.stream().collect(
                Collectors.groupingBy(LeadsTag::getLeadsId,
                        Collectors.mapping(LeadsTag::getTagId, Collectors.toList())));
        List<String> tagIds = req.getTagIds();
        if (leadId2TagIdMap.containsKey(leadsLib.getId())) {
            List<String> existTagIds = leadId2TagIdMap.get(leadsLib.getId());
            if (CollectionUtils.isNotEmpty(existTagIds)) {
                tagIds.addAll(existTagIds);
            }
        }
        // A follow record is always written here, using the stage and remark just set on the raw
        // lead.
        followService.follow(leadsLib.getNum(), req.getFollowType(), rawLead.getStageId(),
                rawLead.getRemark(), tagIds, req.getFollowContent(),
                null, "", "", "", 0, req.getCallRecordNum());

        // The stage is updated only when the request gives one.
        if (req.getStageId() != null) {
            leadsStageService.updateStage(bizId, Lists.newArrayList(rawLead.getLeadsLibId()),
                    req.getStageId(), req.getRemark(), null, null
            );
        }
        // The raw lead row is written after every other step, and then the model goes to
        // doDbLeadsToEs.
        rawLeadsLibMapper.updateById(rawLead);
        log.info("leadsDiscard: doDbLeadsToEs, bizId:{}, leadsToEsModel:{}", bizId, leadsToEsModel);
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchShuffle(Long bizId, LeadsShuffleReq req) {
        log.info("process raw leads with bizId={}, req={}, operatorId={}", bizId, req, LoginUtils.getCurrentUserId());
        // ids must be non-empty even when isSelectAll is 1.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(req.getIds()), "线索ID为空");
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        AllocType allocType = AllocType.getType(req.getAllocType());
        Preconditions.checkArgument(allocType != null, "分配类型不合法");
        // DEPARTMENT needs a target and the department library enabled.
        if (allocType == AllocType.DEPARTMENT) {
            Preconditions.checkArgument(req.getAllocToId() != null, "请选择转交部门");
            Preconditions.checkArgument(leadsOperateService.isDeptLibEnabled(bizId), "部门库没有启用，无法分配到部门");
        }
        Set<String> userNums = Sets.newHashSet();
        // PRIVATE targets are the union of the listed user numbers and every user under the listed
        // departments, descendant nodes included. An empty union is rejected.
        if (allocType == AllocType.PRIVATE) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(req.getUserIds()) || CollectionUtils.isNotEmpty(req.getDeptIds()), "请选择转交对象");
            if (CollectionUtils.isNotEmpty(req.getUserIds())) {
                userNums.addAll(req.getUserIds());
            }
            if (CollectionUtils.isNotEmpty(req.getDeptIds())) {
                Set<String> userNumsByDeptIds = getUserByDeptNum(bizId, req.getDeptIds());
                if (CollectionUtils.isNotEmpty(userNumsByDeptIds)) {
                    userNums.addAll(userNumsByDeptIds);
                }
            }
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(userNums), "无转交对象");
        }

        List<RawLeadsLib> rawLeads = null;
        // In select-all mode the filter is parsed from the selectParams JSON and re-run by
        // selectAllRawLeadsByParams, which returns at most one page of SELECT_ALL_PAGE_SIZE rows.
        // A parse failure becomes a PARAM_ERROR.
        if (NumberUtils.INTEGER_ONE.equals(req.getIsSelectAll())) {
            Preconditions.checkArgument(StringUtils.isNotBlank(req.getSelectParams()), "真全选参数不能为空");
            LeadsCommonReq leadsCommonReq;
            try {
                leadsCommonReq = JacksonUtil.str2Obj(req.getSelectParams(), LeadsCommonReq.class);
            } catch (Exception ex) {
                log.info("batchShuffle,selectParams:{}解析成LeadsCommonReq对象失败", req.getSelectParams());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "全选筛选条件参数不正确");
            }
            rawLeads = selectAllRawLeadsByParams(leadsCommonReq, bizId);
        } else {
            rawLeads = rawLeadsLibMapper.getByNumList(req.getIds(), bizId);
        }
        if (CollectionUtils.isEmpty(rawLeads)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }
        // A single lead outside CUSTOMER_SERVICE fails the whole batch before anything is written.
        rawLeads.forEach(a -> Preconditions.checkArgument(a.getAllocType() == AllocType.CUSTOMER_SERVICE.getValue(), "线索已经被清洗"));
        Set<Long> allocByIds = Sets.newHashSet();
        List<Long> rawLeadsIds = Lists.newArrayList();
        List<Long> leadsIds = Lists.newArrayList();
        Map<Long, List<Long>> pId2LeadsIdsMap = new HashMap<>();

        List<RawLeadsLib> newRawLibs = Lists.newArrayList();
        // One pass collects raw ids, leads ids, leads ids per product line and positive allocBy
        // ids. It also sets every in-memory row to PUBLIC, with a new alloc time, update fields
        // and the requested stage. Those in-memory values are persisted only by
        // batchUpdateAllocType in the PUBLIC branch; the other branches write through updateByIds.
        for (RawLeadsLib rawLeadsLib : rawLeads) {
            rawLeadsIds.add(rawLeadsLib.getId());
            leadsIds.add(rawLeadsLib.getLeadsLibId());
            List<Long> lIds = pId2LeadsIdsMap.getOrDefault(rawLeadsLib.getProductLineId(), Lists.newArrayList());
            lIds.add(rawLeadsLib.getLeadsLibId());
            pId2LeadsIdsMap.put(rawLeadsLib.getProductLineId(), lIds);
            if (rawLeadsLib.getAllocById() != null && rawLeadsLib.getAllocById() > 0L) {
                allocByIds.add(rawLeadsLib.getAllocById());
            }
            // 批量更新状态
            rawLeadsLib.setAllocType(AllocType.PUBLIC.getValue());
            rawLeadsLib.setAllocTime(new Date());
            rawLeadsLib.setUpdateTime(new Date());
            rawLeadsLib.setUpdateBy(userInfo.getId());
            rawLeadsLib.setStageId(req.getStageId());
            newRawLibs.add(rawLeadsLib);
        }
        // Permission is checked once for all distinct allocBy ids, and one unmanaged id rejects
        // the batch.
        if (!userRoleCommonService.getManageUserIds().containsAll(allocByIds)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在线索无操作权限");
        }

        Long stageId = req.getStageId();
        List<LeadsLib> leadsLibList = leadsLibMapper.getByIds(bizId, leadsIds);
        // 跟进内容不为空才写跟进记录
        if (StringUtils.isNotBlank(req.getFollowContent())) {
            List<LeadsTag> tagList = leadsTagMapper.getByLeasIds(bizId, leadsIds);
            Map<Long, List<String>> leadId2TagIdMap = tagList.stream().collect(
                    Collectors.groupingBy(LeadsTag::getLeadsId,
                            Collectors.mapping(LeadsTag::getTagId, Collectors.toList())));
            for (LeadsLib leadsLib : leadsLibList) {
                // A null request tag list stays null unless the lead has stored tags.
                List<String> tagIds = req.getTagIds() == null ? null : new ArrayList<>(req.getTagIds());
                if (leadId2TagIdMap.containsKey(leadsLib.getId())) {
                    List<String> existTagIds = leadId2TagIdMap.get(leadsLib.getId());
                    if (CollectionUtils.isNotEmpty(existTagIds)) {
                        if (tagIds == null) {
                            tagIds = new ArrayList<>();
                        }
                        tagIds.addAll(existTagIds);
                    }
                }
                followService.follow(leadsLib.getNum(), req.getFollowType(), req.getStageId(), req.getRemark(), tagIds,
                        req.getFollowContent(), null, "", "", "", 0, req.getCallRecordNum());
            }
        }

        //废弃和公海的es转换
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);
        // leadsDiscard moves the leads into the abandon library and its rows fill the model. A
        // single update then gives all raw rows the ABANDON type, the reason, the stage and the
        // CUSTOMER_ALLOC source.
        if (allocType == AllocType.ABANDON) {
            List<AbandonLib> abandonLibList = transferService.leadsDiscard(leadsLibList.stream().map(a -> a.getNum()).collect(Collectors.toList()),
                    req.getAbandonedReason(), LoginUtils.getCurrentUser());
            leadsToEsServiceImp.convertAbandonToUpdateModel(abandonLibList, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
            rawLeadsLibMapper.updateByIds(bizId, stageId, allocType.getValue(), req.getAbandonedReason(), null, null, RawLeadsProcessSource.CUSTOMER_ALLOC.getType(), new Date(), rawLeadsIds);
        } else if (allocType == AllocType.AUTO_ALLOC) {
            leadsLibMapper.updateStatus(bizId, leadsIds, LeadsStatus.AUTO_ALLOC.getValue());
            rawLeadsLibMapper.updateByIds(bizId, stageId, allocType.getValue(), null, null, null, RawLeadsProcessSource.CUSTOMER_ALLOC.getType(), new Date(), rawLeadsIds);
        } else if (allocType == AllocType.PUBLIC) {
            log.info("batch shffer to public newRawLibs: {}, leadsIds: {}", newRawLibs, leadsIds);
            if (CollectionUtils.isNotEmpty(newRawLibs)) {
                // Rows are written in chunks of ONE_THOUSAND; for example, 2500 rows give three
                // calls of 1000, 1000 and 500.
                Lists.partition(newRawLibs, ConstantField.ONE_THOUSAND).forEach(part -> rawLeadsLibMapper.batchUpdateAllocType(part));
            }

            List<PublicLib> newPublicList = Lists.newArrayList();
            List<String> publibLibNums = Lists.newArrayList();
            for (Long newLeadsId : leadsIds) {
                PublicLib publicLib = new PublicLib();
                String num = idGen.getNum();
                publicLib.setNum(num);
                publicLib.setBizId(bizId);
                publicLib.setCorpId(userInfo.getCorpId());
                publicLib.setLeadsId(newLeadsId);
                publicLib.setFromLibType(LeadsType.LEADS.getValue());
                publicLib.setLastBindingUserId(-1L);
                publicLib.setCreateBy(userInfo.getId());
                publicLib.setCreateTime(new Date());
                publicLib.setUpdateBy(userInfo.getId());
                publicLib.setUpdateTime(new Date());
                newPublicList.add(publicLib);
                publibLibNums.add(num);
            }
            log.info("batch shffer to public newPublicList: {}", newPublicList);
            Lists.partition(newPublicList, ConstantField.ONE_THOUSAND).forEach(
                    part -> publicLibMapper.insertList(part)
            );
            //查出新增的公海库客户
            List<PublicLib> insertPublicList = publicLibMapper.selectList(
                    Wrappers.<PublicLib>query()
                            .eq("biz_id", bizId)
                            .in("num", publibLibNums)
            );
            //转换为es的保存模型
            leadsToEsServiceImp.convertPublicToUpdateModel(insertPublicList, leadsToEsModel, LeadsToEsModel.BuildModelType.INSERT);
            LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder().leadsIds(leadsIds)
                    .fromLeadsType(LeadsType.LEADS.getValue())
                    .toLeadsType(LeadsType.PUBLIC_LIB.getValue())
                    .toBindingUserId(-1L)
                    .operatorType(OperatorType.RELEASE)
                    .build();
            log.info("batch shffer to public  leadsTransferLogReqDto: {}", leadsTransferLogReqDto);
            transferLogService.saveTransferLogList(leadsTransferLogReqDto, userInfo, new Date());

        } else {
            // allocToDeptId and allocToUserId stay null unless the DEPARTMENT or PRIVATE branch
            // sets them.
            Long allocToDeptId = null;
            Long allocToUserId = null;
            Map<Long, List<Long>> userId2LeadsIds = Maps.newHashMap();
            // Leads are dealt round-robin to the target users, taken group by group in the HashMap
            // order of pId2LeadsIdsMap. The index is advanced before use, so with users [A, B, C]
            // the leads go to B, C, A, B and so on. With a single user, every lead goes to that
            // user.
            if (allocType == AllocType.PRIVATE) {
                // 平均分配到用户
                List<UserSimpleInfo> userSimpleInfoList = userService.getUserInfoByNums(userNums);
                if (CollectionUtils.isNotEmpty(userSimpleInfoList)) {
                    List<Long> userIds = userSimpleInfoList.stream().map(UserSimpleInfo::getId).collect(Collectors.toList());
                    List<Long> allLeadIds = Lists.newArrayList();
                    for (Long productLineId : pId2LeadsIdsMap.keySet()) {
                        List<Long> leadIds = pId2LeadsIdsMap.get(productLineId);
                        allLeadIds.addAll(leadIds);
                    }
                    log.info("batchShuffle get userIds: {}, allLeadIds: {}, pId2LeadsIdsMap: {}", userIds, allLeadIds, pId2LeadsIdsMap);
                    int j = 0;
                    for (Long lId : allLeadIds) {
                        j++;
                        if (j == userIds.size()) {
                            j = 0;
                        }
                        allocToUserId = userIds.get(j);
                        List<Long> userLeadsIds;
                        if (userId2LeadsIds.containsKey(allocToUserId)) {
                            userLeadsIds = userId2LeadsIds.get(allocToUserId);
                        } else {
                            userLeadsIds = Lists.newArrayList();
                        }
                        userLeadsIds.add(lId);
                        userId2LeadsIds.put(allocToUserId, userLeadsIds);
                    }
                    // Each user gets one binding call that moves their leads into the temp library
                    // as SHUFFLE_ALLOC, with the sales-area check off.
                    for (Map.Entry<Long, List<Long>> entry : userId2LeadsIds.entrySet()) {
                        BindingReqDto bindingReqDto = BindingReqDto.builder().leadsIdList(entry.getValue())
                                .fromLeadsType(LeadsType.LEADS.getValue())
                                .toLeadsType(LeadsType.TEMP_LIB.getValue())
                                .toBindingUserId(entry.getKey())
                                .validateSalesArea(false)
                                .operatorType(OperatorType.SHUFFLE_ALLOC)
                                .build();
                        transferService.binding(bindingReqDto, LoginUtils.getCurrentUser());
                    }
                }
            }
            // All leads are bound to the one department library in a single call.
            if (allocType == AllocType.DEPARTMENT) {
                String num = req.getAllocToId();
                allocToDeptId = nodeService.getIdByNum(bizId, num);
                BindingToDeptLibReqDto reqDto = BindingToDeptLibReqDto.builder().leadsIds(leadsIds)
                        .toDeptId(allocToDeptId)
                        .fromLeadsType(LeadsType.LEADS.getValue())
                        .bizId(bizId).build();
                transferService.bindToDeptLib(reqDto, LoginUtils.getCurrentUser());
            }
            // Below TWENTY raw leads, tag allocation runs inline; at TWENTY or more it goes to
            // executeService. Work on a pool thread runs outside this transaction, and its
            // exceptions are only logged.
            if (rawLeads.size() < ConstantField.TWENTY) {
                leadsTagService.allocByRawLeadsLibs(bizId, rawLeads);
            } else {
                List<RawLeadsLib> finalRawLeads = rawLeads;
                Thread callerThread = Thread.currentThread();
                executeService.execute(() -> {
                    // Under CallerRunsPolicy the task may run on this same thread. BizTableContext
                    // is therefore set and cleared only on a pool thread, which leaves the
                    // caller's own context untouched.
                    boolean async = Thread.currentThread() != callerThread;
                    try {
                        if (async) {
                            BizTableContext.putBizId(bizId);
                        }
                        leadsTagService.allocByRawLeadsLibs(bizId, finalRawLeads);
                    } catch (Exception ex1) {
                        log.error("异步执行allocByRawLeadsLibs失败", ex1);
                    } finally {
                        if (async) {
                            BizTableContext.clear();
                        }
                    }
                });
            }
            // The first update gives every raw row the alloc type, stage, source and department.
            // allocToUserId here is the last user picked in the loop, or null. For PRIVATE, the
            // loop below then rewrites each user's rows with that user's id.
            rawLeadsLibMapper.updateByIds(bizId, stageId, allocType.getValue(), null, allocToUserId,
                    allocToDeptId, RawLeadsProcessSource.CUSTOMER_ALLOC.getType(), new Date(), rawLeadsIds);
            for (Map.Entry<Long, List<Long>> entry : userId2LeadsIds.entrySet()) {
                Set<Long> userLeadsIdSet = Sets.newHashSet(entry.getValue());
                // Leads ids are mapped back to raw row ids by filtering rawLeads. For example, a
                // user holding leads {11, 12} updates exactly the raw rows whose leadsLibId is 11
                // or 12.
                List<Long> userRawLeadsIds = rawLeads.stream()
                        .filter(a -> userLeadsIdSet.contains(a.getLeadsLibId()))
                        .map(RawLeadsLib::getId).collect(Collectors.toList());
                rawLeadsLibMapper.updateByIds(bizId, stageId, allocType.getValue(), null, entry.getKey(),
                        allocToDeptId, RawLeadsProcessSource.CUSTOMER_ALLOC.getType(), new Date(), userRawLeadsIds);
            }
        }

        // The stage is updated inline for fewer than TWENTY leads. Larger sets go to the pool in
        // chunks of ONE_THOUSAND, with the same thread check as the tag step.
        if (stageId != null) {
            if (leadsIds.size() < ConstantField.TWENTY) {
                leadsStageService.updateStage(bizId, leadsIds, req.getStageId(), req.getRemark(), null, null);
            } else {
                List<RawLeadsLib> finalRawLeads = rawLeads;
                Thread callerThread = Thread.currentThread();
                executeService.execute(() -> {
                    boolean async = Thread.currentThread() != callerThread;
                    try {
                        if (async) {
                            BizTableContext.putBizId(bizId);
                        }
                        Lists.partition(leadsIds, ConstantField.ONE_THOUSAND).forEach(
                                part -> leadsStageService
                                        .updateStage(bizId, part, req.getStageId(), req.getRemark(),
                                                null, null
                                        )
                        );
                    } catch (Exception ex1) {
                        log.error("异步执行updateStage失败", ex1);
                    } finally {
                        if (async) {
                            BizTableContext.clear();
                        }
                    }
                });
            }
        }
        // Requested tags are saved for all leads on this thread. The model, filled only by the
        // abandon and public branches, is pushed last.
        leadsTagService.save(bizId, leadsIds, req.getTagIds(), true);
        log.info("batchShuffle: doDbLeadsToEs, bizId:{}, leadsToEsModel:{}", bizId, leadsToEsModel);
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void transfer(Long bizId, LeadsMoveReq req) {
        log.info("move raw leads with bizId={}, req={}, operatorId={}", bizId, req, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(req.getIds()), "选择的线索ID为空");
        // Target user numbers are required in both modes, and ids are required too, even in
        // select-all mode.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(req.getUserIds()), "选择转移的人员ID为空");

        List<RawLeadsLib> leads = null;
        if (NumberUtils.INTEGER_ONE.equals(req.getIsSelectAll())) {
            Preconditions.checkArgument(StringUtils.isNotBlank(req.getSelectParams()), "全选参数不能为空");
            LeadsCommonReq leadsCommonReq;
            try {
                leadsCommonReq = JacksonUtil.str2Obj(req.getSelectParams(), LeadsCommonReq.class);
            } catch (Exception ex) {
                log.info("transfer,selectParams:{}解析成LeadsCommonReq对象失败", req.getSelectParams());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "全选参数不合法");
            }
            leads = selectAllRawLeadsByParams(leadsCommonReq, bizId);
        } else {
            leads = rawLeadsLibMapper.getByNumList(req.getIds(), bizId);
        }
        if (CollectionUtils.isEmpty(leads)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }
        Set<Long> allocByIds = leads.stream()
                .map(RawLeadsLib::getAllocById)
                .filter(a -> a != null && a > 0L)
                .collect(Collectors.toSet());
        if (!userRoleCommonService.getManageUserIds().containsAll(allocByIds)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在线索无操作权限");
        }

        // Only user numbers found by getUserInfoByNums get ids. The loops below walk the request's
        // own list, so a number missing from the result maps to null through userIdMap.
        List<UserSimpleInfo> userSimpleInfoList = userService.getUserInfoByNums(req.getUserIds());
        if (CollectionUtils.isEmpty(userSimpleInfoList)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "转移人员不存在");
        }
        List<String> userIds = req.getUserIds();
        Map<String, Long> userIdMap = userSimpleInfoList.stream()
                .collect(Collectors.toMap(UserSimpleInfo::getNum, UserSimpleInfo::getId));

        // An allocType of null or 1 means an even split: lead i goes to user i mod n. For example,
        // five leads and users [A, B] give A, B, A, B, A.
        if (req.getAllocType() == null || req.getAllocType() == 1) {
            // 平均分配
            for (int i = 0; i < leads.size(); i++) {
                RawLeadsLib lead = leads.get(i);
                String userNum = userIds.get(i % userIds.size());
                Long userId = userIdMap.get(userNum);
                lead.setAllocById(userId);
            }
        } else {
            // 个数分配比重
            List<Integer> allocRatio = req.getAllocRatio();
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(allocRatio), "个数分配比重为空");
            Preconditions.checkArgument(userIds.size() == allocRatio.size(), "目标与分配比重不一致");

            Integer cursor = 0;
            for (int i = 0; i < allocRatio.size(); i++) {
                Integer ratio = allocRatio.get(i);
                Integer offset = cursor + ratio;
                // Checked before subList, so an offset past the end fails with the business
                // message instead of an IndexOutOfBoundsException.
                Preconditions.checkArgument(leads.size() >= offset, "分配总数与客户数量不一致");
                List<RawLeadsLib> toBindingLeadss = leads.subList(cursor, offset);
                cursor += ratio;
                List<Long> leadsIds = toBindingLeadss.stream().map(RawLeadsLib::getId).collect(Collectors.toList());
                for (RawLeadsLib lead : leads) {
                    if (leadsIds.contains(lead.getId())) {
                        lead.setAllocById(userIdMap.get(userIds.get(i)));
                    }
                }
            }
            log.info("alloc allocRatio={},cursor={},leads={}", allocRatio, cursor, leads);
            // cursor is an Integer; == against the int size unboxes it, so this compares values.
            Preconditions.checkArgument(cursor == leads.size(), "分配总数与客户数量不一致");
        }

        // All leads with their newly assigned allocById are passed to batchUpdateAllocByIds in one
        // call.
        rawLeadsLibMapper.batchUpdateAllocByIds(leads);
    }

    /**
     * Re-runs the unallocated-list filter, narrowing manageable users as unAllocList does, to
     * fetch up to SELECT_ALL_PAGE_SIZE raw leads for select-all operations. It returns null when
     * the department or user filter leaves no manageable user, and an empty list when importer
     * numbers resolve to nothing. It throws when the belongs-user filter finds no contacts.
     */
    private List<RawLeadsLib> selectAllRawLeadsByParams(LeadsCommonReq req, Long bizId) {
        PageDto pageDto = new PageDto();
        // The page size comes from a fresh local PageDto, not from the request; the page number is
        // whatever a new PageDto holds.
        pageDto.setPageSize(ConstantField.SELECT_ALL_PAGE_SIZE);
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        manageUserIds.add(-1L);
        if (StringUtils.isNotBlank(req.getDeptId())) {
            Set<Long> userIds = userService.queryIdsByNodeIds(Lists.newArrayList(
                    nodeService.getIdByNum(bizId, req.getDeptId())));
            manageUserIds.retainAll(userIds);
            if (CollectionUtils.isEmpty(manageUserIds)) {
                return null;
            }
        }
        if (StringUtils.isNotBlank(req.getUserId())) {
            Long allocById = userService.getIdByNum(req.getUserId());
            if (!manageUserIds.contains(allocById)) {
                return null;
            }
            manageUserIds = Sets.newHashSet(allocById);
        }
        RawLeadsQueryDto rawLeadsQueryDto = fromLeadsCommonReq(req, bizId);
        if (CollectionUtils.isNotEmpty(req.getImportByIds())) {
            List<Long> userIds = userService.getIdsByNums(bizId, req.getImportByIds());
            if (CollectionUtils.isEmpty(userIds)) {
                return Lists.newArrayList();
            }
            rawLeadsQueryDto.setImportByIds(userIds);
        }
        rawLeadsQueryDto.setAllocByIds(manageUserIds);
        rawLeadsQueryDto.setImportTaskName(req.getImportTaskName());
        rawLeadsQueryDto.setAllocType(AllocType.CUSTOMER_SERVICE.getValue());
        if (StringUtils.isNotBlank(req.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(req.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                        "根据好友成员未查询到客户");
            }
            rawLeadsQueryDto.setContactIds(contactIds);
        }
        // The local page starts right before queryList so that PageHelper limits this query and no
        // other.
        PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize());
        return rawLeadsLibMapper.queryList(rawLeadsQueryDto);
    }

    /**
     * Resolves department numbers to the numbers of every user in those departments or in any
     * descendant node. Empty input, or departments without users, give an empty set.
     */
    private Set<String> getUserByDeptNum(Long bizId, List<String> deptIds) {
        log.info("getUserByDeptNum: bizId:{}, deptIds:{}", bizId, deptIds);
        if (CollectionUtils.isEmpty(deptIds)) {
            log.info("getUserByDeptNum: deptIds为空");
            return Sets.newHashSet();
        }
        Map<String, Long> deptNumIdMap = nodeService.getIdByNums(bizId, deptIds);
        Set<Long> subNodeIds = nodeService.getPosterityIds(deptNumIdMap.values(), bizId);
        Set<Long> deptUserIds = scrmUserService.queryIdsByNodeIds(subNodeIds);
        if (CollectionUtils.isEmpty(deptUserIds)) {
            log.info("getUserByDeptNum: deptIds为空, bizId:{}, deptIds:{}, subNodeIds:{}", bizId, deptIds,
                    subNodeIds);
            return Sets.newHashSet();
        }
        List<UserSimpleInfo> simpleInfos = scrmUserService.getUserInfoByIds(deptUserIds);
        Set<String> userNums = simpleInfos.stream().map(UserSimpleInfo::getNum).collect(Collectors.toSet());
        log.info("getUserByDeptNum: bizId:{}, deptIds:{}, subNodeIds:{}, userNums:{}", bizId, deptIds, subNodeIds,
                userNums);
        return userNums;
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void transferRelease(LeadsShuffleReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        LeadsToEsModel model = new LeadsToEsModel();
        model.setBizId(bizId);

        log.info("transferRelease bizId={}, req={}", bizId, req);
        // ids must be non-empty even when select-all is used.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(req.getIds()), "选择的线索ID为空");
        List<RawLeadsLib> rawLeads = null;
        if (NumberUtils.INTEGER_ONE.equals(req.getIsSelectAll())) {
            Preconditions.checkArgument(StringUtils.isNotBlank(req.getSelectParams()), "真全选参数不能为空");
            LeadsCommonReq leadsCommonReq;
            try {
                leadsCommonReq = JacksonUtil.str2Obj(req.getSelectParams(), LeadsCommonReq.class);
            } catch (Exception ex) {
                log.info("transferRelease:{}解析成LeadsCommonReq对象失败", req.getSelectParams());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "全选筛选条件参数不正确");
            }
            rawLeads = selectAllRawLeadsByParams(leadsCommonReq, bizId);
        } else {
            rawLeads = rawLeadsLibMapper.getByNumList(req.getIds(), bizId);
        }
        if (CollectionUtils.isEmpty(rawLeads)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }

        // A single lead outside CUSTOMER_SERVICE fails the whole release before anything is
        // written.
        rawLeads.forEach(a -> Preconditions.checkArgument(a.getAllocType() == AllocType.CUSTOMER_SERVICE.getValue(), "线索已经被清洗"));
        Set<Long> allocByIds = Sets.newHashSet();
        List<Long> leadsIds = Lists.newArrayList();
        List<RawLeadsLib> newRawLibs = Lists.newArrayList();
        for (RawLeadsLib rawLeadsLib : rawLeads) {
            leadsIds.add(rawLeadsLib.getLeadsLibId());
            if (rawLeadsLib.getAllocById() != null && rawLeadsLib.getAllocById() > 0L) {
                allocByIds.add(rawLeadsLib.getAllocById());
            }
            // 批量更新状态
            rawLeadsLib.setAllocType(AllocType.PUBLIC.getValue());
            newRawLibs.add(rawLeadsLib);
        }
        if (!userRoleCommonService.getManageUserIds().containsAll(allocByIds)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在线索无操作权限");
        }


        // Rows are written in chunks of ONE_THOUSAND.
        Lists.partition(newRawLibs, ConstantField.ONE_THOUSAND).forEach(part -> rawLeadsLibMapper.batchUpdateAllocType(part));

        List<PublicLib> newPublicList = Lists.newArrayListWithExpectedSize(leadsIds.size());
        for (Long newLeadsId : leadsIds) {
            PublicLib publicLib = new PublicLib();
            publicLib.setNum(idGen.getNum());
            publicLib.setBizId(bizId);
            publicLib.setCorpId(userInfo.getCorpId());
            publicLib.setLeadsId(newLeadsId);
            publicLib.setFromLibType(LeadsType.LEADS.getValue());
            publicLib.setLastBindingUserId(-1L);
            publicLib.setCreateBy(userId);
            publicLib.setCreateTime(new Date());
            publicLib.setUpdateBy(userId);
            publicLib.setUpdateTime(new Date());

            newPublicList.add(publicLib);
        }
        // Each chunk is inserted and then read back by its own generated nums, so there is one
        // select per chunk. For example, 2500 leads give three inserts and three selects, all
        // feeding the same model.
        Lists.partition(newPublicList, ConstantField.ONE_THOUSAND).forEach(part -> {
            publicLibMapper.insertList(part);
            //查出新增的公海库客户
            List<String> publibLibNums = part.stream().map(item -> item.getNum()).collect(Collectors.toList());
            List<PublicLib> publicLibs = publicLibMapper.selectList(
                    Wrappers.<PublicLib>query()
                            .eq("biz_id", bizId)
                            .in("num", publibLibNums)
            );
            leadsToEsServiceImp.convertPublicToUpdateModel(publicLibs, model, LeadsToEsModel.BuildModelType.INSERT);
        });
        // The log records the move from LEADS to PUBLIC_LIB for every leads id, with binding user
        // -1 and operator type RELEASE.
        LeadsTransferLogReqDto leadsTransferLogReqDto = LeadsTransferLogReqDto.builder().leadsIds(leadsIds)
                .fromLeadsType(LeadsType.LEADS.getValue())
                .toLeadsType(LeadsType.PUBLIC_LIB.getValue())
                .toBindingUserId(-1L)
                .operatorType(OperatorType.RELEASE)
                .build();

        transferLogService.saveTransferLogList(leadsTransferLogReqDto, userInfo, new Date());
        // The model is pushed after all database writes in the method.
        leadsToEsServiceImp.doDbLeadsToEs(model);
    }
}
