/*
 * Lists, counts and bulk-reassigns leads held in the public library and in department libraries.
 * Each list method turns a PublicLeadsQueryReq into a mapper query object: it resolves channel,
 * product line, user and department numbers to ids and narrows by sales area, managed departments,
 * tags, follow time, business queries, orders and importers, and many lookups that find nothing
 * end the call with an empty list. The paged rows are folded into one LeadsLib per lead plus a
 * per-lead list of library rows and handed to LeadsOperateService.buildLeadsInfo, with page totals
 * written back into the request's PageDto. shuffleAndAlloc takes selected public leads and either
 * reallocates them through the raw library and deletes their public rows, or binds them to users
 * through TransferService, then passes the accumulated change model to doDbLeadsToEs.
 * getSalesAreaConfig and narrowIds are shared helpers.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.constants.ConstantField;
import cn.mirevo.crm.common.dto.TagGroupPair;
import cn.mirevo.crm.common.dto.conf.SalesAreaSwitch;
import cn.mirevo.crm.common.dto.transfer.BindingReqDto;
import cn.mirevo.crm.common.enums.AllocType;
import cn.mirevo.crm.common.enums.LeadsStatus;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.dto.BusinessQuery;
import cn.mirevo.crm.dal.dto.DeptLeadsDto;
import cn.mirevo.crm.dal.dto.LeadsDeptQueryDto;
import cn.mirevo.crm.dal.dto.LeadsPublicQueryDto;
import cn.mirevo.crm.dal.dto.PublicLeadsDto;
import cn.mirevo.crm.dal.dto.SalesAreaPair;
import cn.mirevo.crm.dal.imports.mapper.ImportTaskMapper;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.GlobalLib;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.GlobalLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsFollowRecordMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.dal.wework.mapper.WeworkContactRelationMapper;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.conf.service.SalesAreaRulesService;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.leads.DeptLeadsResp;
import cn.mirevo.crm.sal.leads.PublicLeadsResp;
import cn.mirevo.crm.sal.leads.dto.LeadsTagQueryDto;
import cn.mirevo.crm.sal.leads.dto.LeadsTagQueryResultDto;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.leads.dto.req.PublicLeadsQueryReq;
import cn.mirevo.crm.sal.leads.dto.req.ShuffleAndAllocReq;
import cn.mirevo.crm.sal.leads.service.BusinessQueryService;
import cn.mirevo.crm.sal.leads.service.GlobalLeadsService;
import cn.mirevo.crm.sal.leads.service.LeadsCommonService;
import cn.mirevo.crm.sal.leads.service.LeadsOperateService;
import cn.mirevo.crm.sal.leads.service.PublicLeadsService;
import cn.mirevo.crm.sal.transfer.service.TransferService;
import cn.mirevo.crm.sal.transfer.service.impl.LeadsToEsServiceImp;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.service.CcCustomerOrderService;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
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
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean with no state of its own beyond the injected collaborators, so each call
 * works only from its arguments, these services and the logged-in user read through LoginUtils.
 */
@Service
public class PublicLeadsServiceImpl implements PublicLeadsService {
    private static final Logger log = LoggerFactory.getLogger(PublicLeadsServiceImpl.class);

    /**
     * Public library rows: counts, paged list queries, lookups by num, and the select and delete
     * done at the end of the raw-library reassignment.
     */
    @Autowired
    private PublicLibMapper publicLibMapper;
    /**
     * Department library rows, used for the department count and the database-backed department
     * list.
     */
    @Autowired
    private DeptLibMapper deptLibMapper;
    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private SalesAreaRulesService salesAreaRulesService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private AreaService areaService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private ProductLineService productLineService;
    @Autowired
    private ScrmChannelService channelService;
    @Autowired
    private LeadsOperateService leadsOperateService;
    @Autowired
    private BusinessQueryService businessQueryService;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private RawLeadsLibMapper rawLeadsLibMapper;
    /**
     * Reads leads by id and resets their status after a raw-library reassignment.
     */
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private TransferService transferService;
    /**
     * A second ScrmUserService reference; every user num-to-id and user info lookup in this class
     * goes through this field.
     */
    @Autowired
    private ScrmUserService userService;
    @Autowired
    private LeadsCommonService leadsCommonService;
    /**
     * Supplies the fresh num given to each raw record built by tranLib.
     */
    @Autowired
    private IdGen idGen;
    /**
     * Runs the paged public and department queries used by getPublicLibByEs and getDeptLibFromEs,
     * with paging passed inside the query object.
     */
    @Autowired
    private GlobalLeadsService globalLeadsService;
    @Autowired
    private LeadsTagMapper leadsTagMapper;
    @Autowired
    private LeadsFollowRecordMapper leadsFollowRecordMapper;
    @Autowired
    private LeadsExtInfoMapper leadsExtInfoMapper;
    /**
     * Used to find order customers by order time and source.
     */
    @Autowired
    private CcCustomerOrderService customerOrderService;
    /**
     * Resolves an import task name to the leads ids it imported.
     */
    @Autowired
    private ImportTaskMapper importTaskMapper;
    /**
     * Injected as the concrete class; it turns raw and public rows into entries of a
     * LeadsToEsModel and applies that model in doDbLeadsToEs.
     */
    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;
    /**
     * Read in shuffleAndAlloc to find raw records already joined to a global library row.
     */
    @Autowired
    private GlobalLibMapper globalLibMapper;

    /**
     * Returns counts keyed by LeadsType value for the public and department libraries, both
     * limited by the current user's sales area pairs. With the sales-area switch on and no pairs,
     * the public count is 0 and no query runs; with the switch off, the pair list, which may be
     * empty, is still passed to count. The department count is 0 when the user manages no
     * department nodes.
     */
    @Override
    public Map<Integer, Integer> publicAndDeptLibStat(Long bizId) {
        log.info("stat public lib and dept lib with bizId={}", bizId);
        Map<Integer, Integer> result = Maps.newHashMap();
        List<SalesAreaPair> salesAreaPairs = getSalesAreaConfig(bizId, LoginUtils.getCurrentUserId());
        SalesAreaSwitch salesAreaSwitch = sysConfigService.getSalesAreaSwitch(bizId);
        // Switch on with no configured areas means the user may see no public leads, so the count
        // is fixed at 0 rather than counting without an area limit.
        if (salesAreaSwitch.isOpen() && CollectionUtils.isEmpty(salesAreaPairs)) {
            result.put(LeadsType.PUBLIC_LIB.getValue(), 0);
        } else {
            result.put(LeadsType.PUBLIC_LIB.getValue(), publicLibMapper.count(salesAreaPairs, bizId));
        }

        // Managed node ids come from the caller's roles; an empty set short-circuits to 0, so the
        // mapper never receives an empty id list.
        Set<Long> deptIds = userRoleCommonService.getManageNodeIds();
        if (CollectionUtils.isEmpty(deptIds)) {
            result.put(LeadsType.DEPT_LIB.getValue(), 0);
        } else {
            result.put(LeadsType.DEPT_LIB.getValue(), deptLibMapper.count(salesAreaPairs, deptIds, bizId));
        }
        return result;
    }

    /**
     * Flattens the user's managed areas into one SalesAreaPair per product line id and area
     * prefix. A map {7: {areaA, areaB}, 9: {areaC}} gives three pairs, two with plId 7 and one
     * with 9, each area id replaced by areaService.getPrefix of it. An empty or null map gives an
     * empty list, which callers read as no sales area configured.
     */
    private List<SalesAreaPair> getSalesAreaConfig(Long bizId, Long userId) {
        List<SalesAreaPair> salesAreaPairs= Lists.newArrayList();

        Map<Long,Set<String>> userManageAreaMap=salesAreaRulesService.getUserManageAreaMap(bizId,userId);

        if(MapUtils.isEmpty(userManageAreaMap)){
            return Lists.newArrayList();
        }


        for(Map.Entry<Long,Set<String>> plIdEntry:userManageAreaMap.entrySet()){
            Long plId=plIdEntry.getKey();
            // Reads the set back through get(plId) instead of the entry's value; both give the
            // same set.
            userManageAreaMap.get(plId).forEach(
                    areaId->salesAreaPairs.add(SalesAreaPair.of(plId, areaService.getPrefix(areaId))));

        }
        return salesAreaPairs;
    }

    /**
     * Database-backed public library list. Sales area pairs are applied only when the switch is
     * on; switch on with no pairs, or a belongs-user filter that finds no contact ids, gives an
     * empty list. As a side effect it writes row totals into params' PageDto, creating one if
     * absent.
     */
    @Override
    public List<PublicLeadsResp> getPublicLib(Long bizId, PublicLeadsQueryReq params) {
        log.info("query public lib with params={}, bizId={}", JacksonUtil.obj2Str(params), bizId);
        List<SalesAreaPair> salesAreaPairs = getSalesAreaConfig(bizId, LoginUtils.getCurrentUserId());

        SalesAreaSwitch salesAreaSwitch = sysConfigService.getSalesAreaSwitch(bizId);
        if (salesAreaSwitch.isOpen() && CollectionUtils.isEmpty(salesAreaPairs)) {
            log.info("销售区域开关开启，但没有设置销售区域，bizId={}, userId={}", bizId, LoginUtils.getCurrentUserId());
            return Lists.newArrayList();
        }

        // The area filter is stored as its prefix, the same form used inside the sales area pairs.
        String areaId = null;
        if (params.getAreaId() != null) {
            areaId = areaService.getPrefix(params.getAreaId());
        }
        // A missing PageDto is created on params itself, so the totals written after the query
        // reach the caller through params.
        PageDto pageDto = params.getPageDto();
        if (pageDto == null) {
            params.setPageDto(new PageDto());
            pageDto = params.getPageDto();
        }

        // BeanUtil.convert copies matching properties; the fields set after it override or add to
        // what was copied.
        LeadsPublicQueryDto queryDto = BeanUtil.convert(params, LeadsPublicQueryDto.class);
        // When the switch is off the pairs are not set, so the query has no sales area limit at
        // all.
        if (salesAreaSwitch.isOpen()) {
            queryDto.setSalesAreaPairs(salesAreaPairs);
        }
        queryDto.setBizId(bizId);
        queryDto.setAreaId(areaId);
        queryDto.setIsAssociateWework(params.getIsAssociateWework());

        if (CollectionUtils.isNotEmpty(params.getChannelNums())) {
            // Channel nums become ids; only the map's values go into the query.
            queryDto.setChannelIds(channelService.getIdByNums(bizId, params.getChannelNums()).values());
        }

        if (StringUtils.isNotBlank(params.getProductLineNum())) {
            // The product line num is resolved to its id before querying.
            queryDto.setProductLineId(productLineService.getProductLineId(params.getProductLineNum()));
        }
        
        // Belongs-user is resolved to contact ids; none found means no public lead can match, so
        // the call returns before any paged query runs.
        if (StringUtils.isNotBlank(params.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(params.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                return Lists.newArrayList();
            }
            queryDto.setContactIds(contactIds);
        }
        
        // Each business query is rendered to a text fragment by BusinessQueryService with the
        // arguments "ll" and 2, and the fragments are joined with newlines into one string for the
        // mapper.
        if (CollectionUtils.isNotEmpty(params.getBusinessQueries())) {
            StringBuilder builder = new StringBuilder();
            for (BusinessQuery query : params.getBusinessQueries()) {
                String line = businessQueryService.buildBusinessQuery(bizId, query, "ll", 2);
                builder.append(line);
                builder.append("\n");
            }
            queryDto.setBusinessQuery(builder.toString());
        }

        log.info("publicLib queryList req={}", JacksonUtil.obj2Str(queryDto));

        // PageHelper paginates the next MyBatis query on the current thread, so startPage must sit
        // directly before queryList; any query run in between would take the paging instead. The
        // returned Page carries the total across all pages.
        PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize());
        Page<PublicLeadsDto> publicLeadsDtoList = publicLibMapper.queryList(queryDto);
        // Both counts are of rows, not distinct leads, so a lead with several public rows counts
        // once per row.
        pageDto.setCurPageCount(publicLeadsDtoList.size());
        pageDto.setCount((int) publicLeadsDtoList.getTotal());

        // Rows are grouped by leads id: leadsLibList keeps one LeadsLib per lead in first-seen
        // order, and the insertion-ordered publicLibInfoMap holds every row of that lead. Rows
        // (A,r1), (A,r2), (B,r3) give leadsLibList [A, B] and map {A: [r1, r2], B: [r3]}.
        LinkedHashMap<Long, List<PublicLib>> publicLibInfoMap = Maps.newLinkedHashMap();
        Set<Long> leadsIds = Sets.newHashSet();
        List<LeadsLib> leadsLibList = Lists.newArrayList();
        for (PublicLeadsDto publicLeadsDto : publicLeadsDtoList) {
            if (!leadsIds.contains(publicLeadsDto.getLeadsId())) {
                leadsLibList.add(publicLeadsDto.getLeadsLib());
                leadsIds.add(publicLeadsDto.getLeadsId());
            }
            // getOrDefault returns a new list for an unseen lead, which is why the list is put
            // back on every row.
            List<PublicLib> publicLibList = publicLibInfoMap.getOrDefault(publicLeadsDto.getLeadsId(), Lists.newArrayList());
            publicLibList.add(publicLeadsDto);
            publicLibInfoMap.put(publicLeadsDto.getLeadsId(), publicLibList);
        }
        log.info("getPublicLib size={}", CollectionUtils.size(leadsLibList));
        // Select-all mode skips response building and returns only each distinct lead's num from
        // this page.
        if (NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())) {
            List<PublicLeadsResp> resps = Lists.newArrayList();
            for (LeadsLib leadsLib : leadsLibList) {
                PublicLeadsResp publicLeadsResp = new PublicLeadsResp();
                publicLeadsResp.setLeadsNum(leadsLib.getNum());
                resps.add(publicLeadsResp);
            }
            return resps;
        }

        // The public rows map goes in the fourth map slot of buildLeadsInfo; the other map slots
        // are passed empty.
        return leadsOperateService.buildLeadsInfo(leadsLibList, bizId, Maps.newHashMap(),
                Maps.newHashMap(), Maps.newHashMap(), publicLibInfoMap, Collections.emptyMap(), PublicLeadsResp.class);
    }

    /**
     * Public library list whose page comes from GlobalLeadsService.queryPublicLib instead of the
     * mapper. Before that query, lead id filters (tags, latest follow time, business queries)
     * accumulate into leadsIdSet through narrowIds, customer nums come from order data, and
     * importer nums become user ids; each lookup that yields nothing returns an empty list.
     * Grouping and response building match getPublicLib.
     */
    @Override
    public List<PublicLeadsResp> getPublicLibByEs(Long bizId, PublicLeadsQueryReq params) {
        log.info("query public lib with params={}, bizId={}", JacksonUtil.obj2Str(params), bizId);
        List<SalesAreaPair> salesAreaPairs = getSalesAreaConfig(bizId, LoginUtils.getCurrentUserId());

        SalesAreaSwitch salesAreaSwitch = sysConfigService.getSalesAreaSwitch(bizId);
        if (salesAreaSwitch.isOpen() && CollectionUtils.isEmpty(salesAreaPairs)) {
            log.info("销售区域开关开启，但没有设置销售区域，bizId={}, userId={}", bizId, LoginUtils.getCurrentUserId());
            return Lists.newArrayList();
        }

        String areaId = null;
        if (params.getAreaId() != null) {
            areaId = areaService.getPrefix(params.getAreaId());
        }
        PageDto pageDto = params.getPageDto();
        if (pageDto == null) {
            params.setPageDto(new PageDto());
            pageDto = params.getPageDto();
        }
        // Holds the allowed leads ids across filters; empty means no id restriction has been
        // applied yet, matching the rule in narrowIds.
        Set<Long> leadsIdSet = Sets.newHashSet();
        LeadsPublicQueryDto queryDto = BeanUtil.convert(params, LeadsPublicQueryDto.class);
        if (salesAreaSwitch.isOpen()) {
            queryDto.setSalesAreaPairs(salesAreaPairs);
        }
        queryDto.setBizId(bizId);
        queryDto.setAreaId(areaId);
        queryDto.setIsAssociateWework(params.getIsAssociateWework());

        if (CollectionUtils.isNotEmpty(params.getChannelNums())) {
            queryDto.setChannelIds(channelService.getIdByNums(bizId, params.getChannelNums()).values());
        }

        if (StringUtils.isNotBlank(params.getProductLineNum())) {
            queryDto.setProductLineId(productLineService.getProductLineId(params.getProductLineNum()));
        }

        if (StringUtils.isNotBlank(params.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(params.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                return Lists.newArrayList();
            }
            queryDto.setContactIds(contactIds);
        }
        // The tag lookup runs when any tag criterion is set, so a tag condition or exclude filter
        // type alone, with empty tag lists, still triggers it.
        if (CollectionUtils.isNotEmpty(params.getIncludeTags()) || CollectionUtils.isNotEmpty(params.getExcludeTags())
                || params.getTagCondition() != null || params.getExcludeFilterType() != null) {
            LeadsTagQueryDto tagQueryDto = new LeadsTagQueryDto();
            tagQueryDto.setBizId(bizId);
            tagQueryDto.setTagCondition(params.getTagCondition());
            if (CollectionUtils.isNotEmpty(params.getIncludeTags())) {
                // Only non-blank tag ids taken from the group pairs are kept.
                tagQueryDto.setIncludeTags(
                        params.getIncludeTags().stream().map(TagGroupPair::getTagId).filter(StringUtils::isNotBlank).collect(Collectors.toList()));
            }
            tagQueryDto.setExcludeFilterType(params.getExcludeFilterType());
            if (CollectionUtils.isNotEmpty(params.getExcludeTags())) {
                tagQueryDto.setExcludeTags(
                        params.getExcludeTags().stream().map(TagGroupPair::getTagId).filter(StringUtils::isNotBlank).collect(Collectors.toList()));
            }

            // leadsIdSet is still empty here because tags are the first id filter; the same set
            // object is filled with the include result below.
            tagQueryDto.setLeadsIds(leadsIdSet);
            LeadsTagQueryResultDto resultDto = leadsCommonService.getLeadsIdsByTags(tagQueryDto);
            // A null result ends the call; a non-null result with no include ids leaves the set
            // empty, so later filters run without a tag limit.
            if (resultDto == null) {
                log.info("getPublicLibByEs: 公海列表, 标签信息 筛选的线索数量为空，bizId:{}, tagQueryDto:{}", bizId, tagQueryDto);
                return Lists.newArrayList();
            }
            if (CollectionUtils.isNotEmpty(resultDto.getIncludeLeadsIds())) {
                leadsIdSet.addAll(resultDto.getIncludeLeadsIds());
            }
            if (CollectionUtils.isNotEmpty(resultDto.getExcludeLeadsIds())) {
                // Excluded ids go straight into the query instead of into leadsIdSet.
                queryDto.setExcludeLeadsIds(Lists.newArrayList(resultDto.getExcludeLeadsIds()));
            }
        }

        if (Objects.nonNull(params.getLatestFollowTimeBegin()) || Objects.nonNull(params.getLatestFollowTimeEnd())) {
            // The follow-time lookup receives the current id set and its result is then
            // intersected again by narrowIds.
            List<Long> leadsIds = leadsFollowRecordMapper.queryLeadsIdByFollowTime(
                    bizId, params.getLatestFollowTimeBegin(), params.getLatestFollowTimeEnd(), leadsIdSet);
            log.info("更进信息 筛选的线索数量为:{}", CollectionUtils.size(leadsIds));
            if (CollectionUtils.isEmpty(leadsIds)) {
                return Lists.newArrayList();
            }
            // False means the intersection is empty: a set {3, 5} with follow-time ids [7] becomes
            // {}, so nothing can match.
            if (!narrowIds(leadsIdSet, leadsIds)) {
                return Lists.newArrayList();
            }
        }

        if (CollectionUtils.isNotEmpty(params.getBusinessQueries())) {
            // Business queries are resolved to leads ids by LeadsCommonService, bounded by the
            // current set, instead of being rendered into the query text as getPublicLib does.
            List<Long> leadsIds = leadsCommonService.getLeadsIdByBusinessQuery(bizId, params.getBusinessQueries(),
                    leadsIdSet);
            if (CollectionUtils.isEmpty(leadsIds)) {
                log.info("getPublicLibByEs: 公海列表, 业务信息筛选的线索数量为空，bizId:{}, businessQueries:{}", bizId, params.getBusinessQueries());
                return Lists.newArrayList();
            }
            if (!narrowIds(leadsIdSet, leadsIds)) {
                return Lists.newArrayList();
            }
        }
        // Any of order user, order number, product id or outside product id triggers a customer
        // lookup from order data.
        if (CollectionUtils.isNotEmpty(params.getOrderUserIds()) || StringUtils.isNotBlank(params.getOrderNo())
                || StringUtils.isNotBlank(params.getProductId()) || StringUtils.isNotBlank(params.getOutProductId())) {

            List<String> ccCustomerNums = null;
            // Lookup failures are logged and swallowed; ccCustomerNums stays null and the empty
            // check below then returns an empty list.
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, params.getOrderUserIds(), params.getOrderNo(),
                        params.getProductId(), params.getOutProductId());
            } catch (Exception e) {
                log.error("getPublicLibByEs:  leadsManageService, 获取客户Id异常", e);
            }
            log.info("getPublicLibByEs:  leadsManageService, bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{}, ccCustomerNums: {}",
                    bizId, params.getOrderUserIds(), params.getOrderNo(), params.getProductId(), params.getOutProductId(), ccCustomerNums);
            if (CollectionUtils.isEmpty(ccCustomerNums)) {
                log.info("getPublicLibByEs: ccCustomerNums为空, bizId:{}, params:{}", bizId, params);
                return Lists.newArrayList();
            }
            queryDto.setCustomerNums(ccCustomerNums);
        }
        // Order time or source triggers a query on the customer order service; customer nums from
        // the previous step are sent with the request, and the service result replaces queryDto's
        // customer nums. If nums [c1, c2] are sent and the service returns [c2], the query uses
        // [c2].
        if (Objects.nonNull(params.getOrderTimeStart()) || Objects.nonNull(params.getOrderTimeEnd()) ||
                Objects.nonNull(params.getOrderSource())) {
            OrderReq req = new OrderReq();
            req.setOrderTimeStart(params.getOrderTimeStart());
            req.setOrderTimeEnd(params.getOrderTimeEnd());
            req.setOrderSource(params.getOrderSource());
            if (CollectionUtils.isNotEmpty(queryDto.getCustomerNums())) {
                req.setCustomerNums(Lists.newArrayList(queryDto.getCustomerNums()));
            }
            req.setBizId(bizId);
            List<String> customers = customerOrderService.queryAllOrderCustomers(req);

            // No order customer for the given time or source means nothing can match.
            if (CollectionUtils.isEmpty(customers)) {
                log.info("No customers by order param query :param {}", JSON.toJSONString(req));
                return Lists.newArrayList();
            }
            queryDto.setCustomerNums(customers);
        }

        // Importer user nums are mapped to ids; if none resolve, nothing can match.
        if (CollectionUtils.isNotEmpty(params.getImportByIds())) {
            List<Long> userIds = userService.getIdsByNums(bizId, params.getImportByIds());
            if (CollectionUtils.isEmpty(userIds)) {
                return Lists.newArrayList();
            }
            queryDto.setImportByIds(userIds);
        }

        // The id list is set only when non-empty, so an empty set adds no leads id condition.
        if (CollectionUtils.isNotEmpty(leadsIdSet)) {
            queryDto.setLeadsIds(Lists.newArrayList(leadsIdSet));
        }

        log.info("publicLib queryList req={}", JacksonUtil.obj2Str(queryDto));
        // Paging reaches queryPublicLib inside queryDto rather than through PageHelper.
        queryDto.setPageDto(pageDto);
        Page<PublicLeadsDto> publicLeadsDtoList = globalLeadsService.queryPublicLib(bizId, queryDto);

        // As in getPublicLib, both totals count rows rather than distinct leads.
        pageDto.setCurPageCount(publicLeadsDtoList.size());
        pageDto.setCount((int) publicLeadsDtoList.getTotal());

        LinkedHashMap<Long, List<PublicLib>> publicLibInfoMap = Maps.newLinkedHashMap();
        Set<Long> leadsIds = Sets.newHashSet();
        List<LeadsLib> leadsLibList = Lists.newArrayList();
        for (PublicLeadsDto publicLeadsDto : publicLeadsDtoList) {
            if (!leadsIds.contains(publicLeadsDto.getLeadsId())) {
                leadsLibList.add(publicLeadsDto.getLeadsLib());
                leadsIds.add(publicLeadsDto.getLeadsId());
            }
            List<PublicLib> publicLibList = publicLibInfoMap.getOrDefault(publicLeadsDto.getLeadsId(), Lists.newArrayList());
            publicLibList.add(publicLeadsDto);
            publicLibInfoMap.put(publicLeadsDto.getLeadsId(), publicLibList);
        }
        log.info("getPublicLib size={}", CollectionUtils.size(leadsLibList));
        if (NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())) {
            List<PublicLeadsResp> resps = Lists.newArrayList();
            for (LeadsLib leadsLib : leadsLibList) {
                PublicLeadsResp publicLeadsResp = new PublicLeadsResp();
                publicLeadsResp.setLeadsNum(leadsLib.getNum());
                resps.add(publicLeadsResp);
            }
            return resps;
        }

        // Response building is the same as in getPublicLib, with the public rows in the fourth map
        // slot.
        return leadsOperateService.buildLeadsInfo(leadsLibList, bizId, Maps.newHashMap(),
                Maps.newHashMap(), Maps.newHashMap(), publicLibInfoMap, Collections.emptyMap(), PublicLeadsResp.class);
    }


    /**
     * Database-backed department library list, which throws BusinessException when the department
     * library is not enabled for the business. The searched departments are the caller's managed
     * nodes, or the caller's own node when the managed set is empty, holds 0 or holds only null; a
     * requested deptId must lie in that set and then becomes the only department. Unlike the
     * public list, no sales area pairs are applied.
     */
    @Override
    public List<DeptLeadsResp> getDeptLib(Long bizId, PublicLeadsQueryReq params) {
        log.info("query dept lib list with bizId={} params={}", bizId, params);
        if (!leadsOperateService.isDeptLibEnabled(bizId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "部门库没有启用");
        }

        List<DeptLeadsResp> result = Lists.newArrayList();

        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();

        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // 0L in the managed set, an empty set, or a set holding just null all fall back to the
        // user's own node, and a user without a node gets an empty list. Managed {0} with user
        // node 42 searches {42}.
        if (manageNodeIds.contains(0L) ||
                CollectionUtils.isEmpty(manageNodeIds) ||
                (manageNodeIds.size() == 1 && manageNodeIds.contains(null))) {
            if (currentUser.getUserNodeId() == null) {
                return result;
            }
            manageNodeIds = Collections.singleton(currentUser.getUserNodeId());
        }

        // The department num is resolved to an id; an id outside the allowed set returns empty, so
        // a request cannot widen the search by naming another department.
        if (StringUtils.isNotBlank(params.getDeptId())) {
            Long deptId = nodeService.getIdByNum(bizId, params.getDeptId());
            if (!manageNodeIds.contains(deptId)) {
                return result;
            }

            manageNodeIds = Collections.singleton(deptId);
        }

        String areaId = null;
        if (params.getAreaId() != null) {
            areaId = areaService.getPrefix(params.getAreaId());
        }
        // Defaulted on params so the totals set after the query reach the caller.
        if (params.getPageDto() == null) {
            params.setPageDto(new PageDto());
        }
        LeadsDeptQueryDto queryDto = BeanUtil.convert(params, LeadsDeptQueryDto.class);
        queryDto.setBizId(bizId);
        // The department set chosen above limits the query to those departments.
        queryDto.setDeptIds(manageNodeIds);
        queryDto.setAreaId(areaId);
        queryDto.setIsAssociateWework(params.getIsAssociateWework());

        if (StringUtils.isNotBlank(params.getProductLineNum())) {
            queryDto.setProductLineId(productLineService.getProductLineId(params.getProductLineNum()));
        }
        if (CollectionUtils.isNotEmpty(params.getChannelNums())) {
            queryDto.setChannelIds(channelService.getIdByNums(bizId, params.getChannelNums()).values());
        }
        
        // Business queries are rendered into query text the same way as in getPublicLib.
        if (CollectionUtils.isNotEmpty(params.getBusinessQueries())) {
            StringBuilder builder = new StringBuilder();
            for (BusinessQuery query : params.getBusinessQueries()) {
                String line = businessQueryService.buildBusinessQuery(bizId, query, "ll", 2);
                builder.append(line);
                builder.append("\n");
            }
            queryDto.setBusinessQuery(builder.toString());
        }
        
        // Contact ids for the belongs-user are required; none found gives an empty list before any
        // paged query.
        if (StringUtils.isNotBlank(params.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(params.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                return Lists.newArrayList();
            }
            queryDto.setContactIds(contactIds);
        }
        // Order filters resolve to customer nums as in the public list; lookup failures are logged
        // and end in an empty list.
        if (CollectionUtils.isNotEmpty(params.getOrderUserIds()) || StringUtils.isNotBlank(params.getOrderNo())
                || StringUtils.isNotBlank(params.getProductId()) || StringUtils.isNotBlank(params.getOutProductId())) {

            List<String> ccCustomerNums = null;
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, params.getOrderUserIds(), params.getOrderNo(),
                        params.getProductId(), params.getOutProductId());
            } catch (Exception e) {
                log.error("成员库列表: publicLeadsService, 获取客户Id异常", e);
            }
            log.info("成员库列表: publicLeadsService, bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{}, ccCustomerNums: {}",
                    bizId, params.getOrderUserIds(), params.getOrderNo(), params.getProductId(), params.getOutProductId(), ccCustomerNums);
            if (CollectionUtils.isEmpty(ccCustomerNums)) {
                return Lists.newArrayList();
            }
            queryDto.setCustomerNums(ccCustomerNums);
        }
        // startPage must directly precede deptLibMapper.queryList; the lookups above run first so
        // they are not paginated.
        PageHelper.startPage(params.getPageDto().getPageNum(), params.getPageDto().getPageSize());

        log.info("getDeptLib queryDto={}", queryDto);
        Page<DeptLeadsDto> deptLeadsDtoList = deptLibMapper.queryList(queryDto);
        // Totals count rows, so a lead with several department rows counts more than once.
        params.getPageDto().setCount((int) deptLeadsDtoList.getTotal());
        params.getPageDto().setCurPageCount(deptLeadsDtoList.size());

        // Same grouping as the public list, with DeptLib rows collected per lead.
        LinkedHashMap<Long, List<DeptLib>> deptLibInfoMap = Maps.newLinkedHashMap();
        Set<Long> leadsIds = Sets.newHashSet();
        List<LeadsLib> leadsLibList = Lists.newArrayList();
        for (DeptLeadsDto deptLeadsDto : deptLeadsDtoList) {
            if (!leadsIds.contains(deptLeadsDto.getLeadsId())) {
                leadsLibList.add(deptLeadsDto.getLeadsLib());
                leadsIds.add(deptLeadsDto.getLeadsId());
            }
            List<DeptLib> deptLibList = deptLibInfoMap.getOrDefault(deptLeadsDto.getLeadsId(), Lists.newArrayList());
            deptLibList.add(deptLeadsDto);
            deptLibInfoMap.put(deptLeadsDto.getLeadsId(), deptLibList);
        }

        // Department rows go in the second map slot of buildLeadsInfo.
        return leadsOperateService.buildLeadsInfo(leadsLibList, bizId, Maps.newHashMap(),
                deptLibInfoMap, Maps.newHashMap(), Maps.newHashMap(), Collections.emptyMap(), DeptLeadsResp.class);
    }

    /**
     * Department list whose page comes from GlobalLeadsService.queryDeptPublicList. It shares
     * getDeptLib's enablement check and department resolution, then gathers filters into three
     * sets: customerNumSet from order data, leadIdsSet from tags, import task name, follow time
     * and business queries, and excludeLeadsIds from tags. Each set is copied into queryDto only
     * when non-empty, after all filters have run.
     */
    @Override
    public List<DeptLeadsResp> getDeptLibFromEs(Long bizId, PublicLeadsQueryReq params) {
        log.info("getDeptLibFromEs: query dept lib list with bizId={} params={}", bizId, params);
        if (!leadsOperateService.isDeptLibEnabled(bizId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "部门库没有启用");
        }

        List<DeptLeadsResp> result = Lists.newArrayList();

        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();

        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // Same fallback rule as getDeptLib: 0L, an empty set or a lone null uses the user's own
        // node.
        if (manageNodeIds.contains(0L) ||
                CollectionUtils.isEmpty(manageNodeIds) ||
                (manageNodeIds.size() == 1 && manageNodeIds.contains(null))) {
            if (currentUser.getUserNodeId() == null) {
                return result;
            }
            manageNodeIds = Collections.singleton(currentUser.getUserNodeId());
        }

        // A requested department outside the allowed set returns empty; inside it, the search
        // narrows to that single department.
        if (StringUtils.isNotBlank(params.getDeptId())) {
            Long deptId = nodeService.getIdByNum(bizId, params.getDeptId());
            if (!manageNodeIds.contains(deptId)) {
                return result;
            }

            manageNodeIds = Collections.singleton(deptId);
        }

        String areaId = null;
        if (params.getAreaId() != null) {
            areaId = areaService.getPrefix(params.getAreaId());
        }
        // PageDto is defaulted before the convert below, so queryDto is built from params with a
        // PageDto present.
        if (params.getPageDto() == null) {
            params.setPageDto(new PageDto());
        }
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

        if (StringUtils.isNotBlank(params.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(params.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                return Lists.newArrayList();
            }
            queryDto.setContactIds(contactIds);
        }
        // Customer nums, allowed ids and excluded ids are collected here and applied to queryDto
        // only after every filter has run.
        Set<String> customerNumSet = Sets.newHashSet();
        Set<Long> leadIdsSet = Sets.newHashSet();
        Set<Long> excludeLeadsIds = Sets.newHashSet();

        if (CollectionUtils.isNotEmpty(params.getOrderUserIds()) || StringUtils.isNotBlank(params.getOrderNo())
                || StringUtils.isNotBlank(params.getProductId()) || StringUtils.isNotBlank(params.getOutProductId())) {

            List<String> ccCustomerNums = null;
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, params.getOrderUserIds(), params.getOrderNo(),
                        params.getProductId(), params.getOutProductId());
            } catch (Exception e) {
                log.error("getDeptLibFromEs: 部门库列表，publicLeadsService, 获取客户Id异常", e);
            }
            log.info("getDeptLibFromEs: 部门库列表， publicLeadsService, bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{}, ccCustomerNums: {}",
                    bizId, params.getOrderUserIds(), params.getOrderNo(), params.getProductId(), params.getOutProductId(), ccCustomerNums);
            if (CollectionUtils.isEmpty(ccCustomerNums)) {
                log.info("getDeptLibFromEs: 部门库列表根据成单人查询为空, params:{}", params);
                return Lists.newArrayList();
            }
            // Seeds the customer set; the order time filter below intersects with it.
            customerNumSet.addAll(ccCustomerNums);
        }

        if (CollectionUtils.isNotEmpty(params.getIncludeTags()) || CollectionUtils.isNotEmpty(params.getExcludeTags())
                || params.getTagCondition() != null || params.getExcludeFilterType() != null) {
            LeadsTagQueryDto tagQueryDto = new LeadsTagQueryDto();
            tagQueryDto.setBizId(bizId);
            tagQueryDto.setTagCondition(params.getTagCondition());
            if (CollectionUtils.isNotEmpty(params.getIncludeTags())) {
                tagQueryDto.setIncludeTags(
                        params.getIncludeTags().stream().map(TagGroupPair::getTagId).filter(StringUtils::isNotBlank).collect(Collectors.toList()));
            }
            tagQueryDto.setExcludeFilterType(params.getExcludeFilterType());
            if (CollectionUtils.isNotEmpty(params.getExcludeTags())) {
                tagQueryDto.setExcludeTags(
                        params.getExcludeTags().stream().map(TagGroupPair::getTagId).filter(StringUtils::isNotBlank).collect(Collectors.toList()));
            }

            // leadIdsSet is still empty here because tags are the first id filter.
            tagQueryDto.setLeadsIds(leadIdsSet);
            LeadsTagQueryResultDto resultDto = leadsCommonService.getLeadsIdsByTags(tagQueryDto);
            if (resultDto == null) {
                log.info("getDeptLibFromEs: 部门库列表, 标签信息 筛选的线索数量为空，bizId:{}, tagQueryDto:{}", bizId, tagQueryDto);
                return Lists.newArrayList();
            }
            // Include ids seed leadIdsSet directly; no include ids leave it empty, so later
            // filters run without a tag limit.
            if (CollectionUtils.isNotEmpty(resultDto.getIncludeLeadsIds())) {
                leadIdsSet.addAll(resultDto.getIncludeLeadsIds());
            }
            if (CollectionUtils.isNotEmpty(resultDto.getExcludeLeadsIds())) {
                excludeLeadsIds.addAll(resultDto.getExcludeLeadsIds());
            }
        }
        if (StringUtils.isNotBlank(params.getImportTaskName())) {
            // The import task lookup is bounded by the ids found so far, and its result is
            // narrowed into the set.
            List<Long> leadIds = importTaskMapper.getLeadIdsByImportTaskName(bizId, params.getImportTaskName(), leadIdsSet);
            if (CollectionUtils.isEmpty(leadIds)) {
                log.info("getDeptLibFromEs: 部门库列表, 导入任务名称查询为空, bizId:{}, taskName:{}",
                        bizId, params.getImportTaskName());
                return Lists.newArrayList();
            }
            if (!narrowIds(leadIdsSet, leadIds)) {
                return Lists.newArrayList();
            }
        }
        if (Objects.nonNull(params.getLatestFollowTimeBegin()) || Objects.nonNull(params.getLatestFollowTimeEnd())) {
            // Follow-time ids are bounded by the current set and narrowed into it; an empty
            // intersection ends the call.
            List<Long> leadsIds = leadsFollowRecordMapper.queryLeadsIdByFollowTime(
                    bizId, params.getLatestFollowTimeBegin(), params.getLatestFollowTimeEnd(), leadIdsSet);
            if (CollectionUtils.isEmpty(leadsIds)) {
                log.info("getDeptLibFromEs: 部门库列表, 跟进信息， 筛选的线索数量为空, bizId:{}, followTimeBegin:{}, followTimeEnd:{}, leadIdsSet:{}",
                        bizId, params.getLatestFollowTimeBegin(), params.getLatestFollowTimeEnd(), leadIdsSet);
                return Lists.newArrayList();
            }
            if (!narrowIds(leadIdsSet, leadsIds)) {
                return Lists.newArrayList();
            }
        }

        if (CollectionUtils.isNotEmpty(params.getBusinessQueries())) {
            // Business queries resolve to leads ids, bounded by and then narrowed into the current
            // set.
            List<Long> leadsIds = leadsCommonService.getLeadsIdByBusinessQuery(bizId, params.getBusinessQueries(),
                    leadIdsSet);
            if (CollectionUtils.isEmpty(leadsIds)) {
                log.info("getDeptLibFromEs: 部门库列表, 业务信息筛选的线索数量为空，bizId:{}, businessQueries:{}", bizId, params.getBusinessQueries());
                return Lists.newArrayList();
            }
            if (!narrowIds(leadIdsSet, leadsIds)) {
                return Lists.newArrayList();
            }
        }

        // Unlike the public list, the order service request is not limited to earlier customer
        // nums; its result is intersected with customerNumSet instead. Nums {c1, c2} and a service
        // result [c2, c3] leave {c2}, while an empty set simply takes the service result.
        if (Objects.nonNull(params.getOrderTimeStart()) || Objects.nonNull(params.getOrderTimeEnd()) ||
                Objects.nonNull(params.getOrderSource())) {
            OrderReq orderReq = new OrderReq();
            orderReq.setOrderTimeStart(params.getOrderTimeStart());
            orderReq.setOrderTimeEnd(params.getOrderTimeEnd());
            orderReq.setOrderSource(params.getOrderSource());
            orderReq.setBizId(bizId);
            List<String> customers = customerOrderService.queryAllOrderCustomers(orderReq);

            if (CollectionUtils.isEmpty(customers)) {
                log.info("getDeptLibFromEs: 部门库列表，订单查询为空, params:{}", params);
                return Lists.newArrayList();
            }
            if (!narrowIds(customerNumSet, customers)) {
                return Lists.newArrayList();
            }
        }

        // Importer nums must resolve to at least one user id, otherwise the list is empty.
        if (CollectionUtils.isNotEmpty(params.getImportByIds())) {
            List<Long> userIds = userService.getIdsByNums(bizId, params.getImportByIds());
            if (CollectionUtils.isEmpty(userIds)) {
                log.info("getDeptLibFromEs: 部门库列表订单查询为空, params:{}", params);
                return Lists.newArrayList();
            }
            queryDto.setImportByIds(userIds);
        }

        // Each set is applied only when non-empty; an empty customer set means no order filter
        // ran, since the filters that found nothing returned early.
        if (CollectionUtils.isNotEmpty(customerNumSet)) {
            queryDto.setCustomerNums(customerNumSet);
        }

        if (CollectionUtils.isNotEmpty(leadIdsSet)) {
            queryDto.setLeadsIds(Lists.newArrayList(leadIdsSet));
        }
        if (CollectionUtils.isNotEmpty(excludeLeadsIds)) {
            queryDto.setExcludeLeadsIds(Lists.newArrayList(excludeLeadsIds));
        }

        log.info("getDeptLibFromEs: 部门库列表， queryDto={}", queryDto);
        Page<DeptLeadsDto> deptLeadsDtoList = globalLeadsService.queryDeptPublicList(bizId, queryDto);
        // An empty page returns early, leaving the PageDto totals as the caller sent them.
        if (CollectionUtils.isEmpty(deptLeadsDtoList)) {
            log.info("getDeptLibFromEs: 部门库列表为空, queryDto={}", queryDto);
            return Lists.newArrayList();
        }

        params.getPageDto().setCount((int) deptLeadsDtoList.getTotal());
        params.getPageDto().setCurPageCount(deptLeadsDtoList.size());

        LinkedHashMap<Long, List<DeptLib>> deptLibInfoMap = Maps.newLinkedHashMap();
        Set<Long> leadsIds = Sets.newHashSet();
        List<LeadsLib> leadsLibList = Lists.newArrayList();
        for (DeptLeadsDto deptLeadsDto : deptLeadsDtoList) {
            if (!leadsIds.contains(deptLeadsDto.getLeadsId())) {
                leadsLibList.add(deptLeadsDto.getLeadsLib());
                leadsIds.add(deptLeadsDto.getLeadsId());
            }
            List<DeptLib> deptLibList = deptLibInfoMap.getOrDefault(deptLeadsDto.getLeadsId(), Lists.newArrayList());
            deptLibList.add(deptLeadsDto);
            deptLibInfoMap.put(deptLeadsDto.getLeadsId(), deptLibList);
        }

        // Department rows go in the second map slot, as in getDeptLib.
        return leadsOperateService.buildLeadsInfo(leadsLibList, bizId, Maps.newHashMap(),
                deptLibInfoMap, Maps.newHashMap(), Maps.newHashMap(), Collections.emptyMap(), DeptLeadsResp.class);
    }


    /**
     * Takes public leads, chosen by binding nums or by re-running a saved list query, and hands
     * them to users. With handleType 1 the leads go through the raw library: missing raw records
     * are created, raw records get an alloc target, leads return to NOT_PROCESS and their public
     * rows are deleted. Any other handleType binds the leads from the public to the temp library
     * for each target user through TransferService. Leads are split round robin or by per-user
     * counts, and bad input raises BusinessException or IllegalArgumentException.
     */
    @Override
    public void shuffleAndAlloc(Long bizId, ShuffleAndAllocReq req) {
        log.info("cleanAndDistribute bizId: {}, req: {}", bizId, req);
        req.validateParam();

        List<Long> leadIds;
        // Select-all mode: selectParams holds the JSON of a PublicLeadsQueryReq, and a parse
        // failure becomes PARAM_ERROR.
        if (NumberUtils.INTEGER_ONE.equals(req.getIsSelectAll())) {
            PublicLeadsQueryReq queryReq;
            try {
                queryReq = JacksonUtil.str2Obj(req.getSelectParams(), PublicLeadsQueryReq.class);
            } catch (Exception ex) {
                log.info("cleanAndDistribute ,selectParams:{}解析成PublicLeadsQueryReq对象失败", req.getSelectParams());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "全选参数不合法");
            }
            // Applies the sales area rule of getPublicLib, but a missing area configuration is an
            // error here instead of an empty result.
            List<SalesAreaPair> salesAreaPairs = getSalesAreaConfig(bizId, LoginUtils.getCurrentUserId());

            SalesAreaSwitch salesAreaSwitch = sysConfigService.getSalesAreaSwitch(bizId);
            if (salesAreaSwitch.isOpen() && CollectionUtils.isEmpty(salesAreaPairs)) {
                log.info("销售区域开关开启，但没有设置销售区域，bizId={}, userId={}", bizId, LoginUtils.getCurrentUserId());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售区域开关开启，但没有设置销售区域");
            }

            String areaId = null;
            if (queryReq.getAreaId() != null) {
                areaId = areaService.getPrefix(queryReq.getAreaId());
            }

            // Builds the same query object as getPublicLib from the parsed request, so the
            // selection matches what that list showed under the same filters.
            LeadsPublicQueryDto queryDto = BeanUtil.convert(queryReq, LeadsPublicQueryDto.class);
            if (salesAreaSwitch.isOpen()) {
                queryDto.setSalesAreaPairs(salesAreaPairs);
            }
            queryDto.setBizId(bizId);
            queryDto.setAreaId(areaId);
            queryDto.setIsAssociateWework(queryReq.getIsAssociateWework());

            if (CollectionUtils.isNotEmpty(queryReq.getChannelNums())) {
                queryDto.setChannelIds(channelService.getIdByNums(bizId, queryReq.getChannelNums()).values());
            }

            if (StringUtils.isNotBlank(queryReq.getProductLineNum())) {
                queryDto.setProductLineId(productLineService.getProductLineId(queryReq.getProductLineNum()));
            }

            // Where the list method returns empty for a filter that finds nothing, this path
            // throws, so no allocation runs on an empty selection.
            if (StringUtils.isNotBlank(queryReq.getBelongsUserId())) {
                List<String> contactIds = leadsCommonService.getContactUserId(queryReq.getBelongsUserId(), bizId);
                if (CollectionUtils.isEmpty(contactIds)) {
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR, "根据条件未查询到客户");
                }
                queryDto.setContactIds(contactIds);
            }
            
            if (CollectionUtils.isNotEmpty(queryReq.getBusinessQueries())) {
                StringBuilder builder = new StringBuilder();
                for (BusinessQuery query : queryReq.getBusinessQueries()) {
                    String line = businessQueryService.buildBusinessQuery(bizId, query, "ll", 2);
                    builder.append(line);
                    builder.append("\n");
                }
                queryDto.setBusinessQuery(builder.toString());
            }
            // Order filters resolve to customer nums; a failed or empty lookup throws instead of
            // returning.
            if (CollectionUtils.isNotEmpty(queryReq.getOrderUserIds()) || StringUtils.isNotBlank(queryReq.getOrderNo())
                    || StringUtils.isNotBlank(queryReq.getProductId()) || StringUtils.isNotBlank(queryReq.getOutProductId())) {

                List<String> ccCustomerNums = null;
                try {
                    ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, queryReq.getOrderUserIds(), queryReq.getOrderNo(),
                            queryReq.getProductId(), queryReq.getOutProductId());
                } catch (Exception e) {
                    log.error("shuffleAndAlloc: 获取客户Id异常", e);
                }
                log.info("shuffleAndAlloc: bizId:{}, orderUserIds:{}, orderNo:{}, productId:{}, outProductId:{}," +
                                "ccCustomerNums: {}",
                        bizId, queryReq.getOrderUserIds(), queryReq.getOrderNo(), queryReq.getProductId(),
                        queryReq.getOutProductId(), ccCustomerNums);
                if (CollectionUtils.isEmpty(ccCustomerNums)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "根据条件未查询到记录");
                }
                queryDto.setCustomerNums(ccCustomerNums);
            }

            log.info("cleanAndDistribute publicLib queryList req={}", JacksonUtil.obj2Str(queryDto));
            // Select-all is limited to the first page of ConstantField.SELECT_ALL_PAGE_SIZE rows;
            // leads beyond that page are not selected.
            PageHelper.startPage(NumberUtils.INTEGER_ONE, ConstantField.SELECT_ALL_PAGE_SIZE);
            Page<PublicLeadsDto> publicLeadsDtoList = publicLibMapper.queryList(queryDto);
            leadIds = publicLeadsDtoList.stream().map(PublicLib::getLeadsId).collect(Collectors.toList());
        } else {
            // Otherwise bindingIds are public library nums, looked up within the business.
            List<PublicLib> leads = publicLibMapper.getByNums(req.getBindingIds(), bizId);
            leadIds = leads.stream().map(PublicLib::getLeadsId).collect(Collectors.toList());
        }
        log.info("cleanAndDistribute get leadIds: {}", leadIds);
        // An empty selection is an error rather than a silent return.
        if (CollectionUtils.isEmpty(leadIds)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }

        // Collects insert and delete entries for the raw and public rows touched here; it is
        // applied once at the end by doDbLeadsToEs.
        LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
        leadsToEsModel.setBizId(bizId);
        // handleType 1 takes the raw library path; every other value takes the binding path in the
        // else branch.
        if (req.getHandleType() == 1) {
            List<RawLeadsLib> rawLeadsLibs = rawLeadsLibMapper.selectRawLeadsLibListByLeadsIds(bizId, leadIds);
            log.info("cleanAndDistribute get leadIds size: {}, rawLeadsLib size: {}",
                    leadIds.size(), rawLeadsLibs.size());
            //同步原始库数据
            if (CollectionUtils.isNotEmpty(rawLeadsLibs)) {
                // Raw records already referenced by a global library row through joinRawLeadsLibId
                // are skipped, so only raw records without a global row become INSERT entries. Raw
                // ids {10, 11} with a global row joined to 10 add only 11.
                List<GlobalLib> existGlobalLibs = globalLibMapper.queryByLeadsIds(bizId, leadIds);
                Set<Long> existJoinRawIds = existGlobalLibs.stream()
                        .map(GlobalLib::getJoinRawLeadsLibId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());

                List<RawLeadsLib> insertRawToGlobalList = Lists.newArrayList();
                for (RawLeadsLib rawLeadsLib : rawLeadsLibs) {
                    Long rawId = rawLeadsLib.getId();
                    if (!existJoinRawIds.contains(rawId)) {
                        insertRawToGlobalList.add(rawLeadsLib);
                    }
                }
                log.info("cleanAndDistribute: 写入globalLib不存在的rawLeadsLib, size: {}",insertRawToGlobalList.size());
                leadsToEsServiceImp.convertRawToUpdateModel(insertRawToGlobalList, leadsToEsModel,
                        LeadsToEsModel.BuildModelType.INSERT);
            }
            //补齐未解析数据
            if (rawLeadsLibs.size() < leadIds.size()) {
                // Reached when some leads have no raw record; those leads are found by comparing
                // leadIds with the raw records' leadsLibId values.
                List<Long> unContainLeadIds = Lists.newArrayList();
                List<Long> rowLeadIds = rawLeadsLibs.stream().map(RawLeadsLib::getLeadsLibId)
                        .collect(Collectors.toList());
                for (Long leadId : leadIds) {
                    if (!rowLeadIds.contains(leadId)) {
                        unContainLeadIds.add(leadId);
                    }
                }
                log.info("cleanAndDistribute unContainLeadIds: {}", unContainLeadIds);
                // Each lead without a raw record is copied into a new raw record by tranLib,
                // inserted one at a time and appended to rawLeadsLibs, so the allocation below
                // covers it too.
                List<LeadsLib> leadsLibs = leadsLibMapper.getByIds(bizId, unContainLeadIds);
                List<RawLeadsLib> insertRawList = Lists.newArrayList();
                for (LeadsLib leadsLib : leadsLibs) {
                    RawLeadsLib rawLeadsLib = tranLib(leadsLib);
                    rawLeadsLibMapper.insert(rawLeadsLib);
                    rawLeadsLibs.add(rawLeadsLib);
                    insertRawList.add(rawLeadsLib);
                }
                // The inserted records are read back by their new nums within the business, so the
                // INSERT entries are built from the rows as stored.
                if (CollectionUtils.isNotEmpty(insertRawList)) {
                    List<String> nums = insertRawList.stream()
                            .map(RawLeadsLib::getNum)
                            .collect(Collectors.toList());
                    //重新设置主键ID
                    List<RawLeadsLib> insertList = rawLeadsLibMapper.selectList(Wrappers.<RawLeadsLib>query()
                            .eq("biz_id", bizId)
                            .in("num", nums));
                    leadsToEsServiceImp.convertRawToUpdateModel(insertList, leadsToEsModel,
                            LeadsToEsModel.BuildModelType.INSERT);
                }

                log.info("cleanAndDistribute fix leadIds size: {}, rawLeadsLib size: {}, add unContainLeadIds: {}",
                        leadIds.size(), rawLeadsLibs.size(), unContainLeadIds);
            }
            // If there are still no raw records, the method returns here, before the status reset,
            // the public row deletion and doDbLeadsToEs.
            if (CollectionUtils.isEmpty(rawLeadsLibs)) {
                log.info("cleanAndDistribute get rawLeadsLibs is empty");
                return;
            }

            // No target users: every raw record is marked CUSTOMER_SERVICE with allocById -1 and
            // saved in one batch update.
            if (CollectionUtils.isEmpty(req.getUserIds())) {
                List<RawLeadsLib> updateRawLibs = Lists.newArrayList();
                for (RawLeadsLib rawLib : rawLeadsLibs) {
                    rawLib.setAllocType(AllocType.CUSTOMER_SERVICE.getValue());
                    rawLib.setAllocById(-1L);
                    updateRawLibs.add(rawLib);
                }
                rawLeadsLibMapper.batchUpdateAllocType(updateRawLibs);
            } else {
                // Target users must resolve to user info, otherwise BusinessException.
                List<UserSimpleInfo> userSimpleInfoList = userService.getUserInfoByNums(req.getUserIds());
                if (CollectionUtils.isEmpty(userSimpleInfoList)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "转移人员不存在");
                }

                List<String> userIds = req.getUserIds();
                // Maps user num to id; Collectors.toMap throws IllegalStateException if two infos
                // share a num.
                Map<String, Long> userIdMap = userSimpleInfoList.stream().collect(Collectors.toMap(UserSimpleInfo::getNum,
                        UserSimpleInfo::getId));
                log.info("cleanAndDistribute get userIds: {}, userIdMap: {}", userIds, userIdMap);

                //轮流平均分配
                if (req.getAllocType() == null || req.getAllocType() == 1) {
                    // Round robin (allocType null or 1): record i goes to userIds[i % count], so
                    // five records and users [u1, u2] give u1 records 0, 2, 4 and u2 records 1, 3;
                    // each record is updated on its own.
                    for (int i = 0; i < rawLeadsLibs.size(); ++i) {
                        String userNum = userIds.get(i % userIds.size());
                        Long allocToUserId = userIdMap.get(userNum);
                        RawLeadsLib rawLib = rawLeadsLibs.get(i);
                        rawLib.setAllocType(AllocType.CUSTOMER_SERVICE.getValue());
                        rawLib.setAllocById(allocToUserId);
                        rawLeadsLibMapper.updateById(rawLib);
                    }
                } else {
                    //按指定个数分配
                    List<Integer> allocRatio = req.getAllocRatio();
                    // Count mode: allocRatio[i] records go to userIds[i], in list order. The ratio
                    // list must be non-empty, as long as userIds and sum to the record count, else
                    // Preconditions throws IllegalArgumentException.
                    Preconditions.checkArgument(CollectionUtils.isNotEmpty(allocRatio), "个数分配比重为空");
                    Preconditions.checkArgument(userIds.size() == allocRatio.size(), "目标与分配比重不一致");
                    int ratioSum = allocRatio.stream().mapToInt(a -> a).sum();
                    log.info("cleanAndDistribute get ratioSum : {} rawLeadsLibs Size: {}", ratioSum, rawLeadsLibs.size());
                    Preconditions.checkArgument(rawLeadsLibs.size() == ratioSum, "分配总数与被分配数不一致");

                    // cursor marks where the next user's slice starts; ratios [2, 3] over five
                    // records give slices [0, 2) and [2, 5).
                    int cursor = 0;
                    for (int i = 0; i < allocRatio.size(); ++i) {
                        Integer ratio = allocRatio.get(i);
                        int offset = cursor + ratio;
                        log.info("cleanAndDistribute rawLeadsLibs size: {}, offset: {}", rawLeadsLibs.size(), offset);
                        // Guards subList against running past the end of the record list.
                        Preconditions.checkArgument(rawLeadsLibs.size() >= offset, "分配总数与客户数量不一致");
                        List<RawLeadsLib> rawOffsetLibs = rawLeadsLibs.subList(cursor, offset);
                        cursor += ratio;
                        log.info("cleanAndDistribute rawOffsetLibs: {}", rawOffsetLibs);
                        // Scans the whole list and updates the records found in the slice;
                        // membership uses RawLeadsLib.equals.
                        for (RawLeadsLib rawLib : rawLeadsLibs) {
                            if (rawOffsetLibs.contains(rawLib)) {
                                Long allocToUserId = userIdMap.get(userIds.get(i));
                                rawLib.setAllocType(AllocType.CUSTOMER_SERVICE.getValue());
                                rawLib.setAllocById(allocToUserId);
                                rawLeadsLibMapper.updateById(rawLib);
                            }
                        }
                    }
                }
            }
            // After allocation, leads are reset to NOT_PROCESS and their public rows removed; the
            // rows are selected first so the delete entries can be built before they are gone.
            leadsLibMapper.updateStatus(bizId, leadIds, LeadsStatus.NOT_PROCESS.getValue());
            QueryWrapper<PublicLib> query = new QueryWrapper<PublicLib>().eq("biz_id", bizId)
                    .in("leads_id", leadIds);
            List<PublicLib> delPublicList = publicLibMapper.selectList(query);
            leadsToEsServiceImp.convertPublicToDeleteModel(delPublicList, leadsToEsModel);
            publicLibMapper.delete(query);
        } else {
            // Binding path: the target users are resolved as in the raw path, and an empty result
            // throws.
            List<UserSimpleInfo> userSimpleInfoList = userService.getUserInfoByNums(req.getUserIds());
            if (CollectionUtils.isEmpty(userSimpleInfoList)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "转移人员不存在");
            }
            List<String> userIds = req.getUserIds();
            Map<String, Long> userIdMap = userSimpleInfoList.stream().collect(Collectors.toMap(UserSimpleInfo::getNum, UserSimpleInfo::getId));
            log.info("cleanAndDistribute get userIds: {}, userIdMap: {}", userIds, userIdMap);
            //轮流平均分配
            if (req.getAllocType() == null || req.getAllocType() == 1) {
                // Round robin groups leads per user id first, so each user gets one binding call
                // with all their leads; leads [a, b, c] and users [u1, u2] give u1 [a, c] and u2
                // [b].
                Map<Long, List<Long>> userId2LeadsIdsMap = Maps.newHashMap();
                for (int i = 0; i < leadIds.size(); ++i) {
                    String userNum = userIds.get(i % userIds.size());
                    Long allocToUserId = userIdMap.get(userNum);
                    Long leadId = leadIds.get(i);

                    List<Long> userLeadsIds = userId2LeadsIdsMap.get(allocToUserId);
                    if (CollectionUtils.isEmpty(userLeadsIds)) {
                        userLeadsIds = Lists.newArrayList();
                    }
                    userLeadsIds.add(leadId);
                    userId2LeadsIdsMap.put(allocToUserId, userLeadsIds);
                }
                for (Map.Entry<Long, List<Long>> entry : userId2LeadsIdsMap.entrySet()) {
                    log.info("cleanAndDistribute allocType: {}, allocToUserId: {}, leadIds: {}",
                            req.getAllocType(), entry.getKey(), entry.getValue());
                    // Moves the leads from the public library to the temp library for that user,
                    // with the sales area check off and the SHUFFLE_ALLOC operator type, acting as
                    // the current user.
                    BindingReqDto bindingReqDto = BindingReqDto.builder()
                            .leadsIdList(entry.getValue())
                            .fromLeadsType(LeadsType.PUBLIC_LIB.getValue())
                            .toLeadsType(LeadsType.TEMP_LIB.getValue())
                            .toBindingUserId(entry.getKey())
                            .validateSalesArea(false)
                            .operatorType(OperatorType.SHUFFLE_ALLOC)
                            .build();
                    transferService.binding(bindingReqDto, LoginUtils.getCurrentUser());
                }
            } else {
                //按指定个数分配
                List<Integer> allocRatio = req.getAllocRatio();
                // Same ratio rules as the raw path, checked against leadIds instead of raw
                // records.
                Preconditions.checkArgument(CollectionUtils.isNotEmpty(allocRatio), "个数分配比重为空");
                Preconditions.checkArgument(userIds.size() == allocRatio.size(), "目标与分配比重不一致");
                int ratioSum = allocRatio.stream().mapToInt(a -> a).sum();
                log.info("cleanAndDistribute get ratioSum : {} leadsSize: {}", ratioSum, leadIds.size());
                Preconditions.checkArgument(leadIds.size() == ratioSum, "分配总数与被分配数不一致");

                int cursor = 0;
                for (int i = 0; i < userIds.size(); ++i) {
                    int ratio = allocRatio.get(i);
                    int offset = cursor + ratio;
                    log.info("cleanAndDistribute leadIds size: {}, cursor: {}, offset: {}", leadIds.size(), cursor, offset);
                    // subList is a view of leadIds over [cursor, cursor + ratio); ratios [1, 2]
                    // over [a, b, c] bind [a] to the first user and [b, c] to the second.
                    List<Long> allocLeads = leadIds.subList(cursor, offset);
                    Long allocToUserId = userIdMap.get(userIds.get(i));
                    log.info("cleanAndDistribute allocType: {}, allocToUserId: {}, allocLeads: {}",
                            req.getAllocType(), allocToUserId, allocLeads);
                    cursor += ratio;
                    BindingReqDto bindingReqDto = BindingReqDto.builder()
                            .leadsIdList(allocLeads)
                            .fromLeadsType(LeadsType.PUBLIC_LIB.getValue())
                            .toLeadsType(LeadsType.TEMP_LIB.getValue())
                            .toBindingUserId(allocToUserId)
                            .validateSalesArea(false)
                            .operatorType(OperatorType.SHUFFLE_ALLOC)
                            .build();
                    transferService.binding(bindingReqDto, LoginUtils.getCurrentUser());
                }
            }
        }

        log.info("shuffleAndAlloc: doDbLeadsToEs, bizId:{}, leadsToEsModel:{}", bizId, leadsToEsModel);
        // Applies the accumulated model; on the binding path this method has set only its bizId.
        leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
    }

    /**
     * Builds an unsaved raw record from a lead: matching properties except id are copied, then it
     * gets a fresh num from idGen, a link back through leadsLibId, the lead's latest release
     * reason as abandoned reason, and the fixed values sourceType 0, importUserId -1,
     * processSource 1, and CUSTOMER_SERVICE allocation with allocById -1.
     */
    private RawLeadsLib tranLib(LeadsLib leadsLib) {
        RawLeadsLib rawLeadsLib = new RawLeadsLib();
        // id is excluded so the raw record does not take on the lead's id.
        BeanUtils.copyProperties(leadsLib, rawLeadsLib, "id");
        // This fresh num is what shuffleAndAlloc uses to read the inserted rows back.
        rawLeadsLib.setNum(idGen.getNum());
        rawLeadsLib.setSourceType(0);
        rawLeadsLib.setLeadsLibId(leadsLib.getId());
        rawLeadsLib.setImportUserId(-1L);
        rawLeadsLib.setAllocType(AllocType.CUSTOMER_SERVICE.getValue());
        rawLeadsLib.setAllocById(-1L);
        rawLeadsLib.setProcessSource(1);
        rawLeadsLib.setAbandonedReason(leadsLib.getLatestReleaseReason());
        return rawLeadsLib;
    }

    /**
     * Intersects a running id set with a filter result, treating an empty set as not yet
     * restricted: an empty set takes all of ids, otherwise it keeps only members also in ids.
     * Returns false when the set ends empty. {} with [3, 5] gives {3, 5}, then [5, 7] gives {5}
     * and true, then [9] gives {} and false.
     */
    private static <T> boolean narrowIds(Set<T> idSet, List<T> ids) {
        if (idSet.isEmpty()) {
            idSet.addAll(ids);
        } else {
            // ids is wrapped in a HashSet so retainAll checks membership by hash instead of
            // scanning the list for each member.
            idSet.retainAll(Sets.newHashSet(ids));
        }
        return !idSet.isEmpty();
    }
}
