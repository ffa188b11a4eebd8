/*
 * Loads, assembles and moves sales leads for one business. Read paths collect the leads first,
 * whether by customer lookup, an Elasticsearch-backed page or a SQL global search. They then
 * gather every related id into sets, resolve those sets with one bulk call per source, and build
 * one response object per lead (or per library entry) from the resulting maps. Write paths turn
 * page selections into leads ids or library numbers and pass them to TransferService to bind or
 * release, or to LeadsTagService to attach tags. Tag saves for larger batches go to a small
 * private thread pool. Apart from that pool, the class keeps no state between calls; each request
 * works only on the maps it builds.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.constants.ConstantField;
import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.TagGroupPair;
import cn.mirevo.crm.common.dto.conf.GuideConf;
import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.common.dto.conf.RemainLibCapacityDto;
import cn.mirevo.crm.common.dto.conf.SalesAreaSwitch;
import cn.mirevo.crm.common.dto.follow.FollowRecordMsg;
import cn.mirevo.crm.common.dto.follow.FollowSimpleRespDto;
import cn.mirevo.crm.common.dto.transfer.BindingReqDto;
import cn.mirevo.crm.common.dto.transfer.DeptLibBindingReqDto;
import cn.mirevo.crm.common.dto.transfer.ReleaseReqDto;
import cn.mirevo.crm.common.enums.AttachTagType;
import cn.mirevo.crm.common.enums.EnumSourceConstant;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.enums.YnEnum;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.common.utils.MobileUtils;
import cn.mirevo.crm.common.utils.NamedThreadFactory;
import cn.mirevo.crm.common.utils.StopWatchDto;
import cn.mirevo.crm.dal.config.entity.LeadsTransferRules;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.dto.BusinessQuery;
import cn.mirevo.crm.dal.dto.DeptLeadsDto;
import cn.mirevo.crm.dal.dto.EsLeads;
import cn.mirevo.crm.dal.dto.ExistLibDto;
import cn.mirevo.crm.dal.dto.GlobalSearchQuery;
import cn.mirevo.crm.dal.dto.GlobalSearchWildResultDto;
import cn.mirevo.crm.dal.dto.LeadsBindingCountDto;
import cn.mirevo.crm.dal.dto.LeadsDeptQueryDto;
import cn.mirevo.crm.dal.dto.LeadsPublicQueryDto;
import cn.mirevo.crm.dal.dto.PublicLeadsDto;
import cn.mirevo.crm.dal.dto.SalesAreaPair;
import cn.mirevo.crm.dal.dto.SearchResultDto;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsExtInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsFollowRecord;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.AbandonLibMapper;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsFollowRecordMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.dal.order.dto.CustomerOrderAmount;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.dal.wework.mapper.WeworkContactRelationMapper;
import cn.mirevo.crm.sal.conf.service.LeadsTransferRulesService;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.SalesAreaRulesService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.FollowRecordMsgService;
import cn.mirevo.crm.sal.follow.service.FollowService;
import cn.mirevo.crm.sal.leads.LeadsCommonResp;
import cn.mirevo.crm.sal.leads.LeadsManageResp;
import cn.mirevo.crm.sal.leads.LeadsSearchResp;
import cn.mirevo.crm.sal.leads.PublicLeadsResp;
import cn.mirevo.crm.sal.leads.dto.LeadsTagQueryDto;
import cn.mirevo.crm.sal.leads.dto.LeadsTagQueryResultDto;
import cn.mirevo.crm.sal.leads.dto.req.GlobalSearchEsDto;
import cn.mirevo.crm.sal.leads.dto.req.GlobalSearchReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsBatchTagsReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsBindReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsBindingQueryReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsCommonReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsMobileReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsReleaseReq;
import cn.mirevo.crm.sal.leads.dto.req.PublicLeadsQueryReq;
import cn.mirevo.crm.sal.leads.dto.req.TempListReqDto;
import cn.mirevo.crm.sal.leads.dto.resp.ContractLeadsListDto;
import cn.mirevo.crm.sal.leads.dto.resp.GlobalSearchResultDto;
import cn.mirevo.crm.sal.leads.dto.resp.LeadsBaseResp;
import cn.mirevo.crm.sal.leads.dto.resp.TempLeadsListDto;
import cn.mirevo.crm.sal.leads.dto.resp.UnAllocLeadsResp;
import cn.mirevo.crm.sal.leads.service.BusinessQueryService;
import cn.mirevo.crm.sal.leads.service.GlobalLeadsService;
import cn.mirevo.crm.sal.leads.service.LeadsCommonService;
import cn.mirevo.crm.sal.leads.service.LeadsManageService;
import cn.mirevo.crm.sal.leads.service.LeadsOperateService;
import cn.mirevo.crm.sal.leads.service.LeadsService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.crm.sal.leads.service.PublicLeadsService;
import cn.mirevo.crm.sal.leads.service.UserLeadsService;
import cn.mirevo.crm.sal.transfer.service.TransferService;
import cn.mirevo.customer.center.dto.req.follow.FollowInfoDto;
import cn.mirevo.customer.center.dto.req.follow.FollowQueryParams;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.resp.CustomerOrderAmountResq;
import cn.mirevo.customer.center.dto.resp.FollowResp;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.enums.CustomerIdType;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.common.utils.lang.BeanUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.enums.StageType;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmCallService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.req.AppCalledReqDto;
import com.kuaike.scrm.common.service.dto.resp.AppCalledRespDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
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
 * Spring singleton, so every field is shared by all concurrent requests. The only mutable one is
 * the executor; the rest are injected collaborators. Two pairs of fields point at the same service
 * types: userService and scrmUserService are both ScrmUserService, and ccCustomerOrderService and
 * customerOrderService are both CcCustomerOrderService. Different methods reach through different
 * names.
 */
@Service
public class LeadsOperateServiceImpl implements LeadsOperateService {
    private static final Logger log = LoggerFactory.getLogger(LeadsOperateServiceImpl.class);

    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private LeadsTagService leadsTagService;
    /**
     * Same service type as scrmUserService below. buildLeadsInfo and the global searches use this
     * reference for bulk user-name lookups.
     */
    @Autowired
    private ScrmUserService userService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private ScrmChannelService channelService;
    @Autowired
    private ProductLineService productLineService;
    @Autowired
    private TransferService transferService;
    @Autowired
    private LeadsTransferRulesService leadsTransferRulesService;
    @Autowired
    private AreaService areaService;
    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private ScrmStageService stageService;
    @Autowired
    private DeptLibMapper deptLibMapper;
    @Autowired
    private PublicLibMapper publicLibMapper;
    @Autowired
    private AbandonLibMapper abandonLibMapper;
    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Autowired
    private CustomerLibMapper customerLibMapper;
    @Autowired
    private FollowService followService;

    @Resource
    private FollowRecordMsgService followRecordMsgService;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Autowired
    private CcCustomerFollowRecordService ccCustomerFollowRecordService;
    @Autowired
    private LeadsFollowRecordMapper leadsFollowRecordMapper;
    @Autowired
    private RawLeadsLibMapper rawLeadsLibMapper;
    @Autowired
    private SalesAreaRulesService salesAreaRulesService;
    @Autowired
    private LeadsManageService leadsManageService;
    @Autowired
    private UserLeadsService userLeadsLibService;
    /**
     * Used only by queryCustomerOrderAmount to sum order totals per customer number. The global
     * search reaches the same service type through customerOrderService.
     */
    @Autowired
    private CcCustomerOrderService  ccCustomerOrderService;
    @Autowired
    private ScrmCallService scrmCallService;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private BusinessQueryService businessQueryService;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private LeadsCommonService leadsCommonService;
    @Autowired
    private LeadsService leadsService;
    @Autowired
    private PublicLeadsService publicLeadsService;
    @Autowired
    private GlobalLeadsService globalLeadsService;
    @Autowired
    private CcCustomerOrderService customerOrderService;
    @Autowired
    private LeadsExtInfoMapper leadsExtInfoMapper;
    @Autowired
    private LeadsTagMapper leadsTagMapper;

    /**
     * Fixed pool of four threads: core equals max, so the ten-second keep-alive never retires a
     * thread. Up to 1000 tasks wait in the deque. Once the deque is full, CallerRunsPolicy runs
     * the task on the submitting thread instead of rejecting it. attachTags relies on this when it
     * checks which thread it is running on.
     */
    private final ExecutorService executeService = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(1000),
            new NamedThreadFactory("LeadsOperateService"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Resolves customers from one of three filters, pages their leads and expands them into rows
     * through buildLeadsInfo. That produces one row per raw record, binding, dept, public or
     * abandon entry, so a lead in no library yields no row. When req carries a PageDto, the page
     * count and total are written back into that same object for the caller to read.
     */
    @Override
    public List<LeadsSearchResp> search(Long bizId, LeadsMobileReq req) {
        log.info("search leads with bizId={}, req={}, operatorId={}", bizId, req, LoginUtils.getCurrentUserId());
        String mobile = req.getMobile();
        String name = req.getName();
        String query = req.getQuery();
        // With no filter at all the method returns an empty mutable list instead of paging every
        // lead of the business.
        if (StringUtils.isBlank(mobile) && StringUtils.isBlank(name) && StringUtils.isBlank(query)) {
            return Lists.newArrayList();
        }
        // The three filters do not combine: each non-blank one replaces customerIds, so the last
        // one wins. Example: with both name and mobile given, the mobile lookup decides. If that
        // mobile matches no customer, customerIds becomes null and the search returns empty, even
        // though the name matched.
        List<Long> customerIds = null;
        if (StringUtils.isNotBlank(name)) {
            List<CustomerLib> customers = customerLibMapper.selectListByName(bizId, name);
            customerIds = customers.stream().map(CustomerLib::getId).collect(Collectors.toList());
        }
        if (StringUtils.isNotBlank(mobile)) {
            CustomerLib customer = customerLibMapper.selectByMobile(bizId, mobile);
            customerIds = customer == null ? null : Lists.newArrayList(customer.getId());
        }
        if (StringUtils.isNotBlank(query)) {
            List<CustomerLib> customers = customerLibMapper.selectListByQuery(bizId, query);
            customerIds = customers.stream().map(CustomerLib::getId).collect(Collectors.toList());
        }

        // Covers both a null list (mobile not found) and an empty one (no name or query match),
        // and stops before any lead query.
        if (CollectionUtils.isEmpty(customerIds)) {
            log.info("customer not found, bizId={}, query={}", bizId, query);
            return Collections.emptyList();
        }
        // The PageDto goes to the mapper, so leadsLibList is at most one page. The count query
        // below uses the same customer ids to get the total.
        List<LeadsLib> leadsLibList = leadsLibMapper.selectByCustomerIds(bizId, customerIds, req.getPageDto());
        if (CollectionUtils.isEmpty(leadsLibList)) {
            log.info("leads lib not found, bizId={}, customerIds={}", bizId, customerIds);
            return Collections.emptyList();
        }

        // Paging figures are set only when the caller asked for a page. curPageCount is the size
        // of this page, and count is the total the mapper reports for all pages.
        if (req.getPageDto() != null) {
            Long count = leadsLibMapper.countByCustomerIds(bizId, customerIds, req.getPageDto());
            req.getPageDto().setCurPageCount(leadsLibList.size());
            req.getPageDto().setCount(count.intValue());
        }

        // These ids drive five bulk queries, one per related table, instead of one query per lead.
        List<Long> ids = leadsLibList.stream().map(LeadsLib::getId).collect(Collectors.toList());
        List<RawLeadsLib> rawLeadsLibList = rawLeadsLibMapper.selectByLeadsIds(bizId, ids);
        // Grouping by leads id lets buildLeadsInfo fetch a lead's entries with a map lookup. A
        // lead with no rows in a table is simply absent from that map.
        Map<Long, List<RawLeadsLib>> rawLeadsMap = rawLeadsLibList.stream().collect(Collectors.groupingBy(RawLeadsLib::getLeadsLibId));

        List<LeadsBindingInfo> bindingInfoList = leadsBindingInfoMapper.selectByLeadsIds(bizId, ids);
        Map<Long, List<LeadsBindingInfo>> leadsBindingInfoMap = bindingInfoList.stream().collect(Collectors.groupingBy(LeadsBindingInfo::getLeadsId));

        List<DeptLib> deptLibList = deptLibMapper.selectByLeadsIds(bizId, ids);
        Map<Long, List<DeptLib>> deptLibMap = deptLibList.stream().collect(Collectors.groupingBy(DeptLib::getLeadsId));

        List<AbandonLib> abandonLibList = abandonLibMapper.selectByLeadsIds(bizId, ids);
        Map<Long, List<AbandonLib>> abandonLibMap = abandonLibList.stream().collect(Collectors.groupingBy(AbandonLib::getLeadsId));

        List<PublicLib> publicLibList = publicLibMapper.selectByLeadsIds(bizId, ids);
        Map<Long, List<PublicLib>> publicLibMap = publicLibList.stream().collect(Collectors.groupingBy(PublicLib::getLeadsId));

        // 组装数据
        return buildLeadsInfo(leadsLibList, bizId, leadsBindingInfoMap, deptLibMap, abandonLibMap, publicLibMap, rawLeadsMap, LeadsSearchResp.class);
    }

    /**
     * Narrower form of search. It matches a single customer by exact mobile, takes all of that
     * customer's leads unpaged and loads only their binding records. Every other library map
     * passed on is empty, so the result holds one row per binding and nothing for leads without a
     * binding.
     */
    @Override
    public List<LeadsSearchResp> searchBindings(Long bizId, String mobile) {
        log.info("search binding leads with bizId={}, mobile={}, operatorId={}", bizId, mobile, LoginUtils.getCurrentUserId());
        if (StringUtils.isBlank(mobile)) {
            return Lists.newArrayList();
        }

        CustomerLib customer = customerLibMapper.selectByMobile(bizId, mobile);
        if (customer == null) {
            log.info("customer not found, bizId={}, mobile={}", bizId, mobile);
            return Collections.emptyList();
        }
        Long customerId = customer.getId();
        List<LeadsLib> leadsLibList = leadsLibMapper.selectByCustomerId(bizId, customerId);
        if (CollectionUtils.isEmpty(leadsLibList)) {
            log.info("leads lib not found, bizId={}, customerId={}", bizId, customerId);
            return Collections.emptyList();
        }

        List<Long> ids = leadsLibList.stream().map(LeadsLib::getId).collect(Collectors.toList());
        List<LeadsBindingInfo> bindingInfoList = leadsBindingInfoMapper.selectByLeadsIds(bizId, ids);
        Map<Long, List<LeadsBindingInfo>> leadsBindingInfoMap = bindingInfoList.stream().collect(Collectors.groupingBy(LeadsBindingInfo::getLeadsId));

        return buildLeadsInfo(leadsLibList, bizId, leadsBindingInfoMap, Collections.emptyMap(),
                Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), LeadsSearchResp.class);
    }

    /**
     * Builds the response rows in three passes. First it walks the leads and collects every area,
     * user, channel, dept, stage, mobile and customer id. Then it resolves each set with one bulk
     * call. Finally it fills one template per lead and copies it once per raw record, binding,
     * dept, public and abandon entry, letting specify add the entry's own fields. Example: a lead
     * with two bindings and one public entry yields three rows. cls must have a public no-arg
     * constructor.
     */
    @Override
    public <T extends LeadsCommonResp> List<T> buildLeadsInfo(List<LeadsLib> leadsLibList, Long bizId,
                                                              Map<Long, List<LeadsBindingInfo>> leadsBindingInfoMap,
                                                              Map<Long, List<DeptLib>> deptLibMap,
                                                              Map<Long, List<AbandonLib>> abandonLibMap,
                                                              Map<Long, List<PublicLib>> publicLibMap,
                                                              Map<Long, List<RawLeadsLib>> rawLeadsMap, Class<T> cls) {
        // Rows for all leads and all their library entries go into this one list, in lead order
        // and then in the order raw, binding, dept, public, abandon.
        List<T> result = Lists.newArrayList();

        // 获取关联的数据DTO
        Set<String> areaIds = Sets.newHashSet();
        Set<Long> userIds = Sets.newHashSet();
        Set<Long> channelIds = Sets.newHashSet();
        Set<Long> deptIds = Sets.newHashSet();
        Set<Long> stageIds = Sets.newHashSet();
        Set<Long> ids = Sets.newHashSet();
        Set<String> mobiles = Sets.newHashSet();
        Set<String> customerNums = Sets.newHashSet();
        Set<Long> customerIds = Sets.newHashSet();
        // Pure collection pass: nothing is resolved here, so every lookup below runs once for the
        // whole batch, not once per lead.
        for (LeadsLib leadsLib : leadsLibList) {
            ids.add(leadsLib.getId());
            areaIds.add(leadsLib.getAreaId());
            channelIds.add(leadsLib.getChannelId());
            userIds.add(leadsLib.getCreateBy());
            userIds.add(leadsLib.getMarketUserId());
            stageIds.add(leadsLib.getStageId());

            // Flattens the whole dept map, not just this lead's entry. The set absorbs the
            // repeats, so deptIds ends up holding every dept id in the map whatever the number of
            // leads.
            if (MapUtils.isNotEmpty(deptLibMap)) {
                deptIds.addAll(deptLibMap.values().stream().flatMap(Collection::stream).map(DeptLib::getDeptId).collect(Collectors.toList()));
            }

            // Binding users and binding stages are gathered too, because binding rows show the
            // bound user and override the stage with the binding's own stage further down.
            if (MapUtils.isNotEmpty(leadsBindingInfoMap)) {
                userIds.addAll(leadsBindingInfoMap.values().stream().flatMap(Collection::stream).map(LeadsBindingInfo::getBindingUserId).collect(Collectors.toSet()));
                stageIds.addAll(leadsBindingInfoMap.values().stream().flatMap(Collection::stream).map(LeadsBindingInfo::getStageId).collect(Collectors.toSet()));
            }

            // Only non-blank customer numbers go on to the customer-center follow query and the
            // union-id lookup. Leads without one get no shared follow count.
            if (StringUtils.isNotBlank(leadsLib.getCustomerNum())) {
                customerNums.add(leadsLib.getCustomerNum());
            }
            if (Objects.nonNull(leadsLib.getCustomerId())){
                customerIds.add(leadsLib.getCustomerId());
            }

            // The primary mobile is added as it is, even when blank. The four extra slots are
            // added only when non-blank. The set removes numbers shared between leads, so each
            // phone is queried once in the call and follow lookups.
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
        }

        // Each lookup returns a map keyed by the id collected above. Later code reads them with
        // get or getOrDefault, so a missing key just leaves a field unset.
        Map<Long, List<String>> tagMap = leadsTagService.getByLeadsIds(bizId, ids);
        Map<String, String> areaMap = areaService.getFullNames(areaIds);
        // Collectors.toMap throws IllegalStateException if the user service returns the same id
        // twice. It relies on one UserSimpleInfo per id.
        Map<Long, UserSimpleInfo> userMap = userService.getUserInfoByIds(userIds).stream().collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity()));
        Map<Long, ProductLineDto> productMap = productLineService.getProductMap();
        Map<Long, String> channelMap = channelService.getNameByIds(bizId, channelIds);
        Map<Long, String> deptMap = nodeService.getNameByIds(bizId, deptIds);
        Map<Long, StageDto> stageMap = stageService.getMapByIds(bizId, stageIds);
        // Order totals are keyed by customer id. See queryCustomerOrderAmount for how several
        // customer numbers of one customer are merged.
        Map<Long, CustomerOrderAmount> customerId2OrderAmount = queryCustomerOrderAmount(bizId, customerIds);
        // One call-count request for every collected phone of the batch. The per-lead totals are
        // added up later from the returned per-phone figures by callStatistic.
        AppCalledReqDto callRequest = new AppCalledReqDto();
        callRequest.setBizId(bizId);
        callRequest.setPhones(Lists.newArrayList(mobiles));
        callRequest.setUserType(0);
        List<AppCalledRespDto> calledRespDtos = scrmCallService.callCount(callRequest);
        Map<String, AppCalledRespDto> phoneCallStatistic = Maps.newHashMap();
        // Keyed by phone; toMap would throw if the call service returned the same phone twice. An
        // empty or null response leaves the map empty, and every lead then counts zero calls.
        if (CollectionUtils.isNotEmpty(calledRespDtos)) {
            phoneCallStatistic = calledRespDtos.stream().collect(Collectors.toMap(a -> a.getPhone(), a -> a));
        }

        // Follow records are fetched only when there are leads. They use the logged-in user's
        // business id and user id, not the bizId argument, and the exclusion flag is the inverse
        // of the multi-follow-share setting.
        Map<Long, List<LeadsFollowRecord>> tempFollowMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(ids)) {
            //获取跟进不计多人共享数据的配置,计多人共享数据为false，不计多人共享 则为true
            boolean exculudeOthers = !followService.multifollowShare(LoginUtils.getCurrentUserBizId());
            tempFollowMap = followService.followRecordMap(LoginUtils.getCurrentUserBizId(), LoginUtils.getCurrentUserId(),exculudeOthers,ids);
        }
        // Copied into effectively final locals so the forEach lambda below can capture them. The
        // same applies to finalPhoneCallStatistic.
        Map<Long, List<LeadsFollowRecord>> followMap = tempFollowMap;
        // Follow messages keyed by mobile. Each lead later adds up the lists of all its non-blank
        // numbers.
        Map<String, List<FollowRecordMsg>> recordMap = followRecordMsgService.searchFollowRecordMap(Lists.newArrayList(mobiles), null, LoginUtils.getCurrentUserBizId());
        Map<String, List<FollowResp>> customerCenterFollowMap = getFollowRecordFromCustomerCenter(bizId, customerNums);
        Map<String, List<String>> unionIdMap = ccCustomerNumService.getUnionIds(bizId, customerNums);
        Map<String, AppCalledRespDto> finalPhoneCallStatistic = phoneCallStatistic;
        // Wework users per lead, handed to every specify call so each row can carry them.
        Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap = leadsCommonService.getWeworkUserByLeadsIds(bizId, Lists.newArrayList(ids));

        leadsLibList.forEach(leadsLib -> {
            LeadsCommonResp templateResp;
            try {
                // The row type is built reflectively. Any failure, such as a missing or non-public
                // no-arg constructor, becomes a BusinessException for the whole call.
                templateResp = cls.newInstance();
            } catch (Exception e) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "缺少无参构造");
            }
            templateResp.setArea(areaMap.get(leadsLib.getAreaId()));
            templateResp.setLeadsNum(leadsLib.getNum());


            // When the business has list masking on, all five numbers go through
            // MobileUtils.encryptMobile. Otherwise they are copied as they are. The setting is
            // read again for each lead.
            if (sysConfigService.listMobileEncry(bizId)) {
                templateResp.setMobile(MobileUtils.encryptMobile(leadsLib.getMobile()));
                templateResp.setMobile1(MobileUtils.encryptMobile(leadsLib.getMobile1()));
                templateResp.setMobile2(MobileUtils.encryptMobile(leadsLib.getMobile2()));
                templateResp.setMobile3(MobileUtils.encryptMobile(leadsLib.getMobile3()));
                templateResp.setMobile4(MobileUtils.encryptMobile(leadsLib.getMobile4()));
            } else {
                templateResp.setMobile(leadsLib.getMobile());
                templateResp.setMobile1(leadsLib.getMobile1());
                templateResp.setMobile2(leadsLib.getMobile2());
                templateResp.setMobile3(leadsLib.getMobile3());
                templateResp.setMobile4(leadsLib.getMobile4());
            }
            templateResp.setName(leadsLib.getName());
            ProductLineDto productLineDto = productMap.get(leadsLib.getProductLineId());
            if (productLineDto != null) {
                templateResp.setProductLineName(productLineDto.getName());
                templateResp.setProductLineNum(productLineDto.getNum());
            }

            // The source type is first mapped from the stored code. Any code of 2 or more is then
            // shown as API. Example: code 3 ends up as API whatever SourceType maps it to.
            templateResp.setSourceType(EnumSourceConstant.from(SourceType.getType(leadsLib.getSourceType())));
            if (leadsLib.getSourceType() >= 2) {
                templateResp.setSourceType(EnumSourceConstant.from(SourceType.API));
            }
            // Optional.ofNullable(...).orElse(null) gives the same value as the plain get, so a
            // channel with no name stays null.
            templateResp.setChannelName(Optional.ofNullable(channelMap.get(leadsLib.getChannelId())).orElse(null));

            // Stages of the FLOWING type show their value and all other stages show their name. A
            // stage id missing from stageMap leaves the field unset.
            StageDto stage = stageMap.get(leadsLib.getStageId());
            if (stage != null) {
                if (StageType.FLOWING.getValue() == stage.getType()) {
                    templateResp.setStage(stage.getStageValue());
                } else {
                    templateResp.setStage(stage.getStageName());
                }
            }
            // Leads without tags get an empty list instead of null.
            templateResp.setTags(tagMap.getOrDefault(leadsLib.getId(), Lists.newArrayList()));
            UserSimpleInfo importUser = userMap.get(leadsLib.getCreateBy());
            if (importUser != null) {
                templateResp.setImportUserName(importUser.getName());
            }
            UserSimpleInfo marketUser = userMap.get(leadsLib.getMarketUserId());
            if (marketUser != null) {
                templateResp.setMarketUserName(marketUser.getName());
            }
            // May be null when the customer has no order totals, and the order fields are then
            // left unset further down.
            CustomerOrderAmount customerOrderAmount = customerId2OrderAmount.get(leadsLib.getCustomerId());
            // AtomicInteger is used only as a mutable counter that callStatistic can add to across
            // the five mobile slots.
            AtomicInteger totalCallCount = new AtomicInteger(0);
            AtomicInteger totalCallSuccessCount = new AtomicInteger(0);
            if(Objects.nonNull(leadsLib)){
                callStatistic(leadsLib.getMobile(), finalPhoneCallStatistic, totalCallCount, totalCallSuccessCount);
                callStatistic(leadsLib.getMobile1(), finalPhoneCallStatistic, totalCallCount, totalCallSuccessCount);
                callStatistic(leadsLib.getMobile2(), finalPhoneCallStatistic, totalCallCount, totalCallSuccessCount);
                callStatistic(leadsLib.getMobile3(), finalPhoneCallStatistic, totalCallCount, totalCallSuccessCount);
                callStatistic(leadsLib.getMobile4(), finalPhoneCallStatistic, totalCallCount, totalCallSuccessCount);
            }
            templateResp.setRefreshCount(leadsLib.getRefreshCount());
            templateResp.setReleaseCount(leadsLib.getReleaseCount());
            templateResp.setLatestRefreshTime(leadsLib.getLatestRefreshTime());
            templateResp.setCustomerNum(leadsLib.getCustomerNum());
            templateResp.setIsAssociateWework(leadsLib.getIsAssociateWework());
            templateResp.setContactId(leadsLib.getContactId());
            templateResp.setUnionIds(unionIdMap.get(leadsLib.getCustomerNum()));
            templateResp.setP1(leadsLib.getP1());
            templateResp.setP2(leadsLib.getP2());
            templateResp.setP3(leadsLib.getP3());
            templateResp.setP4(leadsLib.getP4());
            templateResp.setP5(leadsLib.getP5());
            templateResp.setP6(leadsLib.getP6());
            templateResp.setP7(leadsLib.getP7());
            templateResp.setP8(leadsLib.getP8());
            templateResp.setP9(leadsLib.getP9());
            templateResp.setP10(leadsLib.getP10());
            templateResp.setP11(leadsLib.getP11());
            templateResp.setP12(leadsLib.getP12());
            templateResp.setP13(leadsLib.getP13());
            templateResp.setP14(leadsLib.getP14());
            templateResp.setP15(leadsLib.getP15());
            templateResp.setP16(leadsLib.getP16());
            templateResp.setP17(leadsLib.getP17());
            templateResp.setP18(leadsLib.getP18());
            templateResp.setP19(leadsLib.getP19());
            templateResp.setP20(leadsLib.getP20());
            templateResp.setImportTime(leadsLib.getCreateTime());
            templateResp.setIsAssociateOfficial(leadsLib.getIsAssociateOfficial());
            templateResp.setIsAssociateApplet(leadsLib.getIsAssociateMini());
            templateResp.setRefreshCount(leadsLib.getRefreshCount());
            if (Objects.nonNull(customerOrderAmount)) {
                templateResp.setOrderCount(customerOrderAmount.getOrderCount());
                templateResp.setOrderCollectAmount(customerOrderAmount.getPaidAmount());
                templateResp.setOrderRefundAmount(customerOrderAmount.getRefundAmount());
            }
            templateResp.setTotalCallCount(totalCallCount.get());
            templateResp.setTotalCallSuccessCount(totalCallSuccessCount.get());

            // 查询共享库各成员分别跟进次数
            int recordCount = 0;
            // Follow messages are summed over every non-blank mobile of the lead. Each matching
            // message adds one to the track count below.
            List<FollowRecordMsg> msgList = Lists.newArrayList();
            if (StringUtils.isNotBlank(leadsLib.getMobile())) {
                msgList.addAll(recordMap.getOrDefault(leadsLib.getMobile(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(leadsLib.getMobile1())) {
                msgList.addAll(recordMap.getOrDefault(leadsLib.getMobile1(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(leadsLib.getMobile2())) {
                msgList.addAll(recordMap.getOrDefault(leadsLib.getMobile2(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(leadsLib.getMobile3())) {
                msgList.addAll(recordMap.getOrDefault(leadsLib.getMobile3(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(leadsLib.getMobile4())) {
                msgList.addAll(recordMap.getOrDefault(leadsLib.getMobile4(), Lists.newArrayList()));
            }

            // 查询共享库跟进次数
            boolean latestFollowTimeChange = false;
            // 会出现查询不到数据的情景，如果查不到，数据会为1970
            Date latestFollowTime = new Date(0);
            // Shared follow records come from the customer center by customer number. A blank or
            // unknown number gives an empty list, and the track count then comes only from the
            // messages.
            List<FollowResp> followRespList = customerCenterFollowMap.getOrDefault(leadsLib.getCustomerNum(), Lists.newArrayList());

            // 同一天，同个销售跟进记录算一次
            Set<String> activeFollowCountSet = Sets.newHashSet();
            // The key joins the user id with the follow day. Example: user 12 with three records
            // on one day and one on the next gives two keys, so it counts twice, not four times.
            if (CollectionUtils.isNotEmpty(followRespList)) {
                for (FollowResp followResp : followRespList) {
                    String uniqueKey = followResp.getUserId() +
                            DateUtil.dateToDateString(followResp.getFollowTime(), "yyyy-MM-dd");
                    activeFollowCountSet.add(uniqueKey);

                    // Keeps the latest follow time across the records. latestFollowTimeChange
                    // records whether any record beat the epoch start value, so leads without
                    // dated records keep latestFollowTime unset.
                    if (Objects.nonNull(followResp.getFollowTime())
                             && followResp.getFollowTime().after(latestFollowTime)) {
                        latestFollowTime = followResp.getFollowTime();
                        latestFollowTimeChange = true;
                    }
                }
            }

            if (latestFollowTimeChange) {
                templateResp.setLatestFollowTime(latestFollowTime);
            }

            // Track count is message count plus distinct user-day pairs. Example: three messages
            // and two user-day keys give five.
            recordCount = msgList.size() + activeFollowCountSet.size();
            templateResp.setTrackCount(recordCount);
            // One row per raw record, each a separate copy of the template. specify receives an
            // empty follow-count map and no last follow time for these rows.
            if (rawLeadsMap.containsKey(leadsLib.getId())) {
                List<RawLeadsLib> rawLeadsList = rawLeadsMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
                rawLeadsList.forEach(d -> {
                    // BeanUtil.convert builds a new cls instance from the template, so later edits
                    // to the template do not change rows already added. The cast is unchecked.
                    T resp = (T) BeanUtil.convert(templateResp, cls);
                    resp.specify(d, userMap, deptMap, Maps.newHashMap(), leadsLib, null,leadsId2WeworkUserMap);
                    result.add(resp);
                });
            }

            // Binding rows need per-user follow data, so this branch filters the lead's follow
            // records by each binding user.
            if (leadsBindingInfoMap.containsKey(leadsLib.getId())) {
                // Counts follow records for all leads in the batch, not just this one. It runs
                // again for each lead that has bindings, and specify picks this lead's figure from
                // the map.
                Map<Long, Integer> followCountMap = followService.countByLeadsIds(bizId, ids);
                List<LeadsBindingInfo> bindingInfos = leadsBindingInfoMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
                List<LeadsFollowRecord> followRecordList = followMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
                bindingInfos.forEach(b -> {
                    List<LeadsFollowRecord> bindRecordlist =  followRecordList.stream().filter(a-> Objects.equals(a.getCreateBy(), b.getBindingUserId())).collect(Collectors.toList());
                    // The template gets a new list before each binding's records are added. The
                    // row built for the previous binding therefore keeps its own user's records
                    // instead of gaining the next user's.
                    templateResp.setTrackList(Lists.newArrayList());
                    Date lastFollowTime = null;
                    if (CollectionUtils.isNotEmpty(bindRecordlist)) {
                        for (LeadsFollowRecord leadsFollowRecord : bindRecordlist) {
                            templateResp.getTrackList().add(new FollowSimpleRespDto(leadsFollowRecord.getCreateTime(), leadsFollowRecord.getFollowContent()));
                        }
                        // The last follow time is taken from the first matching record as
                        // followRecordMap returns them. No sort happens here.
                        LeadsFollowRecord followRecord = bindRecordlist.get(0);
                        lastFollowTime = followRecord.getCreateTime();
                    }
                    T resp = (T) BeanUtil.convert(templateResp, cls);
                    // A binding row shows its binding's stage, which overrides the lead-level
                    // stage copied from the template, using the same FLOWING value-or-name rule.
                    StageDto stageL = stageMap.get(b.getStageId());
                    if (stageL != null) {
                        if (StageType.FLOWING.getValue() == stageL.getType()) {
                            resp.setStage(stageL.getStageValue());
                        } else {
                            resp.setStage(stageL.getStageName());
                        }
                    }
                    resp.specify(b, userMap, deptMap, followCountMap, leadsLib, lastFollowTime,leadsId2WeworkUserMap);
                    result.add(resp);
                });
            }
            // Dept rows show all of the lead's follow records, not filtered by user. They get an
            // empty follow-count map and no last follow time.
            if (deptLibMap.containsKey(leadsLib.getId())) {
                List<DeptLib> deptLibList = deptLibMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
                List<LeadsFollowRecord> followRecordList = followMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
                deptLibList.forEach(d -> {
                    templateResp.setTrackList(Lists.newArrayList());
                    if (CollectionUtils.isNotEmpty(followRecordList)) {
                        for (LeadsFollowRecord leadsFollowRecord : followRecordList) {
                            templateResp.getTrackList().add(new FollowSimpleRespDto(leadsFollowRecord.getCreateTime(), leadsFollowRecord.getFollowContent()));
                        }
                    }
                    T resp = (T) BeanUtil.convert(templateResp, cls);
                    resp.specify(d, userMap, deptMap, Maps.newHashMap(), leadsLib, null,leadsId2WeworkUserMap);
                    result.add(resp);
                });
            }
            // Public rows are built the same way as dept rows: the full follow list of the lead,
            // an empty count map and no last follow time.
            if (publicLibMap.containsKey(leadsLib.getId())) {
                List<PublicLib> publicLibList = publicLibMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
                List<LeadsFollowRecord> followRecordList = followMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
                publicLibList.forEach(p -> {
                    templateResp.setTrackList(Lists.newArrayList());
                    if (CollectionUtils.isNotEmpty(followRecordList)) {
                        for (LeadsFollowRecord leadsFollowRecord : followRecordList) {
                            templateResp.getTrackList().add(new FollowSimpleRespDto(leadsFollowRecord.getCreateTime(), leadsFollowRecord.getFollowContent()));
                        }
                    }
                    T resp = (T) BeanUtil.convert(templateResp, cls);
                    resp.specify(p, userMap, deptMap, Maps.newHashMap(), leadsLib, null,leadsId2WeworkUserMap);
                    result.add(resp);
                });
            }
            // One row per abandon record. specify gets no follow count and no last follow time.
            if (abandonLibMap.containsKey(leadsLib.getId())) {
                List<AbandonLib> abandonLibList = abandonLibMap.getOrDefault(leadsLib.getId(), Lists.newArrayList());
                abandonLibList.forEach(a -> {
                    T resp = (T) BeanUtil.convert(templateResp, cls);
                    resp.specify(a, userMap, deptMap, Maps.newHashMap(), leadsLib, null,leadsId2WeworkUserMap);
                    result.add(resp);
                });
            }
        });
        return result;
    }

    /**
     * Variant with the raw-leads map first and an extra map of pre-computed lead statistics.
     * userId is only logged. A null raw map becomes an empty one. After the rows are built,
     * non-null ext fields replace the figures computed from calls, follows and orders. Example: a
     * counted call total of 3 and an ext callCount of 7 give 7; a null ext callCount keeps 3.
     */
    @Override
    public <T extends LeadsCommonResp> List<T> buildLeadsInfo(Map<Long, List<RawLeadsLib>> rawLeadsMap, List<LeadsLib> leadsLibList,
                                                              Long bizId, Long userId,
                                                              Map<Long, List<LeadsBindingInfo>> leadsBindingInfoMap,
                                                              Map<Long, List<DeptLib>> deptLibMap,
                                                              Map<Long, List<AbandonLib>> abandonLibMap,
                                                              Map<Long, List<PublicLib>> publicLibMap, Class<T> cls,
                                                              Map<Long, LeadsExtInfo> leadsExtInfoMap) {
        log.info("buildLeadsInfo with ext info, bizId:{}, userId:{}, leads size:{}", bizId, userId, leadsLibList.size());
        // All row building happens in the main overload; this one only prepares the raw map and
        // then patches the result.
        List<T> result = buildLeadsInfo(leadsLibList, bizId, leadsBindingInfoMap, deptLibMap, abandonLibMap, publicLibMap,
                rawLeadsMap == null ? Collections.emptyMap() : rawLeadsMap, cls);
        // Without ext info the result is returned exactly as built.
        if (MapUtils.isEmpty(leadsExtInfoMap)) {
            return result;
        }
        // 线索扩展信息里已统计的通话、跟进、订单数据
        for (T resp : result) {
            // Ext info is looked up by the row's leads id, so every row of the same lead gets the
            // same overlay.
            LeadsExtInfo extInfo = leadsExtInfoMap.get(resp.getLeadsId());
            if (extInfo == null) {
                continue;
            }
            // Each field is replaced on its own, so a partly filled LeadsExtInfo keeps the
            // computed values of its null fields.
            if (extInfo.getCallCount() != null) {
                resp.setTotalCallCount(extInfo.getCallCount());
            }
            if (extInfo.getCallSuccessCount() != null) {
                resp.setTotalCallSuccessCount(extInfo.getCallSuccessCount());
            }
            if (extInfo.getFollowCount() != null) {
                resp.setTrackCount(extInfo.getFollowCount());
            }
            if (extInfo.getLastFollowTime() != null) {
                resp.setLatestFollowTime(extInfo.getLastFollowTime());
            }
            if (extInfo.getOrderCount() != null) {
                resp.setOrderCount(extInfo.getOrderCount());
            }
            if (extInfo.getOrderPaidAmount() != null) {
                resp.setOrderCollectAmount(extInfo.getOrderPaidAmount());
            }
            if (extInfo.getOrderRefundAmount() != null) {
                resp.setOrderRefundAmount(extInfo.getOrderRefundAmount());
            }
        }
        return result;
    }

    @Override
    public <T extends LeadsCommonResp> List<T> buildEsLeadsInfo(List<? extends EsLeads> leadsLibList, Long bizId, Map<Long, List<LeadsBindingInfo>> leadsBindingInfoMap, Map<Long, List<DeptLib>> deptLibMap, Map<Long, List<AbandonLib>> abandonLibMap, Map<Long, List<PublicLib>> publicLibMap, Map<Long, List<RawLeadsLib>> rawLeadsMap, Class<T> cls) {
        return null;
    }

    /**
     * Adds one phone's call count and successful-call count into the shared counters. A blank
     * number or a phone without statistics adds nothing. Example: mobile with 4 calls and 1
     * success, plus mobile1 with 2 and 2, gives 6 and 3.
     */
    private void callStatistic(String mobile1, Map<String, AppCalledRespDto> phoneCallStatistic, AtomicInteger totalCallCount, AtomicInteger totalCallSuccessCount) {
        if (StringUtils.isNotBlank(mobile1)) {
            AppCalledRespDto dto = phoneCallStatistic.get(mobile1);
            if (Objects.nonNull(dto)) {
                totalCallCount.addAndGet(dto.getCallCount());
                totalCallSuccessCount.addAndGet(dto.getSuccessCount());
            }
        }
    }


    /**
     * The dept library counts as enabled only when the guide configuration exists and its
     * needDeptLib flag equals 1.
     */
    @Override
    public boolean isDeptLibEnabled(Long bizId) {
        GuideConf guideConf = sysConfigService.getGuideConf(bizId);
        if (guideConf != null) {
            // getNeedDeptLib is compared with == 1, so the flag is unboxed here.
            return guideConf.getNeedDeptLib() == 1;
        }
        return false;
    }


    /**
     * Rolls back on any Exception, checked ones included, and not only on runtime exceptions. All
     * the release work happens inside transferService.release, which runs in this transaction.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void release(Long bizId, LeadsReleaseReq params) {
        log.info("release leads with params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        ReleaseReqDto releaseReqDto = new ReleaseReqDto();
        releaseReqDto.setBindingInfoNumList(params.getBindingIds());
        releaseReqDto.setFromLeadsType(params.getFromLeadsType());
        releaseReqDto.setToLeadsType(params.getToLeadsType());
        // A null reason becomes an empty string before it reaches TransferService.
        releaseReqDto.setReason(params.getReason() == null ? "" : params.getReason());

        releaseReqDto.setOperatorType(OperatorType.RELEASE);
        releaseReqDto.setIsSelectAll(params.getIsSelectAll());
        releaseReqDto.setSelectParams(params.getSelectParams());
        // Select-all is passed through as the flag plus the raw selectParams JSON. TransferService
        // expands the selection, unlike bind, which expands it here.
        transferService.release(releaseReqDto, LoginUtils.getCurrentUser());
    }

    /**
     * Binds leads from a source library to a target library for a user. The dept library goes
     * through deptLibBinding with dept library numbers. Every other source is first reduced to
     * leads ids and then goes through binding. Select-all requests are expanded here from
     * selectParams into numbers or ids before the transfer runs.
     */
    @Override
    public void bind(Long bizId, LeadsBindReq params) {
        log.info("bind leads with bizId={}, params={}, operatorId={}", bizId, params, LoginUtils.getCurrentUserId());
        // Preconditions throws IllegalArgumentException with the given message when binding ids or
        // either library type is missing. These checks run even for select-all requests.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(params.getBindingIds()), "绑定ID不能为空");
        Preconditions.checkArgument(params.getFromLeadsType() != null, "来源库类型不能为空");
        Preconditions.checkArgument(params.getToLeadsType() != null, "目标库类型不能为空");
        LeadsType fromLeadsType = LeadsType.getType(params.getFromLeadsType());
        LeadsType toLeadsType = LeadsType.getType(params.getToLeadsType());
        if (fromLeadsType == null || toLeadsType == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不合法的库类型");
        }

        // Binds to the caller unless a binding user number is given. An unknown number fails with
        // a business error instead of falling back to the caller.
        Long bindingUserId = LoginUtils.getCurrentUserId();
        if (StringUtils.isNotBlank(params.getBindingUserId())) {
            bindingUserId = Optional.ofNullable(userService.getIdByNum(params.getBindingUserId())).orElseThrow(() -> new BusinessException(CommonErrorCode.BUSINESS_ERROR, "绑定人不存在"));
        }

        // The dept source sends dept library numbers. Every other source is reduced to leads ids
        // in the else branch.
        if (fromLeadsType == LeadsType.DEPT_LIB) {
            Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
            // The user's managed node ids are written onto the current-user object, which is later
            // passed to deptLibBinding.
            LoginUtils.getCurrentUser().setNodeIds(Lists.newArrayList(manageNodeIds));
            // Select-all parses selectParams as a public-leads query. Bad JSON gives a parameter
            // error, not a bind of the ids sent.
            if (NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())) {
                PublicLeadsQueryReq publicLeadsQueryReq;
                try {
                    publicLeadsQueryReq = JacksonUtil.str2Obj(params.getSelectParams(), PublicLeadsQueryReq.class);
                } catch (Exception ex) {
                    log.info("transfer,selectParams:{}解析成PublicLeadsQueryReq对象失败",params.getSelectParams());
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR,"全选参数不合法");
                }
                // Throws when the dept library is disabled or the caller has no dept scope.
                // getDeptLeadsDto returns at most ConstantField.SELECT_ALL_PAGE_SIZE rows.
                Page<DeptLeadsDto> deptLeadsDtos = getDeptLeadsDto(publicLeadsQueryReq, bizId);

                // An empty selection ends the call quietly, with nothing bound and no error.
                if (CollectionUtils.isEmpty(deptLeadsDtos)) {
                    log.info("根据条件publicLeadsQueryRe:{}未查询到记录",publicLeadsQueryReq);
                    return;
                }
                // Replaces the request's binding ids with the matched dept library numbers, so the
                // ids the client sent are ignored under select-all.
                params.setBindingIds(deptLeadsDtos.stream().map(DeptLib::getNum).collect(Collectors.toList()));

            }
            // One target user and one target library for all selected numbers.
            DeptLibBindingReqDto reqDto = DeptLibBindingReqDto.builder()
                    .deptLibNumList(params.getBindingIds())
                    .toLeadsType(params.getToLeadsType())
                    .toBindingUserIdList(Lists.newArrayList(bindingUserId))

                    .build();
            // isAlloc equal to 1 marks the operation as a transfer-binding. Any other value, null
            // included, is a plain binding.
            if (params.getIsAlloc() != null && params.getIsAlloc() == 1) {
                reqDto.setOperatorType(OperatorType.TRANSFER_BINDING);
            } else {
                reqDto.setOperatorType(OperatorType.BINDING);
            }
            transferService.deptLibBinding(reqDto, LoginUtils.getCurrentUser());
        } else {
            // The source-type checks below are independent ifs. A source matching none of them
            // leaves leadsIds empty, and the precondition further down then rejects the request.
            List<Long> leadsIds = Lists.newArrayList();
            // Abandon numbers are turned into leads ids. Numbers not found in this business are
            // dropped.
            if (fromLeadsType == LeadsType.ABANDON_LIB) {
                List<AbandonLib> abandonLibs = abandonLibMapper.getByNums(params.getBindingIds(), bizId);
                leadsIds = abandonLibs.stream().map(a -> a.getLeadsId()).collect(Collectors.toList());
            }
            // Public source: select-all rebuilds the public list query from selectParams.
            // Otherwise the given public numbers are turned into leads ids.
            if (fromLeadsType == LeadsType.PUBLIC_LIB) {
                if (NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())) {
                    PublicLeadsQueryReq queryReq;
                    try {
                        queryReq = JacksonUtil.str2Obj(params.getSelectParams(), PublicLeadsQueryReq.class);
                    } catch (Exception ex) {
                        log.info("bind,selectParams:{}解析成PublicLeadsQueryReq对象失败",params.getSelectParams());
                        throw new BusinessException(CommonErrorCode.PARAM_ERROR,"全选参数不合法");
                    }

                    // With the sales-area switch on, a caller without any configured area gets a
                    // business error, not an empty selection.
                    List<SalesAreaPair> salesAreaPairs = getSalesAreaConfig(bizId, LoginUtils.getCurrentUserId());
                    SalesAreaSwitch salesAreaSwitch = sysConfigService.getSalesAreaSwitch(bizId);
                    if (salesAreaSwitch.isOpen() && CollectionUtils.isEmpty(salesAreaPairs)) {
                        log.info("销售区域开关开启，但没有设置销售区域，bizId={}, userId={}", bizId, LoginUtils.getCurrentUserId());
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售区域开关开启，但没有设置销售区域");
                    }

                    // Only the area prefix from areaService is used as the filter, not the raw
                    // area id.
                    String areaId = null;
                    if (queryReq.getAreaId() != null) {
                        areaId = areaService.getPrefix(queryReq.getAreaId());
                    }

                    // BeanUtil.convert copies the matching fields. The lines below then set the
                    // ones that need lookups or must take the server-side business id and area.
                    LeadsPublicQueryDto queryDto = BeanUtil.convert(queryReq, LeadsPublicQueryDto.class);
                    if (salesAreaSwitch.isOpen()) {
                        queryDto.setSalesAreaPairs(salesAreaPairs);
                    }
                    queryDto.setBizId(bizId);
                    queryDto.setAreaId(areaId);
                    queryDto.setIsAssociateWework(queryReq.getIsAssociateWework());
                    // Channel numbers become ids. Numbers that do not resolve are missing from the
                    // values.
                    if (CollectionUtils.isNotEmpty(queryReq.getChannelNums())) {
                        queryDto.setChannelIds(channelService.getIdByNums(bizId, queryReq.getChannelNums()).values());
                    }
                    if (StringUtils.isNotBlank(queryReq.getProductLineNum())) {
                        queryDto.setProductLineId(productLineService.getProductLineId(queryReq.getProductLineNum()));
                    }
                    // Filtering by the owning user needs that user's contact ids. None found is an
                    // error instead of an empty bind.
                    if (StringUtils.isNotBlank(queryReq.getBelongsUserId())) {
                        List<String> contactIds = leadsCommonService.getContactUserId(queryReq.getBelongsUserId(), bizId);
                        if (CollectionUtils.isEmpty(contactIds)) {
                            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "根据条件未查询到客户");
                        }
                        queryDto.setContactIds(contactIds);
                    }

                    // Each business query becomes one line built with the alias "ll" and the
                    // number 2. The lines are joined with newlines into a single filter string.
                    if (CollectionUtils.isNotEmpty(queryReq.getBusinessQueries())) {
                        StringBuilder builder = new StringBuilder();
                        for (BusinessQuery query : queryReq.getBusinessQueries()) {
                            String line = businessQueryService.buildBusinessQuery(bizId, query, "ll", 2);
                            builder.append(line);
                            builder.append("\n");
                        }
                        queryDto.setBusinessQuery(builder.toString());
                    }
                    // Any order filter is turned into customer numbers. A failing lookup is logged
                    // and treated like an empty result, which ends the call with a business error.
                    if (CollectionUtils.isNotEmpty(queryReq.getOrderUserIds()) || StringUtils.isNotBlank(queryReq.getOrderNo()) || StringUtils.isNotBlank(queryReq.getProductId()) || StringUtils.isNotBlank(queryReq.getOutProductId())) {
                        List<String> ccCustomerNums = null;
                        try {
                            ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, queryReq.getOrderUserIds(), queryReq.getOrderNo(), queryReq.getProductId(), queryReq.getOutProductId());
                        } catch (Exception e) {
                            log.error("bind: 获取客户Id异常", e);
                        }
                        log.info("bind: bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{},ccCustomerNums: {}", bizId, queryReq.getOrderUserIds(), queryReq.getOrderNo(), queryReq.getProductId(), queryReq.getOutProductId(), ccCustomerNums);
                        if (CollectionUtils.isEmpty(ccCustomerNums)) {
                            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "根据条件未查询到记录");
                        }
                        queryDto.setCustomerNums(ccCustomerNums);
                    }
                    log.info("publicLib queryList req={}", JacksonUtil.obj2Str(queryDto));
                    // PageHelper applies only to the next query run on this thread, so startPage
                    // must sit right before queryList. It caps the selection at page one of
                    // ConstantField.SELECT_ALL_PAGE_SIZE rows.
                    PageHelper.startPage(NumberUtils.INTEGER_ONE, ConstantField.SELECT_ALL_PAGE_SIZE);
                    Page<PublicLeadsDto> publicLeadsDtoList = publicLibMapper.queryList(queryDto);
                    // The result can hold at most one page, so any public leads past that cap are
                    // not bound.
                    leadsIds = publicLeadsDtoList.stream().map(PublicLib::getLeadsId).collect(Collectors.toList());

                } else {
                    // Without select-all the given numbers are public library numbers, turned into
                    // their leads ids.
                    List<PublicLib> publicLibs = publicLibMapper.getByNums(params.getBindingIds(), bizId);
                    leadsIds = publicLibs.stream().map(a -> a.getLeadsId()).collect(Collectors.toList());
                }
            }

            // For temp, private and contract sources the ids sent are binding-record numbers. This
            // branch replaces any leads ids computed above.
            List<Integer> bindingToTypeList = Lists.newArrayList(LeadsType.TEMP_LIB.getValue(),
                    LeadsType.PRIVATE_LIB.getValue(),
                    LeadsType.CONTRACT_LIB.getValue());
            if (bindingToTypeList.contains(fromLeadsType.getValue())) {
                // The source type sent on to TransferService becomes the generic LEADS value for
                // these three libraries. The change is made on the caller's params object.
                params.setFromLeadsType(LeadsType.LEADS.getValue());
                // Raw column names go to MyBatis-Plus: rows of this business whose num is one of
                // the binding ids.
                QueryWrapper<LeadsBindingInfo> query = new QueryWrapper<LeadsBindingInfo>().eq("biz_id", bizId).in("num", params.getBindingIds());
                List<LeadsBindingInfo> bindingInfos = leadsBindingInfoMapper.selectList(query);
                leadsIds = bindingInfos.stream().map(LeadsBindingInfo::getLeadsId).collect(Collectors.toList());
            }
            // No resolvable leads, usually because someone else already moved them, fails with
            // IllegalArgumentException asking the user to refresh.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsIds), "客户已被绑定或转移，请刷新页面");
            // Sales-area validation is on only when the switch exists and isOpen equals 1. A null
            // switch leaves it off.
            SalesAreaSwitch salesAreaSwitch = sysConfigService.getSalesAreaSwitch(bizId);
            boolean validateSalesArea = false;
            if (salesAreaSwitch != null && salesAreaSwitch.getIsOpen() == 1) {
                validateSalesArea = true;
            }
            // validateRecycle is always true for this path, and the operator type is always
            // BINDING here, unlike the dept path.
            BindingReqDto bindingReqDto = BindingReqDto.builder()
                    .leadsIdList(leadsIds)
                    .fromLeadsType(params.getFromLeadsType())
                    .toLeadsType(params.getToLeadsType())
                    .toBindingUserId(bindingUserId)
                    .validateRecycle(true)
                    .validateSalesArea(validateSalesArea)
                    .operatorType(OperatorType.BINDING)
                    .build();
            transferService.binding(bindingReqDto, LoginUtils.getCurrentUser());
        }
    }

    /**
     * Reports each user's temp and private library capacity and what is left. Used space is
     * counted only from binding records of those two types. Remaining space is the rule capacity
     * minus the used count, floored at zero. A user without a rule gets an empty DTO. An empty
     * input returns an empty map.
     */
    @Override
    public Map<Long, RemainLibCapacityDto> getRemainLibCapacity(Long bizId, Collection<Long> userIds) {
        Map<Long, RemainLibCapacityDto> result = Maps.newHashMap();
        if (CollectionUtils.isEmpty(userIds)) {
            return result;
        }
        // Removes duplicate ids so each user is counted and reported once.
        Set<Long> distinctUserIds = Sets.newHashSet(userIds);
        // 获取每个用户的可用库容
        Map<Long, LeadsTransferRules> userRuleMap = leadsTransferRulesService.getUserRuleMap(bizId, Lists.newArrayList(distinctUserIds));
        // 获取每个用户的临时库、私海库已用库容
        List<LeadsBindingCountDto> countDtoList = leadsBindingInfoMapper.countByUserIdsAndCustomerType(bizId, distinctUserIds, Lists.newArrayList(LeadsType.TEMP_LIB.getValue(), LeadsType.PRIVATE_LIB.getValue()));
        // Map from user to a map from library type to count. A second row for the same user and
        // type would make toMap throw.
        Map<Long, Map<Integer, Integer>> countMap = countDtoList.stream().collect(Collectors.groupingBy(a -> a.getUserId(), Collectors.toMap(a -> a.getLeadsType(), a -> a.getCount())));

        for (Long userId : distinctUserIds) {
            RemainLibCapacityDto remainLibCapacityDto = new RemainLibCapacityDto();
            // Users without a transfer rule keep all four capacity fields null.
            if (userRuleMap.containsKey(userId)) {
                LeadsTransferRules rule = userRuleMap.get(userId);
                remainLibCapacityDto.setTempLibMaxCapacity(rule.getTempLibCapacity());
                remainLibCapacityDto.setPrivateLibMaxCapacity(rule.getPrivateLibCapacity());

                // Example: a temp capacity of 50 with 20 used gives 30. With 53 used, the result
                // would be minus 3 and is set to 0.
                remainLibCapacityDto.setTempLibRemainCapacity(rule.getTempLibCapacity() - countMap.getOrDefault(userId, Maps.newHashMap()).getOrDefault(LeadsType.TEMP_LIB.getValue(), 0));
                if (remainLibCapacityDto.getTempLibRemainCapacity() < 0) {
                    remainLibCapacityDto.setTempLibRemainCapacity(0);
                }
                remainLibCapacityDto.setPrivateLibRemainCapacity(rule.getPrivateLibCapacity() - countMap.getOrDefault(userId, Maps.newHashMap()).getOrDefault(LeadsType.PRIVATE_LIB.getValue(), 0));
                if (remainLibCapacityDto.getPrivateLibRemainCapacity() < 0) {
                    remainLibCapacityDto.setPrivateLibRemainCapacity(0);
                }
            }
            // Every distinct user gets an entry, ruled or not.
            result.put(userId, remainLibCapacityDto);
        }
        return result;
    }

    /**
     * Global search over every library through globalLeadsService, which returns a Page. The
     * filters are narrowed step by step: sales areas, union-id mobiles, bound users, customer
     * numbers from orders, lead ids from business queries and tags. Any step that proves nothing
     * can match returns an empty list early. The matched page is then enriched with bulk lookups
     * and mapped row by row. req.getPageDto() must not be null, because the page count and total
     * are always written into it.
     */
    @Override
    public List<GlobalSearchResultDto> globalSearchWild(Long bizId, Long userId, GlobalSearchReq req) {
        log.info("globalSearchWild with bizId={}, req={}", bizId, req);
        req.validate();
        List<SalesAreaPair> salesAreaPairs = Lists.newArrayList();
        // Sales-area limits apply only when this is not a leads-merge search and the business's
        // sales-area switch is on.
        if (!YnEnum.YES.getValue().equals(req.getLeadsMergeSearch())) {
            SalesAreaSwitch salesAreaSwitch = sysConfigService.getSalesAreaSwitch(bizId);
            if (salesAreaSwitch.isOpen()) {
                Map<Long, Set<String>> userManageAreaMap = salesAreaRulesService.getUserManageAreaMap(bizId, userId);
                // With the switch on, a user who manages no area sees nothing instead of
                // everything.
                if (!MapUtils.isNotEmpty(userManageAreaMap)) {
                    return Lists.newArrayList();
                }
                for (Map.Entry<Long, Set<String>> plIdEntry : userManageAreaMap.entrySet()) {
                    Long plId = plIdEntry.getKey();
                    // Each managed area becomes a pair of product line id and area prefix, and the
                    // search matches leads by these pairs.
                    userManageAreaMap.get(plId).forEach(areaId -> salesAreaPairs.add(SalesAreaPair.of(plId, areaService.getPrefix(areaId))));
                }
            }
        }

        // The StopWatchDto records the start/stop segments named below, and print at the end logs
        // them. Segments are only timing; they have no effect on the result.
        StopWatchDto timer = new StopWatchDto("globalSearchWild", true, log);
        // 渠道
        Set<Long> collectChannelIds = Sets.newHashSet();
        // Channel numbers become ids. Numbers that do not resolve just drop out of the filter.
        if (CollectionUtils.isNotEmpty(req.getChannelIds())) {
            Map<String, Long> channelNum2Id = channelService.getIdByNums(bizId, req.getChannelIds());
            collectChannelIds = channelNum2Id.values().stream().collect(Collectors.toSet());
        }
        Long productLineId = null;
        // An unknown product line number leaves productLineId as whatever getProductLineId returns
        // for it.
        if (StringUtils.isNoneBlank(req.getProductLineNum())) {
            productLineId = productLineService.getProductLineId(req.getProductLineNum());
        }
        String areaId = null;
        // The area filter is the prefix returned by areaService for the requested area.
        if (req.getAreaId() != null) {
            areaId = areaService.getPrefix(req.getAreaId());
        }
        List<String> queryMobiles = Lists.newArrayList();
        // The union id is tried against four customer id types in a fixed order, and the first
        // type that yields mobiles wins. Example: no wework contact match but an official-account
        // openid match stops there and never queries the last two types.
        if (StringUtils.isNoneBlank(req.getUnionId())) {
            // 通过unionId查询手机号
            List<String> unionMobile1 = ccCustomerNumService.getMobileByUnionId(bizId, req.getUnionId(),CustomerIdType.WEWORK_CONTACT_ID.getValue());
            queryMobiles.addAll(unionMobile1);
            // Each later type is queried only while the list is still empty.
            if (CollectionUtils.isEmpty(queryMobiles)) {
                List<String> unionMobile2 = ccCustomerNumService.getMobileByUnionId(bizId, req.getUnionId(),CustomerIdType.OFFICIAL_ACCOUNT_OPENID.getValue());
                queryMobiles.addAll(unionMobile2);
            }

            if (CollectionUtils.isEmpty(queryMobiles)) {
                List<String> unionMobile3 = ccCustomerNumService.getMobileByUnionId(bizId, req.getUnionId(),CustomerIdType.MINI_PROGRAM_OPENID.getValue());
                queryMobiles.addAll(unionMobile3);
            }

            if (CollectionUtils.isEmpty(queryMobiles)) {
                List<String> unionMobile4 = ccCustomerNumService.getMobileByUnionId(bizId, req.getUnionId(),CustomerIdType.WEWORK_CONTACT_OPEN_ID.getValue());
                queryMobiles.addAll(unionMobile4);
            }

            log.info("global search queryMobiles: {}, unionId: {}", queryMobiles, req.getUnionId());
            if (CollectionUtils.isEmpty(queryMobiles)) {
                return Collections.emptyList();
            }
        }

        // Bound-user filter. The dept filter expands to the dept's users, and a user number then
        // replaces that set completely, so a given bind user wins over a given dept.
        timer.start("bindUserIds");
        Set<Long> manageUserIds = Sets.newHashSet();
        // A dept without users, or one that does not resolve, ends the search with an empty list.
        if (StringUtils.isNotBlank(req.getBindDeptId())) {
            Set<Long> deptUserIds = scrmUserService.queryIdsByNodeIds(Lists.newArrayList(nodeService.getIdByNum(bizId, req.getBindDeptId())));
            if (CollectionUtils.isEmpty(deptUserIds)) {
                return Lists.newArrayList();
            }
            manageUserIds = deptUserIds;
        }
        // An unknown bind user number ends the search instead of dropping the filter.
        if (StringUtils.isNotBlank(req.getBindUserId())) {
            Long bindUserId = scrmUserService.getIdByNum(req.getBindUserId());
            if (bindUserId == null) {
                return Lists.newArrayList();
            }
            manageUserIds = Sets.newHashSet(bindUserId);
        }

        // A bound-user filter combined with a library type below TEMP_LIB can match nothing, so
        // the search stops early.
        if (CollectionUtils.isNotEmpty(manageUserIds) && req.getLeadType() != null
                && req.getLeadType() < LeadsType.TEMP_LIB.getValue()) {
            return Lists.newArrayList();
        }

        timer.stop();

        // Unlike the SQL global search, an empty contact-id list here does not end the search. It
        // goes into the ES query as it is.
        List<String> contactIds = Lists.newArrayList();
        if (StringUtils.isNotBlank(req.getBelongsUserId())) {
            contactIds = leadsCommonService.getContactUserId(req.getBelongsUserId(), bizId);
        }
        timer.start("getCustomerNumByOrder");
        Set<String> ccCustomerNums = Sets.newHashSet();
        // Order filters become customer numbers. A lookup failure is only logged, and the empty
        // set then ends the search.
        if (CollectionUtils.isNotEmpty(req.getOrderUserIds()) || StringUtils.isNotBlank(req.getOrderNo()) || StringUtils.isNotBlank(req.getProductId()) || StringUtils.isNotBlank(req.getOutProductId())) {
            try {
                List<String> customerNums = leadsCommonService.getCustomerNumByOrder(bizId, req.getOrderUserIds(), req.getOrderNo(), req.getProductId(), req.getOutProductId());
                ccCustomerNums.addAll(customerNums);
            } catch (Exception e) {
                log.error("globalSearch: 获取客户Id异常", e);
            }
            log.info("globalSearch: bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{}, ccCustomerNums: {}", bizId, req.getOrderUserIds(), req.getOrderNo(), req.getProductId(), req.getOutProductId(), ccCustomerNums);
            if (CollectionUtils.isEmpty(ccCustomerNums)) {
                return Lists.newArrayList();
            }
        }
        timer.stop();

        timer.start("queryAllOrderCustomers");
        // Order time or source filters give a second customer list. It becomes the filter on its
        // own, or it is intersected with the customer numbers from the order filters above.
        // Example: {A, B} from the order filters and {B, C} from the time filter leave {B}.
        if(Objects.nonNull(req.getOrderTimeStart()) || Objects.nonNull(req.getOrderTimeEnd()) || Objects.nonNull(req.getOrderSource())) {
            OrderReq orderReq = new OrderReq();
            orderReq.setBizId(bizId);
            orderReq.setOrderTimeStart(req.getOrderTimeStart());
            orderReq.setOrderTimeEnd(req.getOrderTimeEnd());
            orderReq.setOrderSource(req.getOrderSource());
            List<String> customers = customerOrderService.queryAllOrderCustomers(orderReq);
            log.info("globalSearch get order customers : {}", customers);
            if(CollectionUtils.isEmpty(customers)) {
                return Lists.newArrayList();
            }

            // No earlier order filter: the time or source customers are taken as they are.
            if (CollectionUtils.isEmpty(ccCustomerNums)) {
                ccCustomerNums.addAll(customers);
            } else {
                // Intersection keeps only customers found by both order queries, and the order of
                // the second list does not matter.
                Set<String> insertCustomers = Sets.newHashSet();
                for(String customer : customers) {
                    if(ccCustomerNums.contains(customer)){
                        insertCustomers.add(customer);
                    }
                }
                ccCustomerNums = insertCustomers;
            }
            log.info("globalSearch get ccCustomerNums: {}", ccCustomerNums);
        }
        timer.stop();
        timer.start("getLeadsIdsByTags");
        // Collects the lead ids that the business-query and tag filters narrow the search to.
        Set<Long> leadIdsSet = Sets.newHashSet();
        // Business queries give matching lead ids. None matching ends the search.
        if (CollectionUtils.isNotEmpty(req.getBusinessQueries())) {
            List<Long> leadsIds = leadsCommonService.getLeadsIdByBusinessQuery(bizId, req.getBusinessQueries(), leadIdsSet);
            if (CollectionUtils.isEmpty(leadsIds)) {
                log.info("globalSearch: 全局客户列表, 业务信息筛选的线索数量为空，bizId:{}, businessQueries:{}", bizId, req.getBusinessQueries());
                return Lists.newArrayList();
            }
            leadIdsSet.addAll(leadsIds);
        }

        // Ids to exclude come from the tag query and go to the ES query separately from the ids to
        // include.
        Set<Long> excludeLeadsIds = Sets.newHashSet();
        // The tag filter runs when any include tag, exclude tag, tag condition or exclude filter
        // type is given. Blank tag ids are dropped before the query.
        if (CollectionUtils.isNotEmpty(req.getIncludeTags()) || CollectionUtils.isNotEmpty(req.getExcludeTags()) || req.getTagCondition() != null || req.getExcludeFilterType() != null) {
            LeadsTagQueryDto tagQueryDto = new LeadsTagQueryDto();
            tagQueryDto.setBizId(bizId);
            tagQueryDto.setTagCondition(req.getTagCondition());
            if (CollectionUtils.isNotEmpty(req.getIncludeTags())) {
                tagQueryDto.setIncludeTags(req.getIncludeTags().stream().map(TagGroupPair::getTagId).filter(StringUtils::isNotBlank).collect(Collectors.toList()));
            }
            tagQueryDto.setExcludeFilterType(req.getExcludeFilterType());
            if (CollectionUtils.isNotEmpty(req.getExcludeTags())) {
                tagQueryDto.setExcludeTags(req.getExcludeTags().stream().map(TagGroupPair::getTagId).filter(StringUtils::isNotBlank).collect(Collectors.toList()));
            }
            tagQueryDto.setLeadsIds(leadIdsSet);
            LeadsTagQueryResultDto resultDto = leadsCommonService.getLeadsIdsByTags(tagQueryDto);
            if (resultDto == null) {
                log.info("globalSearch: 全局搜索, 标签信息 筛选的线索数量为空，bizId:{}, tagQueryDto:{}", bizId, tagQueryDto);
                return Lists.newArrayList();
            }
            // Included ids either seed the set or narrow it. Example: business-query ids {1, 2, 3}
            // and tag ids {2, 3, 4} leave {2, 3}.
            if (CollectionUtils.isNotEmpty(resultDto.getIncludeLeadsIds())) {
                if (leadIdsSet.isEmpty()) {
                    leadIdsSet.addAll(resultDto.getIncludeLeadsIds());
                } else {
                    leadIdsSet.retainAll(resultDto.getIncludeLeadsIds());
                }
            }
            // Excluded ids are kept apart, not removed from leadIdsSet, and the query applies them
            // itself.
            if (CollectionUtils.isNotEmpty(resultDto.getExcludeLeadsIds())) {
                excludeLeadsIds.addAll(resultDto.getExcludeLeadsIds());
            }
        }

        log.info("globalSearch leadIdsSet: {}", leadIdsSet);


        timer.stop();



        // Every filter gathered so far goes into one ES query object. The order and follow ranges,
        // tag settings and exclusions are set afterwards, because buildEsDto does not take them.
        GlobalSearchEsDto esDto = GlobalSearchEsDto.buildEsDto(bizId,
                collectChannelIds,
                req.getLeadType(), salesAreaPairs,
                req.getQuery(), queryMobiles, areaId,
                productLineId, req.getStageId(),
                req.getImportTimeBegin(),
                req.getImportTimeEnd(),
                req.getIsAssociateWework(),
                req.getIsAssociateOfficial(),
                req.getIsAssociateMini(),
                manageUserIds,
                contactIds, ccCustomerNums, leadIdsSet,
                req.getOrderCount(), req.getOrderAmount());

        esDto.setOrderStartCount(req.getOrderStartCount());
        esDto.setOrderEndCount(req.getOrderEndCount());
        esDto.setPaidAmountStart(req.getPaidAmountStart());
        esDto.setPaidAmountEnd(req.getPaidAmountEnd());
        esDto.setFollowCountFrom(req.getFollowCountFrom());
        esDto.setFollowCountTo(req.getFollowCountTo());
        esDto.setTagCondition(req.getTagCondition());
        esDto.setExcludeFilterType(req.getExcludeFilterType());
        // Converted to a list for the query DTO.
        esDto.setExcludeLeadsIds(Lists.newArrayList(excludeLeadsIds));

        esDto.setPageDto(req.getPageDto());

        log.info("globalSearch esDto: {}", esDto);

        timer.start("queryGlobalSearch");
        Page<GlobalSearchWildResultDto> publicLeadsDtoList = globalLeadsService.queryGlobalSearch(bizId, esDto);
        timer.stop();
        // The page size of the returned page and its total are written into the request's PageDto,
        // which the caller reads for pagination.
        req.getPageDto().setCurPageCount(publicLeadsDtoList.size());
        req.getPageDto().setCount((int) publicLeadsDtoList.getTotal());
        log.info("globalSearch esDto total: {}, resultDtoList: {}", publicLeadsDtoList.getTotal(), publicLeadsDtoList.getResult());
        List<GlobalSearchWildResultDto> resultDtoList = publicLeadsDtoList.getResult();
        if (CollectionUtils.isEmpty(resultDtoList)) {
            return Lists.newArrayList();
        }

        // Collects ids only from the page actually returned, so the bulk lookups below are limited
        // to one page.
        List<Long> leadsIds = Lists.newArrayList();
        Set<Long> customerIds = Sets.newHashSet();
        Set<String> areaIds = Sets.newHashSet();
        Set<Long> channelIds = Sets.newHashSet();
        Set<Long> stageIds = Sets.newHashSet();
        Set<Long> userIds = Sets.newHashSet();
        Set<Long> deptIds = Sets.newHashSet();
        Set<String> mobiles = Sets.newHashSet();
        Set<String> customerNums = Sets.newHashSet();
        for (GlobalSearchWildResultDto item : resultDtoList) {
            leadsIds.add(item.getLeadsId());
            customerIds.add(item.getCustomerId());
            // Only non-empty area ids are kept, so areaService is never asked for a blank id.
            if (StringUtils.isNotEmpty(item.getAreaId())) {
                areaIds.add(item.getAreaId());
            }
            channelIds.add(item.getChannelId());
            stageIds.add(item.getStageId());
            userIds.add(item.getImportUserId());
            userIds.add(item.getMarketUserId());
            userIds.add(item.getBindUserId());

            mobiles.add(item.getMobile());
            if (StringUtils.isNoneBlank(item.getMobile1())) {
                mobiles.add(item.getMobile1());
            }
            if (StringUtils.isNoneBlank(item.getMobile2())) {
                mobiles.add(item.getMobile2());
            }
            if (StringUtils.isNoneBlank(item.getMobile3())) {
                mobiles.add(item.getMobile3());
            }
            if (StringUtils.isNoneBlank(item.getMobile4())) {
                mobiles.add(item.getMobile4());
            }
            // Customer numbers are added as they come, even null ones, so the customer-center
            // lookups below run for any non-empty set.
            customerNums.add(item.getCustomerNum());
        }

        log.info("globalSearch leadsIds: {}, customerIds: {}, areaIds: {}, channelIds: {}, stageIds: {}, userIds: {}, mobiles: {}, customerNums: {}",
                leadsIds, customerIds, areaIds, channelIds, stageIds, userIds, mobiles, customerNums);

        // 线索绑定信息
        List<LeadsBindingInfo> queryLeadsBindingInfos = leadsBindingInfoMapper.selectByLeadsIds(bizId, leadsIds);
        // Binding users are added before the user lookup below, so the binding names in the rows
        // can be resolved from userMap.
        Set<Long> bindingUserIds = queryLeadsBindingInfos.stream().map(LeadsBindingInfo::getBindingUserId).collect(Collectors.toSet());
        userIds.addAll(bindingUserIds);

        // 线索的跟进记录
        List<LeadsFollowRecord> latestFollowRecords = leadsFollowRecordMapper.queryAllByLeadsIds(bizId, leadsIds);
        // All follow records of the page, grouped by lead. Only the first five of each lead appear
        // as its track list.
        Map<Long, List<LeadsFollowRecord>> leadsId2Record = latestFollowRecords.stream().collect(Collectors.groupingBy(LeadsFollowRecord::getLeadsId));

        timer.start("getByLeadsIds");
        Map<Long, List<String>> tagMap = leadsTagService.getByLeadsIds(bizId, leadsIds);
        timer.stop();

        timer.start("getFullNames");
        Map<String, String> areaMap = areaService.getFullNames(areaIds);
        timer.stop();

        timer.start("getUserInfoByIds");
        Map<Long, UserSimpleInfo> userMap = userService.getUserInfoByIds(userIds).stream().collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity()));
        timer.stop();

        timer.start("getProductMap");
        Map<Long, ProductLineDto> productMap = productLineService.getProductMap();
        timer.stop();

        timer.start("getNameByIds");
        Map<Long, String> channelMap = channelService.getNameByIds(bizId, channelIds);
        timer.stop();

        timer.start("getMapByIds");
        Map<Long, StageDto> stageMap = stageService.getMapByIds(bizId, stageIds);
        timer.stop();

        timer.start("queryExistsLib");
        // One library-membership summary per lead. A duplicate leads id in the result would make
        // toMap throw.
        Map<Long, ExistLibDto> leadsId2existLibDto = leadsLibMapper.queryExistsLib(bizId, leadsIds).stream().collect(Collectors.toMap(a -> a.getLeadsId(), a -> a));
        timer.stop();

        Map<String, List<FollowResp>> customerCenterFollowMap = Maps.newHashMap();
        Map<String, List<String>> unionIdMap = Maps.newHashMap();
        Map<String, String> phoneToContact = Maps.newHashMap();
        // Customer-center data is fetched only when the page has customer numbers. Otherwise these
        // maps stay empty and the shared follow fields are left unset.
        if (CollectionUtils.isNotEmpty(customerNums)) {
            timer.start("getFollowRecordFromCustomerCenter");
            customerCenterFollowMap = getFollowRecordFromCustomerCenter(bizId, customerNums);
            timer.stop();

            timer.start("getUnionIds");
            unionIdMap = ccCustomerNumService.getUnionIds(bizId, customerNums);
            timer.stop();

            // Chains mobile to customer number to wework contact id. Mobiles with no customer
            // number get no entry, and a customer without a contact id maps to null.
            Map<String, String> mobileToCustomer =
                    ccCustomerNumService.batchGetCustomerNumByMobile(bizId, mobiles);
            Map<String, String> weworkContactId = ccCustomerNumService.getWeworkContactId(bizId, customerNums);
            mobileToCustomer.forEach((mobile, customerNum) -> {
                if (StringUtils.isNotBlank(customerNum)) {
                    phoneToContact.put(mobile, weworkContactId.get(customerNum));
                }
            });

        }

        // Library entries are grouped by lead to decide below whether a lead sits in exactly one
        // place.
        Map<Long, List<PublicLib>> leadsId2PublicLib = publicLibMapper.selectByLeadsIds(bizId, leadsIds).stream().collect(Collectors.groupingBy(a -> a.getLeadsId()));
        Map<Long, List<LeadsBindingInfo>> leadsId2BindingInfo = queryLeadsBindingInfos.stream().collect(Collectors.groupingBy(a -> a.getLeadsId()));
        Map<Long, List<AbandonLib>> leadsId2AbandonLib = abandonLibMapper.selectByLeadsIds(bizId, leadsIds).stream().collect(Collectors.groupingBy(a -> a.getLeadsId()));
        Map<Long, List<DeptLib>> leadsId2DeptLib = deptLibMapper.selectByLeadsIds(bizId, leadsIds).stream().collect(Collectors.groupingBy(a -> a.getLeadsId()));
        // Dept ids come only from the dept entries; deptIds starts empty here. Null dept ids are
        // dropped before the name lookup.
        Set<Long> collectDeptIds = leadsId2DeptLib.values().stream().flatMap(Collection::stream).map(a -> a.getDeptId()).filter(Objects::nonNull).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(collectDeptIds)) {
            deptIds.addAll(collectDeptIds);
        }
        Map<Long, String> bindingDeptNameMap = nodeService.getNameByIds(bizId, deptIds);

        // Exports keep numbers unmasked. Masking applies only when isExport equals 0 and the
        // business has list masking on. isExport is unboxed, so it must be set.
        boolean mobileEncry = sysConfigService.listMobileEncry(bizId);
        Integer isExport = req.getIsExport();
        // Example: isExport 1 with masking on gives false, so the exported numbers are plain.
        mobileEncry = isExport == 0 && mobileEncry;

        timer.start("getWeworkUserByLeadsIds");
        Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap = leadsCommonService.getWeworkUserByLeadsIds(bizId, leadsIds);
        timer.stop();

        timer.start("callCount");
        AppCalledReqDto callRequest = new AppCalledReqDto();
        callRequest.setBizId(bizId);
        callRequest.setPhones(Lists.newArrayList(mobiles));
        callRequest.setUserType(0);
        List<AppCalledRespDto> calledRespDtos = scrmCallService.callCount(callRequest);
        Map<String, AppCalledRespDto> phoneCallStatistic = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(calledRespDtos)) {
            phoneCallStatistic = calledRespDtos.stream().collect(Collectors.toMap(a -> a.getPhone(), a -> a));
        }
        Map<String, AppCalledRespDto> finalPhoneCallStatistic = phoneCallStatistic;
        timer.stop();

        List<GlobalSearchResultDto> result = Lists.newArrayList();
        // One output DTO per ES row, in page order.
        for (GlobalSearchWildResultDto item : resultDtoList) {
            Long leadsId = item.getLeadsId();
            // 灵活配置字段
            GlobalSearchResultDto dto = new GlobalSearchResultDto();
            // The DTO is added before it is filled. It is the same object, so the fields set below
            // still reach the caller.
            result.add(dto);
            dto.setArea(areaMap.getOrDefault(item.getAreaId(), ""));
            dto.setName(item.getName());
            dto.setLeadsId(leadsId);
            dto.setLeadsNum(item.getLeadsNum());

            // The library names come from the membership flags, not from the entry lists used
            // further down.
            List<String> libs = collectLibs(leadsId2existLibDto, item.getLeadsId());
            dto.setLibTypeStrs(libs);

            ProductLineDto lineDto = productMap.get(item.getProductLineId());
            dto.setProductLineName(lineDto != null ? lineDto.getName() : "");
            dto.setProductLineNum(lineDto != null ? lineDto.getNum() : "");
            dto.setChannelName(channelMap.getOrDefault(item.getChannelId(), ""));

            dto.setP1(item.getP1());
            dto.setP2(item.getP2());
            dto.setP3(item.getP3());
            dto.setP4(item.getP4());
            dto.setP5(item.getP5());
            dto.setP6(item.getP6());
            dto.setP7(item.getP7());
            dto.setP8(item.getP8());
            dto.setP9(item.getP9());
            dto.setP10(item.getP10());
            dto.setP11(item.getP11());
            dto.setP12(item.getP12());
            dto.setP13(item.getP13());
            dto.setP14(item.getP14());
            dto.setP15(item.getP15());
            dto.setP16(item.getP16());
            dto.setP17(item.getP17());
            dto.setP18(item.getP18());
            dto.setP19(item.getP19());
            dto.setP20(item.getP20());

            dto.setCustomerNum(item.getCustomerNum());
            dto.setIsAssociateWework(item.getIsAssociateWework());
            dto.setIsAssociateOfficial(item.getIsAssociateOfficial());
            dto.setIsAssociateApplet(item.getIsAssociateApplet());
            dto.setContactId(item.getContactId());
            if (unionIdMap != null) {
                dto.setUnionIds(unionIdMap.get(dto.getCustomerNum()));
            }
            dto.setImportTime(item.getImportTime());
            StageDto stageDto = stageMap.get(item.getStageId());

            // FLOWING stages show their value and all others their name. A missing stage becomes
            // an empty string instead of null.
            if (Objects.nonNull(stageDto)) {
                if (StageType.FLOWING.getValue() == stageDto.getType()) {
                    dto.setStage(stageDto != null ? stageDto.getStageValue() : "");
                } else {
                    dto.setStage(stageDto != null ? stageDto.getStageName() : "");
                }
            } else {
                dto.setStage("");
            }

            dto.setTags(tagMap.getOrDefault(item.getLeadsId(), Lists.newArrayList()));

            UserSimpleInfo importUser = userMap.get(item.getImportUserId());
            UserSimpleInfo marketUser = userMap.get(item.getMarketUserId());
            dto.setImportUserName(importUser != null ? importUser.getName() : "");
            dto.setMarketUserName(marketUser != null ? marketUser.getName() : "");

            // Here the source type is the plain SourceType description, with no API override for
            // higher codes as in buildLeadsInfo.
            SourceType sourceType = SourceType.getType(item.getSourceType());
            dto.setSourceType(sourceType != null ? sourceType.getDesc() : "");
            List<String> smobiles = Lists.newArrayList();
            addMobiles(item.getMobile(), smobiles, mobileEncry);
            addMobiles(item.getMobile1(), smobiles, mobileEncry);
            addMobiles(item.getMobile2(), smobiles, mobileEncry);
            addMobiles(item.getMobile3(), smobiles, mobileEncry);
            addMobiles(item.getMobile4(), smobiles, mobileEncry);

            dto.setMobiles(smobiles);
            // Only numbers that map to a non-blank contact id appear, keyed by the unmasked
            // number.
            Map<String, String> mobileContact = Maps.newHashMap();
            buildContactId(phoneToContact, item.getMobile(), mobileContact);
            buildContactId(phoneToContact, item.getMobile1(), mobileContact);
            buildContactId(phoneToContact, item.getMobile2(), mobileContact);
            buildContactId(phoneToContact, item.getMobile3(), mobileContact);
            buildContactId(phoneToContact, item.getMobile4(), mobileContact);
            dto.setMobileContactMap(mobileContact);

            // Order figures come straight from the ES row, not from queryCustomerOrderAmount as in
            // the SQL search.
            dto.setOrderCount(item.getOrderCount());
            dto.setOrderCollectAmount(item.getOrderCollectAmount());
            dto.setOrderRefundAmount(item.getOrderRefundAmount());
            AtomicInteger totalCallCount = new AtomicInteger(0);
            AtomicInteger totalCallSuccessCount = new AtomicInteger(0);
            callStatistic(item.getMobile(), finalPhoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(item.getMobile1(), finalPhoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(item.getMobile2(), finalPhoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(item.getMobile3(), finalPhoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(item.getMobile4(), finalPhoneCallStatistic, totalCallCount, totalCallSuccessCount);
            dto.setTotalCallCount(totalCallCount.get());
            dto.setTotalCallSuccessCount(totalCallSuccessCount.get());

            dto.setLatestReleaseReason(item.getLatestReleaseReason());
            dto.setRefreshCount(item.getRefreshCount());
            dto.setLatestRefreshTime(item.getLatestRefreshTime());

            // The track count is the follow count stored on the ES row. It is not recomputed from
            // messages here.
            dto.setTrackCount(item.getFollowCount());
            List<LeadsFollowRecord> leadsFollowRecords = leadsId2Record.getOrDefault(item.getLeadsId(), Lists.newArrayList());
            List<FollowSimpleRespDto> followRecordContents = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(leadsFollowRecords)) {
                // The loop still walks every record but adds only while limit is positive. That
                // keeps the first five in the order the mapper returned.
                int limit = 5;
                for (LeadsFollowRecord leadsFollowRecord : leadsFollowRecords) {
                    if (limit > 0) {
                        FollowSimpleRespDto followRecordDto = new FollowSimpleRespDto();
                        followRecordDto.setFollowTime(leadsFollowRecord.getCreateTime());
                        followRecordDto.setTrackInfo(leadsFollowRecord.getFollowContent());
                        followRecordContents.add(followRecordDto);
                        limit--;
                    }
                }
            }

            dto.setTrackList(followRecordContents);
            // latestFollowTime starts at the epoch and is set on the DTO only if a shared follow
            // record is later, so leads without follows keep it null.
            boolean latestFollowTimeChange = false;
            Date latestFollowTime = new Date(0);
            // The people who created shared follow records are collected, one set per lead, from
            // the record's follow info.
            Set<Long> belongUserIds = Sets.newHashSet();
            if (StringUtils.isNotEmpty(item.getCustomerNum())) {
                List<FollowResp> followRespList = customerCenterFollowMap.getOrDefault(item.getCustomerNum(), Lists.newArrayList());
                if (CollectionUtils.isNotEmpty(followRespList)) {
                    for (FollowResp followResp : followRespList) {
                        JsonContentDto jsonContent = followResp.getJsonContent();
                        if (jsonContent != null) {
                            FollowInfoDto followInfo = jsonContent.getFollowInfo();
                            if (followInfo != null) {
                                belongUserIds.add(followInfo.getCreateBy());
                            }
                        }

                        // 获取共享库最新跟进时间
                        if (Objects.nonNull(followResp.getFollowTime())
                                && followResp.getFollowTime().after(latestFollowTime)) {
                            latestFollowTime = followResp.getFollowTime();
                            latestFollowTimeChange = true;
                        }
                    }
                }
            }
            if (latestFollowTimeChange) {
                dto.setLatestFollowTime(latestFollowTime);
            }

            // Names are looked up once per lead, outside the bulk user map. Blank names are
            // dropped and the rest joined with "/", in set order.
            if (CollectionUtils.isNotEmpty(belongUserIds)) {
                List<UserSimpleInfo> belongUserInfos = scrmUserService.getUserInfoByIds(belongUserIds);
                Set<String> userNames = belongUserInfos.stream().map(UserSimpleInfo::getName).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
                String belongUserNames = StringUtils.join(userNames, "/");
                if (StringUtils.isNotBlank(belongUserNames)) {
                    dto.setBelongUserNames(belongUserNames);
                }
            }
            // Every library entry of the lead is counted to decide between a detailed single-owner
            // view and a joined list of owners.
            List<PublicLib> publicLibs = leadsId2PublicLib.getOrDefault(leadsId, Lists.newArrayList());
            List<DeptLib> deptLibs = leadsId2DeptLib.getOrDefault(leadsId, Lists.newArrayList());
            List<AbandonLib> abandonLibs = leadsId2AbandonLib.getOrDefault(leadsId, Lists.newArrayList());
            List<LeadsBindingInfo> leadsBindingInfos = leadsId2BindingInfo.getOrDefault(item.getLeadsId(), Lists.newArrayList());

            // Exactly one entry in total gives the detailed fields. Zero or several give only
            // joined names and ids.
            int existsCount = 0;
            existsCount += publicLibs.size();
            existsCount += deptLibs.size();
            existsCount += abandonLibs.size();
            existsCount += leadsBindingInfos.size();
            // A single public or abandon entry leaves every detail field null, since only the dept
            // and binding cases set them.
            if (existsCount == 1) {
                Date bindTime = null;
                Integer remainBindingDays = null;
                Integer followRateRemainDays = null;
                Integer remainReleaseDays = null;
                String bindingName = null;
                String bindingIds = null;
                // For a single dept entry, both the remaining binding days and the remaining
                // release days take the dept entry's remaining binding days.
                if (deptLibs.size() == 1) {
                    DeptLib deptLib = deptLibs.get(0);
                    bindTime = deptLib.getCreateTime();
                    remainBindingDays = deptLib.getRemainBindingDays();
                    remainReleaseDays = deptLib.getRemainBindingDays();
                    bindingName = bindingDeptNameMap.getOrDefault(deptLib.getDeptId(), "");
                    bindingIds = String.valueOf(deptLib.getDeptId());
                }
                // For a single binding, the bind time is the binding time, and the release
                // countdown is derived from both day counters.
                if (leadsBindingInfos.size() == 1) {
                    LeadsBindingInfo leadsBindingInfo = leadsBindingInfos.get(0);
                    bindTime = leadsBindingInfo.getBindingTime();
                    remainBindingDays = leadsBindingInfo.getRemainBindingDays();
                    followRateRemainDays = leadsBindingInfo.getFollowRateRemainDays();
                    // Both counters non-negative gives the smaller one. Both at -1 or below gives
                    // -1. Otherwise the larger one, which is the non-negative counter, is used.
                    // Example: 5 and 3 give 3; 5 and -1 give 5.
                    if (remainBindingDays > -1 && followRateRemainDays > -1) {
                        remainReleaseDays = Math.min(remainBindingDays, followRateRemainDays);
                    } else if (remainBindingDays <= -1 && followRateRemainDays <= -1) {
                        remainReleaseDays = -1;
                    } else {
                        remainReleaseDays = Math.max(remainBindingDays, followRateRemainDays);
                    }
                    UserSimpleInfo bindingUserInfo = userMap.get(leadsBindingInfo.getBindingUserId());
                    bindingName = bindingUserInfo != null ? bindingUserInfo.getName() : "";
                    bindingIds = String.valueOf(leadsBindingInfo.getBindingUserId());
                }
                dto.setBindTime(bindTime);
                dto.setRemainBindingDays(remainBindingDays);
                dto.setFollowRateRemainDays(followRateRemainDays);
                dto.setRemainReleaseDays(remainReleaseDays);
                dto.setBindingName(bindingName);
                dto.setBindingIds(bindingIds);
            } else {
                // Names and ids are added in pairs, and entries with blank names are skipped, so
                // both joined strings list the same owners in the same order. With no entries both
                // become empty strings.
                List<String> bindNames = Lists.newArrayList();
                List<Long> bindingIds = Lists.newArrayList();
                for (DeptLib deptLib : deptLibs) {
                    String name = bindingDeptNameMap.getOrDefault(deptLib.getDeptId(), "");
                    if (StringUtils.isNotBlank(name)) {
                        bindNames.add(name);
                        bindingIds.add(deptLib.getDeptId());
                    }
                }
                for (LeadsBindingInfo leadsBindingInfo : leadsBindingInfos) {
                    UserSimpleInfo bindingUserInfo = userMap.get(leadsBindingInfo.getBindingUserId());
                    String name = bindingUserInfo != null ? bindingUserInfo.getName() : "";
                    if (StringUtils.isNotBlank(name)) {
                        bindNames.add(name);
                        if(bindingUserInfo!=null){
                            bindingIds.add(bindingUserInfo.getId());
                        }
                    }
                }
                // Names and ids are joined with commas, depts first, then bound users.
                dto.setBindingName(StringUtils.join(bindNames, ','));
                dto.setBindingIds(StringUtils.join(bindingIds, ','));
            }

            dto.setWeworkUserList(leadsId2WeworkUserMap.get(leadsId));
        }

        // Logs the timings of all the segments recorded above.
        timer.print();
        return result;
    }

    /**
     * Global search straight from SQL through leadsLibMapper. The filtering mostly matches
     * globalSearchWild, with these differences: the area filter expands to child areas, the union
     * id tries only the wework contact id type, an empty contact-id list ends the search, and
     * paging is optional. Each row is then filled by buildResultDto from bulk maps built here.
     */
    @Override
    public List<GlobalSearchResultDto> globalSearch(Long bizId, Long userId, GlobalSearchReq req) {
        log.info("globalSearch with bizId={}, req={}", bizId, req);
        req.validate();
        List<SalesAreaPair> salesAreaPairs = Lists.newArrayList();
        // Same sales-area rule as the ES search: skipped for merge searches, and a user with no
        // managed area gets an empty list while the switch is on.
        if (!YnEnum.YES.getValue().equals(req.getLeadsMergeSearch())) {
            SalesAreaSwitch salesAreaSwitch = sysConfigService.getSalesAreaSwitch(bizId);
            if (salesAreaSwitch.isOpen()) {
                Map<Long, Set<String>> userManageAreaMap = salesAreaRulesService.getUserManageAreaMap(bizId, userId);
                if (!MapUtils.isNotEmpty(userManageAreaMap)) {
                    return Lists.newArrayList();
                }
                for (Map.Entry<Long, Set<String>> plIdEntry : userManageAreaMap.entrySet()) {
                    Long plId = plIdEntry.getKey();
                    userManageAreaMap.get(plId).forEach(areaId -> salesAreaPairs.add(SalesAreaPair.of(plId, areaService.getPrefix(areaId))));
                }
            }
        }

        StopWatchDto timer = new StopWatchDto("globalSearch", true, log);
        // 渠道
        Set<Long> collectChannelIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(req.getChannelIds())) {
            Map<String, Long> channelNum2Id = channelService.getIdByNums(bizId, req.getChannelIds());
            collectChannelIds = channelNum2Id.values().stream().collect(Collectors.toSet());
        }
        Long productLineId = null;
        if (StringUtils.isNoneBlank(req.getProductLineNum())) {
            productLineId = productLineService.getProductLineId(req.getProductLineNum());
        }
        // The area filter is the requested area plus the ids areaService returns for its children,
        // not a prefix.
        List<String> areaIdsReq = null;
        if (StringUtils.isNoneBlank(req.getAreaId())) {
            areaIdsReq = areaService.getChildrenIds(req.getAreaId(), true);
        }
        // Only the wework contact id type is tried for the union id. No match ends the search.
        List<String> queryMobiles = null;
        if (StringUtils.isNoneBlank(req.getUnionId())) {
            // 通过unionId查询手机号
            queryMobiles = ccCustomerNumService.getMobileByUnionId(bizId, req.getUnionId(),CustomerIdType.WEWORK_CONTACT_ID.getValue());
            if (CollectionUtils.isEmpty(queryMobiles)) {
                return Collections.emptyList();
            }
        }

        timer.start("bindUserIds");
        Set<Long> manageUserIds = Sets.newHashSet();
        if (StringUtils.isNotBlank(req.getBindDeptId())) {
            Set<Long> deptUserIds = scrmUserService.queryIdsByNodeIds(Lists.newArrayList(nodeService.getIdByNum(bizId, req.getBindDeptId())));
            if (CollectionUtils.isEmpty(deptUserIds)) {
                return Lists.newArrayList();
            }
            manageUserIds = deptUserIds;
        }
        if (StringUtils.isNotBlank(req.getBindUserId())) {
            Long bindUserId = scrmUserService.getIdByNum(req.getBindUserId());
            if (bindUserId == null) {
                return Lists.newArrayList();
            }
            manageUserIds = Sets.newHashSet(bindUserId);
        }

        if (CollectionUtils.isNotEmpty(manageUserIds) && req.getLeadType() != null
                && req.getLeadType() < LeadsType.TEMP_LIB.getValue()) {
            return Lists.newArrayList();
        }
        timer.stop();

        // req.to merges the resolved filters into the SQL query object. The business-query,
        // contact and customer-number filters are added after it.
        GlobalSearchQuery query = req.to(bizId, collectChannelIds, productLineId, areaIdsReq, salesAreaPairs, queryMobiles, manageUserIds);

        // Business queries are built with the alias "l" here, not the "ll" used by the public and
        // dept queries.
        if(CollectionUtils.isNotEmpty(req.getBusinessQueries())) {
            StringBuilder builder = new StringBuilder();
            for (BusinessQuery businessQuery : req.getBusinessQueries()) {
                String line = businessQueryService.buildBusinessQuery(bizId, businessQuery, "l", 2);
                builder.append(line);
                builder.append("\n");
            }
            query.setBusinessQuery(builder.toString());
        }
        // An owning-user filter with no contact ids ends the search here.
        if (StringUtils.isNotBlank(req.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(req.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                return Lists.newArrayList();
            }
            query.setContactIds(contactIds);
        }

        timer.start("getCustomerNumByOrder");
        // Order filters become customer numbers. A failed lookup is logged, and the empty result
        // then ends the search.
        if (CollectionUtils.isNotEmpty(req.getOrderUserIds()) || StringUtils.isNotBlank(req.getOrderNo()) || StringUtils.isNotBlank(req.getProductId()) || StringUtils.isNotBlank(req.getOutProductId())) {
            List<String> ccCustomerNums = null;
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, req.getOrderUserIds(), req.getOrderNo(), req.getProductId(), req.getOutProductId());
            } catch (Exception e) {
                log.error("globalSearch: 获取客户Id异常", e);
            }
            log.info("globalSearch: bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{}, ccCustomerNums: {}", bizId, req.getOrderUserIds(), req.getOrderNo(), req.getProductId(), req.getOutProductId(), ccCustomerNums);
            if (CollectionUtils.isEmpty(ccCustomerNums)) {
                return Lists.newArrayList();
            }
            query.setCustomerNums(ccCustomerNums);
        }
        timer.stop();
        log.info("globalSearch with query={}", query);

        timer.start("globalSearchQuery");
        // An empty result returns before the count query, so the request's PageDto keeps whatever
        // figures it already held.
        List<SearchResultDto> resultList = leadsLibMapper.globalSearch(query);
        if (CollectionUtils.isEmpty(resultList)) {
            return Lists.newArrayList();
        }
        timer.stop();
        // The count query runs only for paged requests, and uses the same query object as the
        // list.
        if (req.getPageDto() != null) {
            timer.start("countGlobalSearch");
            Long count = leadsLibMapper.countGlobalSearch(query);
            timer.stop();
            req.getPageDto().setCurPageCount(resultList.size());
            req.getPageDto().setCount(count.intValue());
        }

        List<Long> leadsIds = Lists.newArrayList();
        Set<Long> customerIds = Sets.newHashSet();
        Set<String> areaIds = Sets.newHashSet();
        Set<Long> channelIds = Sets.newHashSet();
        Set<Long> stageIds = Sets.newHashSet();
        Set<Long> userIds = Sets.newHashSet();
        Set<Long> deptIds = Sets.newHashSet();
        Set<String> mobiles = Sets.newHashSet();
        // Collects ids from this result only, so every lookup below is bounded by the rows
        // returned.
        for (SearchResultDto item : resultList) {
            leadsIds.add(item.getLeadsId());
            customerIds.add(item.getCustomerId());
            areaIds.add(item.getAreaId());
            channelIds.add(item.getChannelId());
            stageIds.add(item.getStageId());
            userIds.add(item.getImportUserId());
            userIds.add(item.getMarketUserId());
            mobiles.add(item.getMobile());

            if (StringUtils.isNoneBlank(item.getMobile1())) {
                mobiles.add(item.getMobile1());
            }
            if (StringUtils.isNoneBlank(item.getMobile2())) {
                mobiles.add(item.getMobile2());
            }
            if (StringUtils.isNoneBlank(item.getMobile3())) {
                mobiles.add(item.getMobile3());
            }
            if (StringUtils.isNoneBlank(item.getMobile4())) {
                mobiles.add(item.getMobile4());
            }
        }

        timer.start("queryLatestByLeadsIds");
        List<LeadsFollowRecord> latestFollowRecords = leadsFollowRecordMapper.queryAllByLeadsIds(bizId, leadsIds);
        timer.stop();
        // Follow records grouped by lead. buildResultDto shows only the first five of each lead.
        Map<Long, List<LeadsFollowRecord>> leadsId2Record = latestFollowRecords.stream().collect(Collectors.groupingBy(a -> a.getLeadsId()));

        timer.start("selectByLeadsIds");
        // Bindings, public and dept entries are loaded together in one timed segment, grouped by
        // lead for the single-owner check in buildResultDto.
        Map<Long, List<LeadsBindingInfo>> leadsId2BindingInfo = leadsBindingInfoMapper.selectByLeadsIds(bizId, leadsIds).stream().collect(Collectors.groupingBy(a -> a.getLeadsId()));
        Map<Long, List<PublicLib>> leadsId2PublicLib = publicLibMapper.selectByLeadsIds(bizId, leadsIds).stream().collect(Collectors.groupingBy(a -> a.getLeadsId()));
        Map<Long, List<DeptLib>> leadsId2DeptLib = deptLibMapper.selectByLeadsIds(bizId, leadsIds).stream().collect(Collectors.groupingBy(a -> a.getLeadsId()));

        Set<Long> collectDeptIds = leadsId2DeptLib.values().stream().flatMap(a -> a.stream())
                .map(a -> a.getDeptId())
                .filter(a -> Objects.nonNull(a))
                .collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(collectDeptIds)) {
            deptIds.addAll(collectDeptIds);
        }
        // Dept names are resolved for every dept id found in the dept entries. Null ids were
        // filtered out above.
        Map<Long, String> bindingDeptNameMap = nodeService.getNameByIds(bizId, deptIds);

        Map<Long, List<AbandonLib>> leadsId2AbandonLib = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(leadsIds)) {
            leadsId2AbandonLib = abandonLibMapper.selectByLeadsIds(bizId, leadsIds).stream()
                    .collect(Collectors.groupingBy(a -> a.getLeadsId()));
        }
        timer.stop();
        // Distinct binding users are added to userIds before the bulk user lookup, so binding
        // names resolve from userMap.
        List<Long> bindingUserIds = leadsId2BindingInfo.values().stream().flatMap(a -> a.stream())
                .map(a -> a.getBindingUserId())
                .distinct()
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(bindingUserIds)) {
            userIds.addAll(bindingUserIds);
        }

        timer.start("sumAmountByCustomerId");
        // Order totals come from the customer center, keyed by customer id.
        Map<Long, CustomerOrderAmount> customerId2Order = queryCustomerOrderAmount(bizId, customerIds);
        timer.stop();

        timer.start("customerLibGetByIds");
        // Customer records give the customer number, wework flag, contact id and import time shown
        // in each row.
        Map<Long, CustomerLib> customerId2CustomerLib = customerLibMapper.getByIds(bizId, customerIds).stream()
                .collect(Collectors.toMap(a -> a.getId(), a -> a));
        timer.stop();

        timer.start("getByLeadsIds");
        Map<Long, List<String>> tagMap = leadsTagService.getByLeadsIds(bizId, leadsIds);
        timer.stop();

        timer.start("getFullNames");
        Map<String, String> areaMap = areaService.getFullNames(areaIds);
        timer.stop();

        timer.start("getUserInfoByIds");
        Map<Long, UserSimpleInfo> userMap = userService.getUserInfoByIds(userIds).stream()
                .collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity()));
        timer.stop();

        timer.start("getProductMap");
        Map<Long, ProductLineDto> productMap = productLineService.getProductMap();
        timer.stop();

        timer.start("getNameByIds");
        Map<Long, String> channelMap = channelService.getNameByIds(bizId, channelIds);
        timer.stop();

        timer.start("getMapByIds");
        Map<Long, StageDto> stageMap = stageService.getMapByIds(bizId, stageIds);
        timer.stop();

        AppCalledReqDto callRequest = new AppCalledReqDto();
        callRequest.setBizId(bizId);
        callRequest.setPhones(Lists.newArrayList(mobiles));
        callRequest.setUserType(0);
        List<AppCalledRespDto> calledRespDtos = scrmCallService.callCount(callRequest);
        Map<String, AppCalledRespDto> phoneCallStatistic = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(calledRespDtos)) {
            phoneCallStatistic = calledRespDtos.stream().collect(Collectors.toMap(a -> a.getPhone(), a -> a));
        }

        timer.start("collectIsAssociateWework");
        // Customer numbers come from the customer records, not from the search rows, and only
        // non-blank ones are kept.
        Set<String> customerNums = Sets.newHashSet();
        for (SearchResultDto item : resultList) {
            CustomerLib customer = customerId2CustomerLib.get(item.getCustomerId());
            if(customer!=null && StringUtils.isNotBlank(customer.getCustomerNum())){
                customerNums.add(customer.getCustomerNum());
            }
        }

        timer.stop();
        timer.start("queryExistsLib");
        // One membership summary per lead. A duplicate leads id would make toMap throw.
        Map<Long, ExistLibDto> leadsId2existLibDto = leadsLibMapper.queryExistsLib(bizId, leadsIds).stream().collect(Collectors.toMap(a -> a.getLeadsId(), a -> a));
        timer.stop();

        timer.start("queryFollowCountFromEs");
        // Follow messages keyed by mobile, using the bizId argument. buildResultDto adds up the
        // messages for each lead's numbers.
        Map<String, List<FollowRecordMsg>> recordMap = followRecordMsgService.searchFollowRecordMap(Lists.newArrayList(mobiles), null, bizId);
        timer.stop();

        timer.start("queryFollowCountFromustomerCenter");
        Map<String, List<FollowResp>> customerCenterFollowMap = getFollowRecordFromCustomerCenter(bizId, customerNums);
        timer.stop();

        timer.start("getUnionIds");
        Map<String, List<String>> unionIdMap = ccCustomerNumService.getUnionIds(bizId,customerNums);
        timer.stop();

        boolean mobileEncry = sysConfigService.listMobileEncry(bizId);
        Integer isExport = req.getIsExport();
        // Masking applies only when not exporting and the business has list masking on. isExport
        // is unboxed, so it must be set.
        mobileEncry = isExport == 0 && mobileEncry;

        List<GlobalSearchResultDto> result = Lists.newArrayList();

        // Chains mobile to customer number to wework contact id. buildResultDto then keeps the
        // non-blank contact ids per number.
        Map<String, String> mobileToCustomer =
                ccCustomerNumService.batchGetCustomerNumByMobile(bizId, mobiles);
        Map<String, String> weworkContactId = ccCustomerNumService.getWeworkContactId(bizId, customerNums);
        Map<String, String> phoneToContactId = Maps.newHashMap();
        mobileToCustomer.forEach((mobile, customerNum) -> {
            if (StringUtils.isNotBlank(customerNum)) {
                phoneToContactId.put(mobile, weworkContactId.get(customerNum));
            }

        });

        timer.start("build");
        // Each row is filled by buildResultDto from the shared maps. The output keeps the SQL
        // result order.
        for (SearchResultDto item : resultList) {
            GlobalSearchResultDto dto = new GlobalSearchResultDto();
            buildResultDto(leadsId2Record, leadsId2BindingInfo, leadsId2PublicLib,
                    leadsId2DeptLib, leadsId2AbandonLib,
                    customerId2Order, tagMap, areaMap, userMap, bindingDeptNameMap, productMap, channelMap, stageMap, leadsId2existLibDto, item, dto, customerId2CustomerLib, recordMap, customerCenterFollowMap, mobileEncry, phoneCallStatistic, unionIdMap, phoneToContactId);
            result.add(dto);
        }
        timer.stop();
        timer.print();
        return result;
    }

    /**
     * Returns order count, paid amount and refund amount per customer id. It first gathers every
     * customer-center number that belongs to each customer, then sums the orders per number and
     * folds those sums into one total per customer. Example: customer 7 with number N1 (2 orders,
     * 100 paid) and a mobile1 mapping to N2 (1 order, 50 paid) gets 3 orders and 150 paid.
     */
    private Map<Long, CustomerOrderAmount> queryCustomerOrderAmount(Long bizId, Set<Long> customerIds) {
        List<CustomerLib> customerLibs = customerLibMapper.getByIds(bizId, customerIds);
        Map<String, Long> customerNumAndIdMap = Maps.newHashMap();
        for(CustomerLib customerLib: customerLibs){
            // A customer's stored number is used when present. Otherwise the number is looked up
            // by primary mobile, one remote call per such customer.
            if(StringUtils.isNotBlank(customerLib.getCustomerNum())){
                customerNumAndIdMap.put(customerLib.getCustomerNum(), customerLib.getId());
            } else {
                // The looked-up number goes in as the key whatever it is, so a failed lookup
                // leaves its result as a key here.
                String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, customerLib.getMobile());
                customerNumAndIdMap.put(customerNum, customerLib.getId());
            }
            // A non-blank mobile1 adds a second number for the same customer. That is how one
            // customer can map to several numbers.
            if (StringUtils.isNotBlank(customerLib.getMobile1())) {
                String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, customerLib.getMobile1());
                customerNumAndIdMap.put(customerNum, customerLib.getId());
            }
        }

        // One batch call sums the orders for all the collected numbers at once.
        List<CustomerOrderAmountResq> resqList = ccCustomerOrderService.sumAmountByCustomerNum(bizId, customerNumAndIdMap.keySet());
        Map<Long, CustomerOrderAmount> customerId2Order = Maps.newHashMap();
        for(CustomerOrderAmountResq orderAmountResq: resqList) {
            // Each number's sums are added to its customer's running total. A new customer starts
            // a fresh entry with that number's figures.
            Long customerId = customerNumAndIdMap.get(orderAmountResq.getCustomerNum());
            // Adding onto an existing entry merges customers reached through several numbers. The
            // getters are added directly, so they must be non-null.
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
     * Attaches tags to a set of leads chosen either by number or by page-wide select-all.
     * Select-all replays the list query in selectParams through the service behind that page type,
     * capped at ConstantField.SELECT_ALL_PAGE_SIZE where a page size is set here. The numbers
     * found are then turned into leads ids. Small batches are saved at once. Larger ones go to the
     * thread pool, and the call can return before they are saved.
     */
    @Override
    public void attachTags(Long bizId, Long userId, LeadsBatchTagsReq req) {
        log.info("attachTags leads with params={}, operatorId={}", req, userId);
        List<String> tags = req.getTags();
        // No tags means nothing to save, so the method returns before any selection query runs.
        if (CollectionUtils.isEmpty(tags)) {
            return;
        }
        StopWatchDto timer = new StopWatchDto("attachTags", true, log);
        timer.start("getLeadsNums");
        List<String> nums = req.getNums();
        List<Long> leadsIds = Lists.newArrayList();
        Integer isSelectAll = req.getIsSelectAll();
        Integer type = req.getType();
        // isSelectAll is unboxed here, so the request must carry it. Any value other than 1 uses
        // the numbers sent.
        if (isSelectAll == 1) {
            String selectParams = req.getSelectParams();
            Preconditions.checkArgument(StringUtils.isNotBlank(selectParams), "selectParams不能为空");
            // The page type decides which list service replays the selection. An unknown type
            // fails the precondition with IllegalArgumentException.
            AttachTagType attachTagType = AttachTagType.getType(type);
            Preconditions.checkArgument(attachTagType != null, "页面来源类型不正确");
            try {
                // Every branch except GLOBAL_LIB yields leads numbers. GLOBAL_LIB yields leads ids
                // directly from globalSearchWild, and the number lookup below is then skipped.
                switch (attachTagType) {
                    case TMP_LIB:
                        TempListReqDto tmpListReqDto = JacksonUtil.str2Obj(selectParams, TempListReqDto.class);
                        tmpListReqDto.setIsSelectAll(NumberUtils.INTEGER_ONE);
                        List<TempLeadsListDto> tempLeadsListDtos = userLeadsLibService.getTempList(tmpListReqDto, null);
                        nums = tempLeadsListDtos.stream().map(TempLeadsListDto::getNum).collect(Collectors.toList());
                        break;
                    case PRIVATE_LIB:
                        TempListReqDto prvListReqDto = JacksonUtil.str2Obj(selectParams, TempListReqDto.class);
                        prvListReqDto.setIsSelectAll(NumberUtils.INTEGER_ONE);
                        List<TempLeadsListDto> prvLeadsListDtos = userLeadsLibService.getPrivateList(prvListReqDto, null);
                        nums = prvLeadsListDtos.stream().map(TempLeadsListDto::getNum).collect(Collectors.toList());
                        break;
                    case CONTRACT_LIB:
                        TempListReqDto conListReqDto = JacksonUtil.str2Obj(selectParams, TempListReqDto.class);
                        conListReqDto.setIsSelectAll(NumberUtils.INTEGER_ONE);
                        List<ContractLeadsListDto> contractList = userLeadsLibService.getContractList(conListReqDto, null);
                        nums = contractList.stream().map(ContractLeadsListDto::getNum).collect(Collectors.toList());
                        break;
                    // The dept page list comes from Elasticsearch with a select-all page size. It
                    // returns leads numbers from the manage rows.
                    case DEPT_LIB:
                        LeadsBindingQueryReq leadsBindingQueryReq = JacksonUtil.str2Obj(selectParams, LeadsBindingQueryReq.class);
                        PageDto pageDto = new PageDto();
                        pageDto.setPageSize(ConstantField.SELECT_ALL_PAGE_SIZE);
                        leadsBindingQueryReq.setPageDto(pageDto);
                        leadsBindingQueryReq.setIsSelectAll(NumberUtils.INTEGER_ONE);
                        List<LeadsManageResp> leadsManageResps = leadsManageService.listFromEs(bizId, leadsBindingQueryReq);
                        nums = leadsManageResps.stream().map(LeadsCommonResp::getLeadsNum).collect(Collectors.toList());
                        break;
                    // globalSearchWild is given the request as parsed, with no page size set here.
                    // It dereferences the PageDto, so selectParams must include one.
                    case GLOBAL_LIB:
                        GlobalSearchReq globalSearchReq = JacksonUtil.str2Obj(selectParams, GlobalSearchReq.class);
                        List<GlobalSearchResultDto> globalSearchResultDtos = globalSearchWild(bizId, userId, globalSearchReq);
                        leadsIds = globalSearchResultDtos.stream().map(GlobalSearchResultDto::getLeadsId).collect(Collectors.toList());
                        break;
                    // Unallocated leads are replayed with the select-all page size, and their
                    // leads numbers are taken.
                    case LEADS_SHUFFLE:
                        LeadsCommonReq unAllocListReq = JacksonUtil.str2Obj(selectParams, LeadsCommonReq.class);
                        PageDto unAllocPageDto = new PageDto();
                        unAllocPageDto.setPageSize(ConstantField.SELECT_ALL_PAGE_SIZE);
                        unAllocListReq.setPageDto(unAllocPageDto);
                        unAllocListReq.setIsSelectAll(NumberUtils.INTEGER_ONE);
                        List<UnAllocLeadsResp> unAllocLeadsRespList = leadsService.unAllocList(bizId, unAllocListReq);
                        nums = unAllocLeadsRespList.stream().map(LeadsBaseResp::getLeadsNum).collect(Collectors.toList());
                        break;
                    // Public leads are read from Elasticsearch with the select-all page size, and
                    // their leads numbers are taken.
                    case PUB_LIB:
                        PublicLeadsQueryReq publicLeadsQueryReq = JacksonUtil.str2Obj(selectParams, PublicLeadsQueryReq.class);
                        PageDto publicPageDto = new PageDto();
                        publicPageDto.setPageSize(ConstantField.SELECT_ALL_PAGE_SIZE);
                        publicLeadsQueryReq.setPageDto(publicPageDto);
                        publicLeadsQueryReq.setIsSelectAll(NumberUtils.INTEGER_ONE);
                        List<PublicLeadsResp> publicLeadsRespList = publicLeadsService.getPublicLibByEs(bizId, publicLeadsQueryReq);
                        nums = publicLeadsRespList.stream().map(LeadsCommonResp::getLeadsNum).collect(Collectors.toList());
                        break;
                    // A page type not listed here ends the call without tagging anything.
                    default:
                        return;
                }
            } catch (IOException e) {
                // Only a JSON parse failure is turned into a business error. Other exceptions from
                // the list services propagate unchanged.
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "selectParams格式错误");
            }
        }


        log.info("attachTags leads with nums={}", nums);
        timer.stop();
        timer.start("queryNumToIdMap");
        // Numbers are resolved to ids in every case except a GLOBAL_LIB select-all, which already
        // filled leadsIds. No matching number ends the call quietly.
        if (AttachTagType.GLOBAL_LIB.getValue() != type || isSelectAll != 1) {
            Map<String, Long> numToIdMap = leadsLibMapper.queryNumToIdMap(nums);
            if (MapUtils.isEmpty(numToIdMap)) {
                return;
            }
            // Only the ids are used. Numbers that match no lead are simply absent from the map.
            for (Map.Entry<String,Long> longEntry : numToIdMap.entrySet()) {
                leadsIds.add(longEntry.getValue());
            }
        }
        log.info("attachTags leads with leadsIds={}", leadsIds);
        timer.stop();
        // Covers a global select-all that matched nothing, so no empty save reaches
        // LeadsTagService.
        if (CollectionUtils.isEmpty(leadsIds)) {
            log.info("attachTags,leadsIs is empty");
            timer.print();
            return;
        }
        timer.start("saveTags");
        // Batches below ConstantField.TWENTY are saved on the calling thread, inside the request.
        if (leadsIds.size() < ConstantField.TWENTY) {
            leadsTagService.save(bizId, leadsIds, tags, true);
        } else {
            // A final copy so the pool task can capture the id list.
            List<Long> finalLeadsIds = leadsIds;
            // The caller's thread is recorded so the task can tell whether CallerRunsPolicy made
            // it run inline on this same thread.
            Thread callerThread = Thread.currentThread();
            // From here on the caller does not wait. Failures in the task are only logged and
            // never reach the client.
            executeService.execute(() -> {
                // A pool thread has no request context, so it needs the business id set in
                // BizTableContext. On the caller's own thread that context is left alone.
                boolean async = Thread.currentThread() != callerThread;
                try {
                    // Set only on pool threads, and cleared in finally so a reused pool thread
                    // does not carry this business id into its next task.
                    if (async) {
                        BizTableContext.putBizId(bizId);
                    }
                    leadsTagService.save(bizId, finalLeadsIds, tags, true);
                } catch (Exception ex) {
                    log.error("异步attachTags失败", ex);
                } finally {
                    if (async) {
                        BizTableContext.clear();
                    }
                }
            });

        }

        timer.stop();
        timer.print();
    }

    /**
     * Fills one global-search row from a SQL result and the bulk maps built by globalSearch.
     * Customer data comes from the customer record, and a missing customer gives empty or zero
     * defaults. The track count adds the mobile messages to the distinct user-day shared follows.
     * The bind and release fields follow the same single-owner rule as globalSearchWild, except
     * that a binding's bind time is its create time here.
     */
    private void buildResultDto(Map<Long, List<LeadsFollowRecord>> leadsId2Record, Map<Long, List<LeadsBindingInfo>> leadsId2BindingInfo, Map<Long, List<PublicLib>> leadsId2PublicLib, Map<Long, List<DeptLib>> leadsId2DeptLib, Map<Long, List<AbandonLib>> leadsId2AbandonLib, Map<Long, CustomerOrderAmount> customerId2Order, Map<Long, List<String>> tagMap, Map<String, String> areaMap, Map<Long, UserSimpleInfo> userMap, Map<Long, String> bindingDeptNameMap, Map<Long, ProductLineDto> productMap, Map<Long, String> channelMap, Map<Long, StageDto> stageMap, Map<Long, ExistLibDto> leadsId2existLibDto, SearchResultDto item, GlobalSearchResultDto dto, Map<Long, CustomerLib> customerId2CustomerLib, Map<String, List<FollowRecordMsg>> recordMap, Map<String, List<FollowResp>> customerCenterFollowMap, boolean mobileEncry, Map<String, AppCalledRespDto> phoneCallStatistic, Map<String, List<String>> unionIdMap, Map<String, String> phoneToContact) {
        dto.setArea(areaMap.getOrDefault(item.getAreaId(), ""));
        dto.setName(item.getName());
        dto.setLeadsId(item.getLeadsId());
        dto.setLeadsNum(item.getLeadsNum());

        ProductLineDto lineDto = productMap.get(item.getProductLineId());
        dto.setProductLineName(lineDto != null ? lineDto.getName() : "");
        dto.setProductLineNum(lineDto != null ? lineDto.getNum() : "");
        dto.setChannelName(channelMap.getOrDefault(item.getChannelId(), ""));

        // The customer may be missing, and each customer field below then falls back to an empty
        // string, zero or null.
        CustomerLib customer = customerId2CustomerLib.get(item.getCustomerId());
        dto.setCustomerNum(customer != null ? customer.getCustomerNum() : "");
        dto.setIsAssociateWework(customer != null ? customer.getIsAssociateWework() : NumberUtils.INTEGER_ZERO);
        dto.setContactId(customer != null ? customer.getContactId() : null);
        // Union ids are looked up by the customer number just set on the DTO.
        dto.setUnionIds(unionIdMap.get(dto.getCustomerNum()));

        dto.setP1(item.getP1());
        dto.setP2(item.getP2());
        dto.setP3(item.getP3());
        dto.setP4(item.getP4());
        dto.setP5(item.getP5());
        dto.setP6(item.getP6());
        dto.setP7(item.getP7());
        dto.setP8(item.getP8());
        dto.setP9(item.getP9());
        dto.setP10(item.getP10());
        dto.setP11(item.getP11());
        dto.setP12(item.getP12());
        dto.setP13(item.getP13());
        dto.setP14(item.getP14());
        dto.setP15(item.getP15());
        dto.setP16(item.getP16());
        dto.setP17(item.getP17());
        dto.setP18(item.getP18());
        dto.setP19(item.getP19());
        dto.setP20(item.getP20());
        dto.setRefreshCount(item.getRefreshCount());
        // The import time shown is the customer record's create time, not a field of the lead.
        dto.setImportTime(customer != null ? customer.getCreateTime() : null);

        // The library names are worked out here but only set at the end with the remaining fields.
        List<String> libs = collectLibs(leadsId2existLibDto, item.getLeadsId());
        // 库阶段
        StageDto stageDto = stageMap.get(item.getStageId());
        // FLOWING stages show their value, and all others their name. A missing stage becomes an
        // empty string.
        if (Objects.nonNull(stageDto)) {
            if (StageType.FLOWING.getValue() == stageDto.getType()) {
                dto.setStage(stageDto != null ? stageDto.getStageValue() : "");
            } else {
                dto.setStage(stageDto != null ? stageDto.getStageName() : "");
            }
        } else {
            dto.setStage("");
        }
        dto.setTags(tagMap.getOrDefault(item.getLeadsId(), Lists.newArrayList()));

        UserSimpleInfo importUser = userMap.get(item.getImportUserId());
        UserSimpleInfo marketUser = userMap.get(item.getMarketUserId());
        dto.setImportUserName(importUser != null ? importUser.getName() : "");
        dto.setMarketUserName(marketUser != null ? marketUser.getName() : "");
        // The plain SourceType description is used, and an unknown code gives an empty string.
        SourceType sourceType = SourceType.getType(item.getSourceType());
        dto.setSourceType(sourceType != null ? sourceType.getDesc() : "");

        // Blank numbers are skipped and the others masked when asked, so the list can hold up to
        // five entries.
        List<String> mobiles = Lists.newArrayList();
        addMobiles(item.getMobile(), mobiles, mobileEncry);
        addMobiles(item.getMobile1(), mobiles, mobileEncry);
        addMobiles(item.getMobile2(), mobiles, mobileEncry);
        addMobiles(item.getMobile3(), mobiles, mobileEncry);
        addMobiles(item.getMobile4(), mobiles, mobileEncry);
        dto.setMobiles(mobiles);

        // Keyed by the unmasked number, holding only numbers with a non-blank contact id.
        Map<String, String> mobileContact = Maps.newHashMap();
        buildContactId(phoneToContact, item.getMobile(), mobileContact);
        buildContactId(phoneToContact, item.getMobile1(), mobileContact);
        buildContactId(phoneToContact, item.getMobile2(), mobileContact);
        buildContactId(phoneToContact, item.getMobile3(), mobileContact);
        buildContactId(phoneToContact, item.getMobile4(), mobileContact);
        dto.setMobileContactMap(mobileContact);

        // Customers without order totals show zeros instead of nulls.
        CustomerOrderAmount orderAmount = customerId2Order.get(item.getCustomerId());
        dto.setOrderCount(orderAmount != null ? orderAmount.getOrderCount() : 0);
        dto.setOrderCollectAmount(orderAmount != null ? orderAmount.getPaidAmount() : 0);
        dto.setOrderRefundAmount(orderAmount != null ? orderAmount.getRefundAmount() : 0);

        // Follow records of this lead, in the order the mapper returned them.
        List<LeadsFollowRecord> leadsFollowRecords = leadsId2Record.getOrDefault(item.getLeadsId(), Lists.newArrayList());
        List<FollowSimpleRespDto> followRecordContents = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(leadsFollowRecords)) {
            // The loop walks all records but keeps only the first five.
            int limit = 5;
            for (LeadsFollowRecord leadsFollowRecord : leadsFollowRecords) {
                if (limit > 0) {
                    FollowSimpleRespDto followRecordDto = new FollowSimpleRespDto();
                    followRecordDto.setFollowTime(leadsFollowRecord.getCreateTime());
                    followRecordDto.setTrackInfo(leadsFollowRecord.getFollowContent());
                    followRecordContents.add(followRecordDto);
                    limit--;
                }
            }
        }

        dto.setTrackList(followRecordContents);
        // 查询跟进记录次数
        int recordCount = 0;
        // Messages are summed over every non-blank mobile of the lead, and each one adds one to
        // the track count.
        List<FollowRecordMsg> msgList = Lists.newArrayList();
        if (StringUtils.isNotBlank(item.getMobile())) {
            msgList.addAll(recordMap.getOrDefault(item.getMobile(), Lists.newArrayList()));
        }
        if (StringUtils.isNotBlank(item.getMobile1())) {
            msgList.addAll(recordMap.getOrDefault(item.getMobile1(), Lists.newArrayList()));
        }
        if (StringUtils.isNotBlank(item.getMobile2())) {
            msgList.addAll(recordMap.getOrDefault(item.getMobile2(), Lists.newArrayList()));
        }
        if (StringUtils.isNotBlank(item.getMobile3())) {
            msgList.addAll(recordMap.getOrDefault(item.getMobile3(), Lists.newArrayList()));
        }
        if (StringUtils.isNotBlank(item.getMobile4())) {
            msgList.addAll(recordMap.getOrDefault(item.getMobile4(), Lists.newArrayList()));
        }

        // The epoch start value makes any dated follow record count as later. The flag keeps
        // latestFollowTime unset when none is found.
        boolean latestFollowTimeChange = false;
        Date latestFollowTime = new Date(0);
        Set<Long> belongUserIds = Sets.newHashSet();

        // 查询共享跟进次数
        Set<String> activeFollowCountSet = Sets.newHashSet();
        // Shared follow data is read only for customers with a non-blank number.
        if (customer != null && StringUtils.isNotBlank(customer.getCustomerNum())) {
            List<FollowResp> followRespList = customerCenterFollowMap.getOrDefault(customer.getCustomerNum(), Lists.newArrayList());
            if (CollectionUtils.isNotEmpty(followRespList)) {
                for (FollowResp followResp : followRespList) {
                    // 去重， 同个销售一天算一次跟进
                    String uniqueKey = followResp.getUserId() + DateUtil.dateToDateString(followResp.getFollowTime(), "yyyy-MM-dd");
                    // Example: user 12 following twice on one day and once on the next adds two
                    // keys.
                    activeFollowCountSet.add(uniqueKey);

                    if (Objects.nonNull(followResp.getFollowTime())
                             && followResp.getFollowTime().after(latestFollowTime)) {
                        latestFollowTime = followResp.getFollowTime();
                        latestFollowTimeChange = true;
                    }
                    // The follow's creator is recorded as an owning user, and their names are
                    // resolved below.
                    JsonContentDto jsonContent = followResp.getJsonContent();
                    if (jsonContent != null) {
                        FollowInfoDto followInfo = jsonContent.getFollowInfo();
                        if (followInfo != null) {
                            belongUserIds.add(followInfo.getCreateBy());
                        }
                    }
                }
            }
        }

        // One user lookup per row. Blank names are dropped and the rest joined with "/", in set
        // order.
        if (CollectionUtils.isNotEmpty(belongUserIds)) {
            List<UserSimpleInfo> belongUserInfos = scrmUserService.getUserInfoByIds(belongUserIds);
            Set<String> userNames = belongUserInfos.stream().map(UserSimpleInfo::getName).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            String belongUserNames = StringUtils.join(userNames, "/");
            if (StringUtils.isNotBlank(belongUserNames)) {
                dto.setBelongUserNames(belongUserNames);
            }
        }

        // Example: four messages and three user-day keys give a track count of seven.
        recordCount = msgList.size() + activeFollowCountSet.size();
        dto.setTrackCount(recordCount);

        dto.setLatestRefreshTime(item.getLatestRefreshTime());

        AtomicInteger totalCallCount = new AtomicInteger(0);
        AtomicInteger totalCallSuccessCount = new AtomicInteger(0);
        // Call totals are the sums over the five numbers of the phone statistics for each number.
        if(Objects.nonNull(item)){
            callStatistic(item.getMobile(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(item.getMobile1(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(item.getMobile2(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(item.getMobile3(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
            callStatistic(item.getMobile4(), phoneCallStatistic, totalCallCount, totalCallSuccessCount);
        }

        // The lead's entries across all libraries decide between the single-owner detail and the
        // joined owner list.
        Long leadsId = item.getLeadsId();
        List<PublicLib> publicLibs = leadsId2PublicLib.getOrDefault(leadsId, Lists.newArrayList());
        List<DeptLib> deptLibs = leadsId2DeptLib.getOrDefault(leadsId, Lists.newArrayList());
        List<AbandonLib> abandonLibs = leadsId2AbandonLib.getOrDefault(leadsId, Lists.newArrayList());
        List<LeadsBindingInfo> leadsBindingInfos = leadsId2BindingInfo.getOrDefault(item.getLeadsId(), Lists.newArrayList());

        // Exactly one entry gives the detail fields. Zero or several give joined names and ids
        // only.
        int existsCount = 0;
        existsCount += publicLibs.size();
        existsCount += deptLibs.size();
        existsCount += abandonLibs.size();
        existsCount += leadsBindingInfos.size();
        // A single public or abandon entry leaves every detail field null.
        if (existsCount == 1) {
            Date bindTime = null;
            Integer remainBindingDays = null;
            Integer followRateRemainDays = null;
            Integer remainReleaseDays = null;
            String bindingName = null;
            String bindingIds = null;
            // For a dept entry, the remaining release days are its remaining binding days.
            if (deptLibs.size() == 1) {
                DeptLib deptLib = deptLibs.get(0);
                bindTime = deptLib.getCreateTime();
                remainBindingDays = deptLib.getRemainBindingDays();
                remainReleaseDays = deptLib.getRemainBindingDays();
                bindingName = bindingDeptNameMap.getOrDefault(deptLib.getDeptId(), "");
                bindingIds = String.valueOf(deptLib.getDeptId());
            }
            // Unlike globalSearchWild, which uses the binding time, the bind time here is the
            // binding record's create time.
            if (leadsBindingInfos.size() == 1) {
                LeadsBindingInfo leadsBindingInfo = leadsBindingInfos.get(0);
                bindTime = leadsBindingInfo.getCreateTime();
                remainBindingDays = leadsBindingInfo.getRemainBindingDays();
                followRateRemainDays = leadsBindingInfo.getFollowRateRemainDays();
                // Both counters non-negative gives the smaller one, both -1 or below gives -1, and
                // otherwise the non-negative one. Example: 7 and -1 give 7.
                if (remainBindingDays > -1 && followRateRemainDays > -1) {
                    remainReleaseDays = Math.min(remainBindingDays, followRateRemainDays);
                } else if (remainBindingDays <= -1 && followRateRemainDays <= -1) {
                    remainReleaseDays = -1;
                } else {
                    remainReleaseDays = Math.max(remainBindingDays, followRateRemainDays);
                }
                UserSimpleInfo bindingUserInfo = userMap.get(leadsBindingInfo.getBindingUserId());
                bindingName = bindingUserInfo != null ? bindingUserInfo.getName() : "";
                bindingIds = String.valueOf(leadsBindingInfo.getBindingUserId());
            }
            dto.setBindTime(bindTime);
            dto.setRemainBindingDays(remainBindingDays);
            dto.setFollowRateRemainDays(followRateRemainDays);
            dto.setRemainReleaseDays(remainReleaseDays);
            dto.setBindingName(bindingName);
            dto.setBindingIds(bindingIds);
        } else {
            // Depts come first, then bound users. Entries with blank names are skipped in both
            // lists so the names and ids stay paired.
            List<String> bindNames = Lists.newArrayList();
            List<Long> bindingIds = Lists.newArrayList();
            for (DeptLib deptLib : deptLibs) {
                String name = bindingDeptNameMap.getOrDefault(deptLib.getDeptId(), "");
                if (StringUtils.isNotBlank(name)) {
                    bindNames.add(name);
                    bindingIds.add(deptLib.getDeptId());
                }
            }
            for (LeadsBindingInfo leadsBindingInfo : leadsBindingInfos) {
                UserSimpleInfo bindingUserInfo = userMap.get(leadsBindingInfo.getBindingUserId());
                String name = bindingUserInfo != null ? bindingUserInfo.getName() : "";
                if (StringUtils.isNotBlank(name)) {
                    bindNames.add(name);
                    if(bindingUserInfo != null){
                        bindingIds.add(bindingUserInfo.getId());
                    }
                }
            }
            dto.setBindingName(StringUtils.join(bindNames, ','));
            dto.setBindingIds(StringUtils.join(bindingIds, ','));
        }

        // Set only when a shared follow record was later than the epoch start value.
        if (latestFollowTimeChange) {
            dto.setLatestFollowTime(latestFollowTime);
        }
        // The remaining fields are copied last. None of them depend on the owner checks above.
        dto.setLibTypeStrs(libs);
        dto.setTotalCallCount(totalCallCount.get());
        dto.setTotalCallSuccessCount(totalCallSuccessCount.get());
        dto.setLatestReleaseReason(item.getLatestReleaseReason());

        dto.setIsAssociateOfficial(item.getIsAssociateOfficial());
        dto.setIsAssociateApplet(item.getIsAssociateApplet());
    }

    /**
     * Adds a mobile's wework contact id to targetMap when both the number and its contact id are
     * non-blank. An empty phone map adds nothing.
     */
    private void buildContactId(Map<String, String> phoneToContact, String mobile, Map<String, String> targetMap) {
        if (MapUtils.isNotEmpty(phoneToContact) && StringUtils.isNotBlank(mobile)) {
            String contactId = phoneToContact.get(mobile);
            if (StringUtils.isNotBlank(contactId)) {
                targetMap.put(mobile, contactId);
            }
        }
    }

    /**
     * Turns a lead's membership flags into library descriptions in a fixed order: unallocated,
     * public, abandon, dept, temp, private, contract. Example: inPub and inTemp set to 1 give the
     * public then temp descriptions. A lead without a summary gets an empty list.
     */
    private List<String> collectLibs(Map<Long, ExistLibDto> leadsId2existLibDto, Long leadsId) {
        ExistLibDto existLibDto = leadsId2existLibDto.get(leadsId);
        List<String> libs = Lists.newArrayList();
        if (existLibDto != null) {
            // Each flag is compared with == 1 after unboxing. Any other value, zero included,
            // leaves that library out.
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
     * Appends the number, masked when asked, and skips blank ones. This keeps the output list free
     * of empty slots.
     */
    private void addMobiles(String mobile, List<String> mobiles, boolean mobileEncry) {
        if (StringUtils.isNotBlank(mobile)) {
            if (mobileEncry) {
                mobiles.add(MobileUtils.encryptMobile(mobile));
            } else {
                mobiles.add(mobile);
            }
        }
    }

    /**
     * Loads user and modified follow records for the given customer numbers from the customer
     * center, keyed by customer number. Any failure is logged and gives an empty map. The search
     * then goes on with shared follow counts of zero instead of failing.
     */
    private Map<String, List<FollowResp>> getFollowRecordFromCustomerCenter(Long bizId, Set<String> customerNums) {
        FollowQueryParams followQueryParams = new FollowQueryParams();
        // Only the user-follow and modified-follow record types are counted.
        followQueryParams.setFollowTypes(Lists.newArrayList(CustomerFollowType.USER_FOLLOW.getValue(), CustomerFollowType.MOD_FOLLOW.getValue()));
        followQueryParams.setBizId(bizId);
        followQueryParams.setCustomerNums(Lists.newArrayList(customerNums));
        // The whole set goes in one batch call. An empty set is still sent as an empty list.
        try {
            return ccCustomerFollowRecordService.listBatch(followQueryParams);
        } catch (Exception e) {
            log.error("获取跟进记录异常：", e);
            return Maps.newHashMap();
        }
    }

    /**
     * Builds the caller's sales-area pairs, product line id and area prefix, from the managed-area
     * rules. A user with no rules gets an empty list.
     */
    private List<SalesAreaPair> getSalesAreaConfig(Long bizId, Long userId) {
        List<SalesAreaPair> salesAreaPairs = Lists.newArrayList();
        Map<Long, Set<String>> userManageAreaMap = salesAreaRulesService.getUserManageAreaMap(bizId, userId);
        // The empty result is a new list, so callers can add to it.
        if (MapUtils.isEmpty(userManageAreaMap)) {
            return Lists.newArrayList();
        }

        for (Map.Entry<Long, Set<String>> plIdEntry : userManageAreaMap.entrySet()) {
            Long plId = plIdEntry.getKey();
            userManageAreaMap.get(plId).forEach(areaId -> salesAreaPairs.add(SalesAreaPair.of(plId, areaService.getPrefix(areaId))));
        }
        return salesAreaPairs;

    }

    /**
     * Replays a public-leads style query against the dept library for a select-all bind. The dept
     * library must be enabled and the caller needs a dept scope. Filters are resolved like the
     * public query in bind. The result is the first page of ConstantField.SELECT_ALL_PAGE_SIZE
     * rows.
     */
    private Page<DeptLeadsDto> getDeptLeadsDto(PublicLeadsQueryReq params, Long bizId) {
        // A disabled dept library is an error here, not an empty selection.
        if (!isDeptLibEnabled(bizId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "部门库没有启用");
        }
        // The managed node ids come from the caller's role.
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // Falls back to the user's own node when the role gives a node id of 0, no nodes, or only
        // a null entry. Example: role nodes {0, 5} become just the user's node. A user without a
        // node in that case is refused.
        if (manageNodeIds.contains(0L) || CollectionUtils.isEmpty(manageNodeIds) || (manageNodeIds.size() == 1 && manageNodeIds.contains(null))) {
            // 这里是通过角色来获取是否有部门库查看访问，没有则通过用户获取到部门节点
            if (currentUser.getUserNodeId() == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无部门管辖权限");
            }
            manageNodeIds = Collections.singleton(currentUser.getUserNodeId());
        }
        // A requested dept must be one of the managed nodes, and it then becomes the only dept
        // searched.
        if (StringUtils.isNotBlank(params.getDeptId())) {
            Long deptId = nodeService.getIdByNum(bizId, params.getDeptId());
            if (!manageNodeIds.contains(deptId)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选部门管辖权限");
            }
            manageNodeIds = Collections.singleton(deptId);
        }

        // The area filter uses the prefix returned by areaService, as in the public query.
        String areaId = null;
        if (params.getAreaId() != null) {
            areaId = areaService.getPrefix(params.getAreaId());
        }

        // Fields are copied by BeanUtil.convert, then the business id, dept scope, area and
        // contact flag are set from the server side.
        LeadsDeptQueryDto queryDto = BeanUtil.convert(params, LeadsDeptQueryDto.class);
        queryDto.setBizId(bizId);
        queryDto.setDeptIds(manageNodeIds);
        queryDto.setAreaId(areaId);
        queryDto.setIsAssociateWework(params.getIsAssociateWework());
        if (StringUtils.isNotBlank(params.getProductLineNum())) {
            queryDto.setProductLineId(productLineService.getProductLineId(params.getProductLineNum()));
        }
        if (CollectionUtils.isNotEmpty(params.getChannelNums())) {
            queryDto.setChannelIds(channelService.getIdByNums(bizId, params.getChannelNums()).values());
        }

        // An owning-user filter with no contact ids is a parameter error instead of an empty
        // selection.
        if (StringUtils.isNotBlank(params.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(params.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "根据条件未查询到客户");
            }
            queryDto.setContactIds(contactIds);
        }

        // Business queries are built with the alias "ll" and the number 2, one per line.
        if(CollectionUtils.isNotEmpty(params.getBusinessQueries())){
            StringBuilder builder = new StringBuilder();
            for(BusinessQuery query:  params.getBusinessQueries()){
                String line = businessQueryService.buildBusinessQuery(bizId, query, "ll", 2);
                builder.append(line);
                builder.append("\n");
            }
            queryDto.setBusinessQuery(builder.toString());
        }
        // Order filters are turned into customer numbers. A failed lookup is logged, and the empty
        // result then raises a business error.
        if (CollectionUtils.isNotEmpty(params.getOrderUserIds()) || StringUtils.isNotBlank(params.getOrderNo()) || StringUtils.isNotBlank(params.getProductId()) || StringUtils.isNotBlank(params.getOutProductId())) {
            List<String> ccCustomerNums = null;
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, params.getOrderUserIds(), params.getOrderNo(), params.getProductId(), params.getOutProductId());
            } catch (Exception e) {
                log.error("getDeptLeadsDto: leadsOperateService, 获取客户Id异常", e);
            }
            log.info("getDeptLeadsDto: leadsOperateService,  bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{},ccCustomerNums: {}", bizId, params.getOrderUserIds(), params.getOrderNo(), params.getProductId(), params.getOutProductId(), ccCustomerNums);
            if (CollectionUtils.isEmpty(ccCustomerNums)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "根据条件未查询到记录");
            }
            queryDto.setCustomerNums(ccCustomerNums);
        }
        log.info("getDeptLib queryDto={}", queryDto);
        // startPage affects only the next query on this thread, so it must come right before
        // queryList. It returns page one of ConstantField.SELECT_ALL_PAGE_SIZE rows as a
        // PageHelper Page.
        PageHelper.startPage(NumberUtils.INTEGER_ONE, ConstantField.SELECT_ALL_PAGE_SIZE);
        return deptLibMapper.queryList(queryDto);
    }

}
