/*
 * Lists member-library lead bindings and moves or releases them, always within the users or
 * department nodes that UserRoleCommonService reports the operator manages. list builds one
 * MyBatis query with PageHelper paging, while listFromEs first turns tag, follow-time, business,
 * order and importer filters into lead-ID and customer-number sets and then queries
 * GlobalLeadsService. transfer and unbind take explicit binding nums; when isSelectAll is 1 they
 * parse the saved list filters from selectParams JSON, rerun them through getLeadsBindingDto or
 * getDeptLeadsDto (one capped page), and hand the matched nums to TransferService. A filter that
 * resolves to nothing makes the list methods return an empty list, while the select-all helpers
 * throw BusinessException instead.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.constants.ConstantField;
import cn.mirevo.crm.common.dto.TagGroupPair;
import cn.mirevo.crm.common.dto.transfer.BindingToDeptLibReqDto;
import cn.mirevo.crm.common.dto.transfer.DeptLibBindingReqDto;
import cn.mirevo.crm.common.dto.transfer.TransferReqDto;
import cn.mirevo.crm.common.dto.transfer.UnbindingReqDto;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.dal.dto.BusinessQuery;
import cn.mirevo.crm.dal.dto.DeptLeadsDto;
import cn.mirevo.crm.dal.dto.LeadsBindingQueryDto;
import cn.mirevo.crm.dal.dto.LeadsDeptQueryDto;
import cn.mirevo.crm.dal.dto.LeadsLibBindingDto;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsFollowRecord;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsFollowRecordMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.wework.mapper.WeworkContactRelationMapper;
import cn.mirevo.crm.sal.conf.service.ProductLineService;
import cn.mirevo.crm.sal.follow.service.FollowService;
import cn.mirevo.crm.sal.leads.LeadsManageResp;
import cn.mirevo.crm.sal.leads.dto.LeadsTagQueryDto;
import cn.mirevo.crm.sal.leads.dto.LeadsTagQueryResultDto;
import cn.mirevo.crm.sal.leads.dto.req.LeadsBindingQueryReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsTransferReq;
import cn.mirevo.crm.sal.leads.dto.req.PublicLeadsQueryReq;
import cn.mirevo.crm.sal.leads.service.BusinessQueryService;
import cn.mirevo.crm.sal.leads.service.GlobalLeadsService;
import cn.mirevo.crm.sal.leads.service.LeadsCommonService;
import cn.mirevo.crm.sal.leads.service.LeadsManageService;
import cn.mirevo.crm.sal.leads.service.LeadsOperateService;
import cn.mirevo.crm.sal.transfer.service.TransferService;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method reads the acting user through LoginUtils, for logging and, in transfer and
 * unbind, as the operator passed to TransferService.
 */
@Service
public class LeadsManageServiceImpl implements LeadsManageService {
    private static final Logger log = LoggerFactory.getLogger(LeadsManageServiceImpl.class);
    /**
     * Supplies the managed user IDs and managed node IDs used for the list scopes, the select-all
     * queries and the binding permission check.
     */
    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private ScrmUserService scrmUserService;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private AreaService areaService;

    @Autowired
    private ScrmChannelService channelService;

    @Autowired
    private ProductLineService productLineService;

    /**
     * Queried with PageHelper paging in list and getLeadsBindingDto, and with plain QueryWrapper
     * lookups by biz_id and num in checkBindingPermission.
     */
    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;

    @Autowired
    private LeadsOperateService leadsOperateService;

    @Autowired
    private TransferService transferService;
    /**
     * Second ScrmUserService reference; transfer and listFromEs call this one, while the
     * scope-narrowing code calls scrmUserService.
     */
    @Autowired
    private ScrmUserService userService;
    /**
     * Used for the select-all department query and to turn department-library nums into lead IDs
     * during a transfer to a department.
     */
    @Autowired
    private DeptLibMapper deptLibMapper;
    @Autowired
    private BusinessQueryService businessQueryService;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private LeadsCommonService leadsCommonService;

    /**
     * Backs listFromEs only; it receives the fully prepared LeadsBindingQueryDto and returns a
     * Page.
     */
    @Autowired
    private GlobalLeadsService globalLeadsService;

    @Autowired
    private LeadsTagMapper leadsTagMapper;

    @Autowired
    private LeadsFollowRecordMapper leadsFollowRecordMapper;

    @Autowired
    private FollowService followService;

    @Autowired
    private LeadsExtInfoMapper leadsExtInfoMapper;

    /**
     * Used only by listFromEs to narrow customer numbers by order time and source.
     */
    @Autowired
    private CcCustomerOrderService customerOrderService;


    /**
     * Returns one page of member-library bindings for the managed users, optionally narrowed to a
     * department or one user. A filter that resolves to nothing returns an empty list without
     * running the query. Paging counts are written back into the PageDto of params, which is
     * created here if absent, so callers read counts from their request object.
     */
    @Override
    public List<LeadsManageResp> list(Long bizId, LeadsBindingQueryReq params) {
        log.info("biz opp manage list with bizId={}, params={}, operatorId={}", bizId, params,
                LoginUtils.getCurrentUserId());
        // Starting scope is the set of users the operator manages; the department and user filters
        // below can only narrow it, never widen it.
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        if (StringUtils.isNotBlank(params.getDeptId())) {
            // 部门转为员工
            Set<Long> deptUserIds = scrmUserService
                    .queryIdsByNodeIds(Lists.newArrayList(nodeService.getIdByNum(bizId, params.getDeptId())));
            // Intersects in place: managed {1,2,3} with department members {2,3,9} leaves {2,3};
            // an empty intersection ends the call before any query.
            manageUserIds.retainAll(deptUserIds);
            if (CollectionUtils.isEmpty(manageUserIds)) {
                return Lists.newArrayList();
            }
        }
        if (StringUtils.isNotBlank(params.getUserId())) {
            // A user filter outside the managed set yields an empty result instead of an error;
            // inside it, the scope shrinks to that single user.
            Long userId = scrmUserService.getIdByNum(params.getUserId());
            if (!manageUserIds.contains(userId)) {
                return Lists.newArrayList();
            }
            manageUserIds = Sets.newHashSet(userId);
        }
        String areaId = null;
        if (params.getAreaId() != null) {
            // The area filter reaches the query as the prefix AreaService returns, not as the raw
            // area ID.
            areaId = areaService.getPrefix(params.getAreaId());
        }
        // Matching request fields are copied first, then the lines below overwrite those that need
        // resolved IDs or the computed user scope.
        LeadsBindingQueryDto queryDto = BeanUtil.convert(params, LeadsBindingQueryDto.class);
        queryDto.setBizId(bizId);
        queryDto.setAreaId(areaId);
        queryDto.setBindingUserIds(manageUserIds);
        queryDto.setIsAssociateWework(params.getIsAssociateWework());
        if (CollectionUtils.isNotEmpty(params.getChannelNums())) {
            // Channel nums are mapped to IDs and only the values of that map are passed to the
            // query.
            queryDto.setChannelIds(channelService.getIdByNums(bizId, params.getChannelNums()).values());
        }
        if (StringUtils.isNotBlank(params.getProductLineNum())) {
            queryDto.setProductLineId(productLineService.getProductLineId(params.getProductLineNum()));
        }

        // PageDto is filled in here because the paging call and the count write-back below both
        // read it.
        if (params.getPageDto() == null) {
            params.setPageDto(new PageDto());
        }
        // Each business query becomes one text fragment from BusinessQueryService; the fragments
        // are joined with newlines into the single businessQuery string that the mapper receives.
        if (CollectionUtils.isNotEmpty(params.getBusinessQueries())) {
            StringBuilder builder = new StringBuilder();
            for (BusinessQuery query : params.getBusinessQueries()) {
                String line = businessQueryService.buildBusinessQuery(bizId, query, "ll", 2);
                builder.append(line);
                builder.append("\n");
            }
            queryDto.setBusinessQuery(builder.toString());
        }
        if (StringUtils.isNotBlank(params.getBelongsUserId())) {
            // Contact IDs tied to the belonging user restrict the query; none found means no lead
            // can match, so the call returns early.
            List<String> contactIds = leadsCommonService.getContactUserId(params.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                return Lists.newArrayList();
            }
            queryDto.setContactIds(contactIds);
        }

        // Any one of the four order-related filters triggers a lookup of customer numbers through
        // the orders.
        if (CollectionUtils.isNotEmpty(params.getOrderUserIds())
                || StringUtils.isNotBlank(params.getOrderNo())
                || StringUtils.isNotBlank(params.getProductId())
                || StringUtils.isNotBlank(params.getOutProductId())) {
            List<String> ccCustomerNums = null;
            // An order lookup failure is logged and swallowed, leaving ccCustomerNums null, which
            // the empty check below turns into an empty result rather than an exception.
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, params.getOrderUserIds(),
                        params.getOrderNo(), params.getProductId(), params.getOutProductId());
            } catch (Exception e) {
                log.error("成员库列表: leadsManageService, 获取客户Id异常", e);
            }
            log.info("成员库列表: leadsManageService, bizId:{}, orderUserIds:{}, orderNo:{}, "
                    + "productId:{}, outProductId:{}, ccCustomerNums: {}", bizId, params.getOrderUserIds(),
                    params.getOrderNo(), params.getProductId(), params.getOutProductId(), ccCustomerNums);
            // Null from a swallowed error and an empty list both end here with no binding query.
            if (CollectionUtils.isEmpty(ccCustomerNums)) {
                return Lists.newArrayList();
            }
            queryDto.setCustomerNums(ccCustomerNums);
        }

        PageDto pageDto = params.getPageDto();
        // PageHelper paginates the next MyBatis query on this thread, so queryList must directly
        // follow; the returned Page also carries the total row count.
        PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize());
        Page<LeadsLibBindingDto> bindingResultDtoList =
                leadsBindingInfoMapper.queryList(queryDto);
        // Counts are recorded before the empty check, so an empty page still reports its size and
        // total.
        pageDto.setCurPageCount(bindingResultDtoList.size());
        pageDto.setCount((int) bindingResultDtoList.getTotal());
        if (CollectionUtils.isEmpty(bindingResultDtoList)) {
            return Lists.newArrayList();
        }
        // Rows come one per binding, so a lead can repeat: rows (lead 7, A), (lead 7, B), (lead 9,
        // C) give leadsLibList [lib7, lib9] and map {7: [A, B], 9: [C]}, both kept in first-seen
        // order.
        LinkedHashMap<Long, List<LeadsBindingInfo>> leadsBindingInfoMap = Maps.newLinkedHashMap();
        Set<Long> leadsIds = Sets.newHashSet();
        List<LeadsLib> leadsLibList = Lists.newArrayList();
        for (LeadsLibBindingDto leadsBindingInfo : bindingResultDtoList) {
            // leadsIds records which leads already added their LeadsLib, so each lead appears once
            // in leadsLibList however many bindings it has.
            if (!leadsIds.contains(leadsBindingInfo.getLeadsId())) {
                leadsLibList.add(leadsBindingInfo.getLeadsLib());
                leadsIds.add(leadsBindingInfo.getLeadsId());
            }
            // On this path the row's own followTime is taken as the latest follow time; listFromEs
            // instead takes it from the newest follow record.
            leadsBindingInfo.setLatestFollowTime(leadsBindingInfo.getFollowTime());
            // getOrDefault hands back a fresh list for a new lead without storing it, which is why
            // the put below is needed.
            List<LeadsBindingInfo> bindingInfoList = leadsBindingInfoMap
                    .getOrDefault(leadsBindingInfo.getLeadsId(), Lists.newArrayList());
            bindingInfoList.add(leadsBindingInfo);
            leadsBindingInfoMap.put(leadsBindingInfo.getLeadsId(), bindingInfoList);
        }
        // 若需要全选, 直接设置返回num即可
        if (NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())) {
            // With isSelectAll equal to 1, only lead nums are returned, one per distinct lead on
            // this page, and the full build is skipped; a null flag falls through to the full
            // build.
            List<LeadsManageResp> resps = Lists.newArrayList();
            for (LeadsLib leadsLib : leadsLibList) {
                LeadsManageResp leadsManageResp = new LeadsManageResp();
                resps.add(leadsManageResp);
                leadsManageResp.setLeadsNum(leadsLib.getNum());
            }
            return resps;
        }
        // Full build from the distinct leads and their grouped bindings; the other map arguments
        // are passed empty and LeadsManageResp is the result type.
        return leadsOperateService
                .buildLeadsInfo(leadsLibList, bizId, leadsBindingInfoMap, Maps.newHashMap(), Maps.newHashMap(),
                        Maps.newHashMap(), Collections.emptyMap(), LeadsManageResp.class);
    }

    /**
     * Uses the same user scope and basic filters as list, but resolves tag, follow-time, business,
     * order-time and importer filters into lead-ID and customer-number sets before a single call
     * to GlobalLeadsService. Follow time and content on each row are then replaced from the newest
     * follow record of its lead.
     */
    @Override
    public List<LeadsManageResp> listFromEs(Long bizId, LeadsBindingQueryReq params) {
        log.info("listFromEs: biz opp manage list with bizId={}, params={}, operatorId={}", bizId, params,
                LoginUtils.getCurrentUserId());
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        if (StringUtils.isNotBlank(params.getDeptId())) {
            // 部门转为员工
            Set<Long> deptUserIds = scrmUserService
                    .queryIdsByNodeIds(Lists.newArrayList(nodeService.getIdByNum(bizId, params.getDeptId())));
            manageUserIds.retainAll(deptUserIds);
            if (CollectionUtils.isEmpty(manageUserIds)) {
                return Lists.newArrayList();
            }
        }
        if (StringUtils.isNotBlank(params.getUserId())) {
            Long userId = scrmUserService.getIdByNum(params.getUserId());
            if (!manageUserIds.contains(userId)) {
                return Lists.newArrayList();
            }
            manageUserIds = Sets.newHashSet(userId);
        }
        String areaId = null;
        if (params.getAreaId() != null) {
            areaId = areaService.getPrefix(params.getAreaId());
        }
        LeadsBindingQueryDto queryDto = BeanUtil.convert(params, LeadsBindingQueryDto.class);
        queryDto.setBizId(bizId);
        queryDto.setAreaId(areaId);
        queryDto.setBindingUserIds(manageUserIds);
        queryDto.setIsAssociateWework(params.getIsAssociateWework());
        if (CollectionUtils.isNotEmpty(params.getChannelNums())) {
            queryDto.setChannelIds(channelService.getIdByNums(bizId, params.getChannelNums()).values());
        }
        if (StringUtils.isNotBlank(params.getProductLineNum())) {
            queryDto.setProductLineId(productLineService.getProductLineId(params.getProductLineNum()));
        }

        if (params.getPageDto() == null) {
            params.setPageDto(new PageDto());
        }
        
        if (StringUtils.isNotBlank(params.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(params.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                return Lists.newArrayList();
            }
            queryDto.setContactIds(contactIds);
        }
        
        // Accumulators for the filter steps below: an empty leadIdsSet or customerSet means no
        // restriction yet, so the first step that finds IDs fills the set and each later step
        // intersects with it; excludeLeadsIds only grows.
        Set<String> customerSet = Sets.newHashSet();
        Set<Long> leadIdsSet = Sets.newHashSet();
        Set<Long> excludeLeadsIds = Sets.newHashSet();

        if (CollectionUtils.isNotEmpty(params.getOrderUserIds())
                || StringUtils.isNotBlank(params.getOrderNo())
                || StringUtils.isNotBlank(params.getProductId())
                || StringUtils.isNotBlank(params.getOutProductId())) {
            List<String> ccCustomerNums = null;
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, params.getOrderUserIds(),
                        params.getOrderNo(), params.getProductId(), params.getOutProductId());
            } catch (Exception e) {
                log.error("listFromEs: 成员库列表, leadsManageService, 获取客户Id异常", e);
            }
            log.info("listFromEs: 成员库列表, leadsManageService, bizId:{}, orderUserIds:{}, orderNo:{}, "
                    + "productId:{}, outProductId:{}, ccCustomerNums: {}", bizId, params.getOrderUserIds(),
                    params.getOrderNo(), params.getProductId(), params.getOutProductId(), ccCustomerNums);
            if (CollectionUtils.isEmpty(ccCustomerNums)) {
                log.info("listFromEs: 成员库列表, ccCustomerNums为空, bizId:{}, params:{}", bizId, params);
                return Lists.newArrayList();
            }
            // Customer numbers found through order attributes seed customerSet; the order-time
            // step below may narrow it.
            customerSet.addAll(ccCustomerNums);
        }
        // 需要根据标签信息查询
        if (CollectionUtils.isNotEmpty(params.getIncludeTags()) || CollectionUtils.isNotEmpty(params.getExcludeTags())
                || params.getTagCondition() != null || params.getExcludeFilterType() != null) {
            // Tag filtering runs when any tag list, the condition or the exclude type is present;
            // blank tag IDs are dropped from both lists.
            LeadsTagQueryDto tagQueryDto = new LeadsTagQueryDto();
            tagQueryDto.setBizId(bizId);
            tagQueryDto.setTagCondition(params.getTagCondition());
            if (CollectionUtils.isNotEmpty(params.getIncludeTags())) {
                tagQueryDto.setIncludeTags(params.getIncludeTags().stream()
                        .map(TagGroupPair::getTagId).filter(StringUtils::isNotBlank).collect(Collectors.toList()));
            }
            tagQueryDto.setExcludeFilterType(params.getExcludeFilterType());
            if (CollectionUtils.isNotEmpty(params.getExcludeTags())) {
                tagQueryDto.setExcludeTags(params.getExcludeTags().stream()
                        .map(TagGroupPair::getTagId).filter(StringUtils::isNotBlank).collect(Collectors.toList()));
            }
            // leadIdsSet is always empty here, since no earlier step adds to it.
            tagQueryDto.setLeadsIds(leadIdsSet);
            LeadsTagQueryResultDto resultDto = leadsCommonService.getLeadsIdsByTags(tagQueryDto);
            // Only a null result ends the call; empty include or exclude lists in a non-null
            // result let the other filters decide.
            if (resultDto == null) {
                log.info("listFromEs: 成员库列表, 标签信息 筛选的线索数量为空，bizId:{}, tagQueryDto:{}",
                        bizId, tagQueryDto);
                return Lists.newArrayList();
            }
            // Included lead IDs seed leadIdsSet, while excluded ones go to a separate set that
            // reaches the query as excludeLeadsIds.
            if (CollectionUtils.isNotEmpty(resultDto.getIncludeLeadsIds())) {
                leadIdsSet.addAll(resultDto.getIncludeLeadsIds());
            }
            if (CollectionUtils.isNotEmpty(resultDto.getExcludeLeadsIds())) {
                excludeLeadsIds.addAll(resultDto.getExcludeLeadsIds());
            }
        }

        // 根据跟进时间查询出
        if (Objects.nonNull(params.getLatestFollowTimeBegin())
                || Objects.nonNull(params.getLatestFollowTimeEnd())) {
            // The current lead set is also passed to the follow-record query, and the result is
            // merged locally: {1,2,3} with [2,3,4] gives {2,3}, while an empty set simply takes
            // [2,3,4].
            List<Long> leadsIds = leadsFollowRecordMapper.queryLeadsIdByFollowTime(bizId,
                    params.getLatestFollowTimeBegin(), params.getLatestFollowTimeEnd(), leadIdsSet);
            if (CollectionUtils.isEmpty(leadsIds)) {
                log.info("listFromEs: 成员库列表, 跟进时间查询为空，bizId:{}, followBegin:{}, "
                        + "followEnd:{}, leadIdsSet:{}", bizId, params.getLatestFollowTimeBegin(),
                        params.getLatestFollowTimeEnd(), leadIdsSet);
                return Lists.newArrayList();
            }
            if (leadIdsSet.isEmpty()) {
                leadIdsSet.addAll(leadsIds);
            } else {
                leadIdsSet.retainAll(leadsIds);
            }
        }

        // 业务筛选信息
        if (CollectionUtils.isNotEmpty(params.getBusinessQueries())) {
            // Business filters are resolved to lead IDs in one call with the current lead set
            // passed in, then merged by the same fill-or-intersect rule.
            List<Long> leadsIds = leadsCommonService.getLeadsIdByBusinessQuery(bizId, params.getBusinessQueries(),
                    leadIdsSet);
            if (CollectionUtils.isEmpty(leadsIds)) {
                log.info("listFromEs: 成员库列表, 业务信息筛选的线索数量为空，bizId:{}, businessQueries:{}",
                        bizId, params.getBusinessQueries());
                return Lists.newArrayList();
            }
            if (leadIdsSet.isEmpty()) {
                leadIdsSet.addAll(leadsIds);
            } else {
                leadIdsSet.retainAll(leadsIds);
            }
        }

        // 下单信息
        if (Objects.nonNull(params.getOrderTimeStart()) || Objects.nonNull(params.getOrderTimeEnd())
                || Objects.nonNull(params.getOrderSource())) {
            // Order time and source are sent to the customer center together with any customer
            // numbers already found; an empty customerSet goes as an empty list.
            OrderReq orderReq = new OrderReq();
            orderReq.setOrderTimeStart(params.getOrderTimeStart());
            orderReq.setOrderTimeEnd(params.getOrderTimeEnd());
            orderReq.setOrderSource(params.getOrderSource());
            orderReq.setCustomerNums(Lists.newArrayList(customerSet));
            orderReq.setBizId(bizId);
            List<String> customers = customerOrderService.queryAllOrderCustomers(orderReq);
            if (CollectionUtils.isEmpty(customers)) {
                log.info("listFromEs: 成员库列表, 订单查询为空, params:{}", params);
                return Lists.newArrayList();
            }
            // Same fill-or-intersect rule as for lead IDs: customers from this step alone fill an
            // empty set, otherwise only customers present in both remain.
            if (customerSet.isEmpty()) {
                customerSet.addAll(customers);
            } else {
                customerSet.retainAll(customers);
            }
        }

        // 录入信息
        if (CollectionUtils.isNotEmpty(params.getImportByIds())) {
            // Importer nums become user IDs; if none resolve, the call returns an empty list.
            List<Long> userIds = userService.getIdsByNums(bizId, params.getImportByIds());
            if (CollectionUtils.isEmpty(userIds)) {
                log.info("listFromEs: 成员库列表, 录入人查询为空, params:{}", params);
                return Lists.newArrayList();
            }
            queryDto.setImportByIds(userIds);
        }

        // Only non-empty sets are set on the query, which is why an empty set above counts as no
        // filter.
        if (CollectionUtils.isNotEmpty(customerSet)) {
            queryDto.setCustomerNums(customerSet);
        }
        if (CollectionUtils.isNotEmpty(leadIdsSet)) {
            queryDto.setLeadsIds(Lists.newArrayList(leadIdsSet));
        }
        if (CollectionUtils.isNotEmpty(excludeLeadsIds)) {
            queryDto.setExcludeLeadsIds(Lists.newArrayList(excludeLeadsIds));
        }

        PageDto pageDto = params.getPageDto();
        log.info("listFromEs: 成员库列表,  queryDto={}", queryDto);
        // No PageHelper call precedes this query, unlike list; the returned Page still supplies
        // the size and total used below.
        Page<LeadsLibBindingDto> bindingResultDtoList = globalLeadsService.queryLeadsBindingInfoList(bizId, queryDto);
        if (CollectionUtils.isEmpty(bindingResultDtoList)) {
            log.info("listFromEs: 成员库列表为空, queryDto={}", queryDto);
            return Lists.newArrayList();
        }
        // Counts are written only for a non-empty result, so an empty one leaves the PageDto as
        // the request sent it.
        pageDto.setCurPageCount(bindingResultDtoList.size());
        pageDto.setCount((int) bindingResultDtoList.getTotal());

        // The distinct non-null lead IDs on this page feed one batch lookup of each lead's newest
        // follow record.
        Set<Long> resultLeadIds = bindingResultDtoList.stream()
                .map(LeadsBindingInfo::getLeadsId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<Long, LeadsFollowRecord> latestFollowRecordMap = followService.queryLatestByLeadsIds(bizId, resultLeadIds);

        LinkedHashMap<Long, List<LeadsBindingInfo>> leadsBindingInfoMap = Maps.newLinkedHashMap();
        Set<Long> leadsIds = Sets.newHashSet();
        List<LeadsLib> leadsLibList = Lists.newArrayList();
        for (LeadsLibBindingDto leadsBindingInfo : bindingResultDtoList) {
            if (!leadsIds.contains(leadsBindingInfo.getLeadsId())) {
                leadsLibList.add(leadsBindingInfo.getLeadsLib());
                leadsIds.add(leadsBindingInfo.getLeadsId());
            }
            // 设置最新的跟进记录
            if (latestFollowRecordMap.containsKey(leadsBindingInfo.getLeadsId())) {
                // When a newest record exists, it overrides followTime and followContent and
                // supplies the latest follow time; leads with no record keep what the query
                // returned.
                LeadsFollowRecord latestRecord = latestFollowRecordMap.get(leadsBindingInfo.getLeadsId());
                leadsBindingInfo.setFollowTime(latestRecord.getCreateTime());
                leadsBindingInfo.setFollowContent(latestRecord.getFollowContent());
                // 最新的跟进时间
                leadsBindingInfo.setLatestFollowTime(latestRecord.getCreateTime());
            }

            List<LeadsBindingInfo> bindingInfoList = leadsBindingInfoMap
                    .getOrDefault(leadsBindingInfo.getLeadsId(), Lists.newArrayList());
            bindingInfoList.add(leadsBindingInfo);
            leadsBindingInfoMap.put(leadsBindingInfo.getLeadsId(), bindingInfoList);
        }

        // 若需要全选, 直接设置返回num即可
        if (NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())) {
            // As in list, select-all returns only the lead nums of the distinct leads on this
            // page.
            List<LeadsManageResp> resps = Lists.newArrayList();
            for (LeadsLib leadsLib : leadsLibList) {
                LeadsManageResp leadsManageResp = new LeadsManageResp();
                resps.add(leadsManageResp);
                leadsManageResp.setLeadsNum(leadsLib.getNum());
            }
            return resps;
        }

        return leadsOperateService
                .buildLeadsInfo(leadsLibList, bizId, leadsBindingInfoMap, Maps.newHashMap(), Maps.newHashMap(),
                        Maps.newHashMap(), Collections.emptyMap(), LeadsManageResp.class);
    }

    /**
     * Moves bindings to target users or departments within one transaction that rolls back on any
     * exception, checked ones included. With isSelectAll equal to 1, the explicit bindingIds are
     * replaced by the nums that the saved filters in selectParams match.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void transfer(Long bizId, LeadsTransferReq params) {
        log.info("transfer biz opp with params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        // Binding IDs are required even for select-all, which then overwrites them; at least one
        // user or department target is required.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(params.getBindingIds()), "商机绑定ID为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(params.getBindingUserIds())
                || CollectionUtils.isNotEmpty(params.getBindingDeptIds()), "转移目标ID为空");
        // Department mode applies whenever any department target is given, even if user targets
        // are present too.
        boolean bind2Dept = CollectionUtils.isNotEmpty(params.getBindingDeptIds());
        // 转换成bindingUserId
        List<UserSimpleInfo> userInfoList = userService.getUserInfoByNums(params.getBindingUserIds());
        // Both target kinds are resolved up front whichever mode is used; Collectors.toMap throws
        // IllegalStateException if two users share a num.
        Map<String, Long> nodeMap = nodeService.getIdByNums(bizId, params.getBindingDeptIds());
        Map<String, Long> userMap = userInfoList.stream()
                .collect(Collectors.toMap(UserSimpleInfo::getNum, UserSimpleInfo::getId));

        if (NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())) {
            // The source library decides how selectParams is read: department-library requests
            // parse as PublicLeadsQueryReq and yield DeptLib nums, while all others parse as
            // LeadsBindingQueryReq and yield binding nums.
            if (Objects.nonNull(params.getFromLeadsType())
                    && LeadsType.DEPT_LIB.getValue() == params.getFromLeadsType()) {
                PublicLeadsQueryReq publicLeadsQueryReq;
                try {
                    publicLeadsQueryReq =
                            JacksonUtil.str2Obj(params.getSelectParams(), PublicLeadsQueryReq.class);
                } catch (Exception ex) {
                    // A parse failure is logged and reported as a parameter error, so a malformed
                    // selectParams never reaches a transfer.
                    log.info("transfer,selectParams:{}解析成PublicLeadsQueryReq对象失败",
                            params.getSelectParams());
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR, "全选参数不合法");
                }
                Page<DeptLeadsDto> deptLeadsDtos = getDeptLeadsDto(publicLeadsQueryReq, bizId);
                // No matching record ends the transfer quietly, whereas unbind raises an error in
                // the same case.
                if (CollectionUtils.isEmpty(deptLeadsDtos)) {
                    log.info("根据条件publicLeadsQueryRe:{}未查询到记录", publicLeadsQueryReq);
                    return;
                }
                // DeptLib nums, not binding nums, become bindingIds here, and the
                // department-library branches below treat them that way.
                params.setBindingIds(deptLeadsDtos.stream()
                        .map(DeptLib::getNum).collect(Collectors.toList()));
            } else {
                LeadsBindingQueryReq leadsBindingQueryReq;
                try {
                    leadsBindingQueryReq =
                            JacksonUtil.str2Obj(params.getSelectParams(), LeadsBindingQueryReq.class);
                } catch (Exception ex) {
                    log.info("transfer,selectParams:{}解析成LeadsBindingQueryReq对象失败",
                            params.getSelectParams());
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR, "全选参数不合法");
                }
                Page<LeadsLibBindingDto> leadsLibBindingDtos = getLeadsBindingDto(leadsBindingQueryReq, bizId);
                if (leadsLibBindingDtos == null || CollectionUtils.isEmpty(leadsLibBindingDtos)) {
                    log.info("根据条件leadsBindingQueryReq:{}未查询到记录", leadsBindingQueryReq);
                    return;
                }
                // Binding nums from the member-library query replace the caller's list, limited to
                // one select-all page.
                params.setBindingIds(leadsLibBindingDtos.stream()
                        .map(LeadsBindingInfo::getNum).collect(Collectors.toList()));
            }
        }
        // The returned map has target IDs as keys and binding nums as values; each entry drives
        // one TransferService call below, all inside this transaction.
        AllocLeadsFactory factory = new AllocLeadsFactory(null, params);
        Map<Long, List<String>> leads2TargetIdMap = factory.executeStrategy(bind2Dept, userMap, nodeMap);
        log.info("transfer leads2TargetIdMap={}", leads2TargetIdMap);
        leads2TargetIdMap.forEach((toId, bindingIds) -> {
            if (bind2Dept) {
                if (params.getFromLeadsType() != null
                        && params.getFromLeadsType() == LeadsType.DEPT_LIB.getValue()) {
                    // Department-library source: the nums are looked up as DeptLib rows of this
                    // business, and finding none fails the precondition and rolls back any earlier
                    // entries.
                    QueryWrapper<DeptLib> query = new QueryWrapper<DeptLib>()
                            .eq("biz_id", bizId).in("num", bindingIds);
                    List<DeptLib> existDeptLib = deptLibMapper.selectList(query);
                    Preconditions.checkArgument(CollectionUtils.isNotEmpty(existDeptLib), "指定部门库客户不存在");
                    // Only the lead IDs go on, and the request marks the department library as the
                    // source.
                    List<Long> leadsIds = existDeptLib.stream().map(DeptLib::getLeadsId)
                            .collect(Collectors.toList());
                    BindingToDeptLibReqDto reqDto = BindingToDeptLibReqDto.builder()
                            .leadsIds(leadsIds)
                            .toDeptId(toId)
                            .fromLeadsType(LeadsType.DEPT_LIB.getValue())
                            .bizId(bizId)
                            .build();
                    transferService.bindToDeptLib(reqDto, LoginUtils.getCurrentUser());
                } else {
                    // 校验原商机 绑定人是否在当前用户的管辖范围内
                    List<LeadsBindingInfo> leadsBindingInfoList = checkBindingPermission(bindingIds, bizId);
                    // The rows returned by the permission check are handed over with the target
                    // department ID, so the binding lookup is not repeated.
                    transferService.bindToDeptLib(LoginUtils.getCurrentUser(), leadsBindingInfoList,
                            toId);
                }
            } else {
                // 释放到成员库
                if (params.getFromLeadsType() != null
                        && params.getFromLeadsType() == LeadsType.DEPT_LIB.getValue()) {
                    // 部门库 转移到 成员库
                    Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
                    // 绑定到成员库，需要用选择的业务线索当前的管辖节点
                    LoginUtils.getCurrentUser().setNodeIds(Lists.newArrayList(manageNodeIds));
                    // Department library to member: the request names the single target user,
                    // carries the requested leadsType and TRANSFER_BINDING, and follows the
                    // node-scope change on the current user.
                    DeptLibBindingReqDto reqDto = DeptLibBindingReqDto.builder()
                            .deptLibNumList(bindingIds)
                            .toLeadsType(params.getLeadsType())
                            .toBindingUserIdList(Lists.newArrayList(toId))
                            .operatorType(OperatorType.TRANSFER_BINDING)
                            .build();
                    transferService.deptLibBinding(reqDto, LoginUtils.getCurrentUser());
                } else {
                    // Member to member: binding nums move to the target user through
                    // TransferService.transfer with the requested leadsType.
                    TransferReqDto reqDto = TransferReqDto.builder()
                            .bindingInfoNumList(bindingIds)
                            .toBindingUserId(toId)
                            .operatorType(OperatorType.TRANSFER_BINDING)
                            .leadsType(params.getLeadsType()).build();
                    transferService.transfer(reqDto, LoginUtils.getCurrentUser());
                }
            }
        });
    }

    /**
     * 校验待操作的商机列表是否在当前用户的权限范围内
     *
     * @param bindingIds 商机绑定id列表
     * @param bizId 业务id
     * @return List<LeadsBindingInfo> 商机列表
     */
    private List<LeadsBindingInfo> checkBindingPermission(List<String> bindingIds, Long bizId) {
        // 校验原商机 绑定人是否在当前用户的管辖范围内
        List<LeadsBindingInfo> bindingInfoList = leadsBindingInfoMapper.selectList(
                new QueryWrapper<LeadsBindingInfo>()
                        .eq("biz_id", bizId).in("num", bindingIds));
        // Throws IllegalArgumentException when no binding of this business has any of the given
        // nums; nums that match nothing are otherwise ignored.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(bindingInfoList), "原绑定信息不存在");
        Set<Long> originBindingUserIds = bindingInfoList.stream()
                .map(LeadsBindingInfo::getBindingUserId).collect(Collectors.toSet());
        // Every distinct binder of the found rows must be a managed user: binders {4,5} against
        // managed {4,5,6} pass, while {4,7} fail.
        Preconditions.checkArgument(
                userRoleCommonService.getManageUserIds().containsAll(originBindingUserIds),
                "存在商机绑定人不属于操作人管辖范围");
        // The found rows are returned so the department transfer can reuse them.
        return bindingInfoList;
    }

    /**
     * Releases bindings to the public or department library after a permission check. The
     * select-all path then replaces the nums with those the saved filters match, which
     * getLeadsBindingDto already limits to managed users.
     */
    @Override
    public void unbind(Long bizId, LeadsTransferReq params) {
        log.info("unbind biz opp with params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(params.getBindingIds()), "商机绑定ID为空");
        // The check covers the caller's nums and runs before any select-all replacement.
        checkBindingPermission(params.getBindingIds(), bizId);

        Integer toLeadsType;
        // Null or 1 releases to the public library; any other value, such as 0, releases to the
        // department library.
        if (params.getReleaseToPublicLib() != null && params.getReleaseToPublicLib() != 1) {
            toLeadsType = LeadsType.DEPT_LIB.getValue();
        } else {
            toLeadsType = LeadsType.PUBLIC_LIB.getValue();
        }

        if (NumberUtils.INTEGER_ONE.equals(params.getIsSelectAll())) {
            LeadsBindingQueryReq queryReq;
            try {
                queryReq = JacksonUtil.str2Obj(params.getSelectParams(), LeadsBindingQueryReq.class);
            } catch (Exception ex) {
                log.warn("unbind selectParams:{}解析成LeadsBindingQueryReq对象失败",
                        params.getSelectParams());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "全选参数不合法");
            }
            Page<LeadsLibBindingDto> leadsLibBindingDtos = getLeadsBindingDto(queryReq, bizId);
            // Unlike transfer, an empty select-all match is an error here.
            if (CollectionUtils.isEmpty(leadsLibBindingDtos)) {
                log.info("根据queryReq:{}未查询到记录", queryReq);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到满足条件的客户");
            }
            params.setBindingIds(leadsLibBindingDtos.stream()
                    .map(LeadsBindingInfo::getNum).collect(Collectors.toList()));
        }
        UnbindingReqDto reqDto = new UnbindingReqDto(params.getBindingIds(), toLeadsType,
                OperatorType.UNBINDING);
        transferService.unbinding(reqDto, LoginUtils.getCurrentUser());
    }

    /**
     * Rebuilds the list query from saved select-all filters and fetches page one only, capped at
     * ConstantField.SELECT_ALL_PAGE_SIZE rows. Where list would return an empty result, this
     * throws BusinessException, so the caller's operation stops.
     */
    private Page<LeadsLibBindingDto> getLeadsBindingDto(LeadsBindingQueryReq params, Long bizId) {
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        if (StringUtils.isNotBlank(params.getDeptId())) {
            // 部门转为员工
            Set<Long> deptUserIds = scrmUserService.queryIdsByNodeIds(
                    Lists.newArrayList(nodeService.getIdByNum(bizId, params.getDeptId())));
            // Narrows the scope as list does, but an empty intersection is an error here.
            manageUserIds.retainAll(deptUserIds);
            if (CollectionUtils.isEmpty(manageUserIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无所选部门管辖权限");
            }
        }
        if (StringUtils.isNotBlank(params.getUserId())) {
            Long userId = scrmUserService.getIdByNum(params.getUserId());
            if (!manageUserIds.contains(userId)) {
                // Choosing a user outside the managed set is rejected rather than giving an empty
                // selection.
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无所选员工不在管辖权限下");
            }
            manageUserIds = Sets.newHashSet(userId);
        }
        String areaId = null;
        if (params.getAreaId() != null) {
            areaId = areaService.getPrefix(params.getAreaId());
        }
        LeadsBindingQueryDto queryDto = BeanUtil.convert(params, LeadsBindingQueryDto.class);
        queryDto.setBizId(bizId);
        queryDto.setAreaId(areaId);
        queryDto.setBindingUserIds(manageUserIds);
        queryDto.setIsAssociateWework(params.getIsAssociateWework());
        if (CollectionUtils.isNotEmpty(params.getChannelNums())) {
            queryDto.setChannelIds(channelService.getIdByNums(bizId, params.getChannelNums()).values());
        }
        if (StringUtils.isNotBlank(params.getProductLineNum())) {
            queryDto.setProductLineId(productLineService.getProductLineId(params.getProductLineNum()));
        }

        // 处理微信好友
        if (StringUtils.isNotBlank(params.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(params.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到满足条件的客户");
            }
            queryDto.setContactIds(contactIds);
        }
        // Business queries go into the SQL text as in list, not through lead-ID prefiltering as in
        // listFromEs.
        if (CollectionUtils.isNotEmpty(params.getBusinessQueries())) {
            StringBuilder builder = new StringBuilder();
            for (BusinessQuery query : params.getBusinessQueries()) {
                String line = businessQueryService.buildBusinessQuery(bizId, query, "ll", 2);
                builder.append(line);
                builder.append("\n");
            }
            queryDto.setBusinessQuery(builder.toString());
        }

        if (CollectionUtils.isNotEmpty(params.getOrderUserIds())
                || StringUtils.isNotBlank(params.getOrderNo())
                || StringUtils.isNotBlank(params.getProductId())
                || StringUtils.isNotBlank(params.getOutProductId())) {
            List<String> ccCustomerNums = null;
            // Order lookup errors are swallowed as in list, and then surface as the generic
            // not-found error below.
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, params.getOrderUserIds(),
                        params.getOrderNo(), params.getProductId(), params.getOutProductId());
            } catch (Exception e) {
                log.error("getLeadsBindingDto: 获取客户Id异常", e);
            }
            log.info("getLeadsBindingDto: bizId:{}, orderUserIds:{}, orderNo:{}, "
                    + "productId:{}, outProductId:{},ccCustomerNums: {}", bizId, params.getOrderUserIds(),
                    params.getOrderNo(), params.getProductId(), params.getOutProductId(), ccCustomerNums);
            if (CollectionUtils.isEmpty(ccCustomerNums)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "根据条件未查询到记录");
            }
            queryDto.setCustomerNums(ccCustomerNums);
        }
        // PageHelper binds page one with the select-all size to the queryList call that follows,
        // so select-all never covers more rows than that size.
        PageHelper.startPage(NumberUtils.INTEGER_ONE, ConstantField.SELECT_ALL_PAGE_SIZE);
        return leadsBindingInfoMapper.queryList(queryDto);
    }

    /**
     * Builds the department-library query for select-all transfers, scoped to the department nodes
     * the operator manages.
     */
    private Page<DeptLeadsDto> getDeptLeadsDto(PublicLeadsQueryReq params, Long bizId) {
        // Fails early when the business has not enabled the department library.
        if (!leadsOperateService.isDeptLibEnabled(bizId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "部门库没有启用");
        }
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();

        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // 只搜索自己部门数据
        if (manageNodeIds.contains(0L) || CollectionUtils.isEmpty(manageNodeIds)
                || (manageNodeIds.size() == 1 && manageNodeIds.contains(null))) {
            // Falls back to the operator's own node when the managed set contains 0, is empty, or
            // is exactly {null}; an operator with no node of their own is rejected.
            if (currentUser.getUserNodeId() == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无部门管辖权限");
            }
            manageNodeIds = Collections.singleton(currentUser.getUserNodeId());
        }
        if (StringUtils.isNotBlank(params.getDeptId())) {
            // A department filter must lie inside the scope and then becomes the only node: scope
            // {5,8} with the department resolving to 8 gives {8}, while one resolving to 3 throws.
            Long deptId = nodeService.getIdByNum(bizId, params.getDeptId());
            if (!manageNodeIds.contains(deptId)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无所选部门管辖权限");
            }
            manageNodeIds = Collections.singleton(deptId);
        }
        String areaId = null;
        if (params.getAreaId() != null) {
            areaId = areaService.getPrefix(params.getAreaId());
        }
        LeadsDeptQueryDto queryDto = BeanUtil.convert(params, LeadsDeptQueryDto.class);
        queryDto.setBizId(bizId);
        // The resulting node set is the department scope that the mapper query receives.
        queryDto.setDeptIds(manageNodeIds);
        queryDto.setAreaId(areaId);
        queryDto.setIsAssociateWework(params.getIsAssociateWework());
        if (StringUtils.isNotBlank(params.getProductLineNum())) {
            queryDto.setProductLineId(productLineService.getProductLineId(params.getProductLineNum()));
        }
        if (CollectionUtils.isNotEmpty(params.getChannelNums())) {
            queryDto.setChannelIds(channelService.getIdByNums(bizId, params.getChannelNums()).values());
        }
        // 处理微信好友
        if (StringUtils.isNotBlank(params.getBelongsUserId())) {
            List<String> contactIds = leadsCommonService.getContactUserId(params.getBelongsUserId(), bizId);
            if (CollectionUtils.isEmpty(contactIds)) {
                // A belonging user with no contacts is reported as a parameter error here, while
                // getLeadsBindingDto reports it as a business error.
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "根据条件未查询到客户");
            }
            queryDto.setContactIds(contactIds);
        }
        if (CollectionUtils.isNotEmpty(params.getBusinessQueries())) {
            StringBuilder builder = new StringBuilder();
            for (BusinessQuery query : params.getBusinessQueries()) {
                String line = businessQueryService.buildBusinessQuery(bizId, query, "ll", 2);
                builder.append(line);
                builder.append("\n");
            }
            queryDto.setBusinessQuery(builder.toString());
        }
        if (CollectionUtils.isNotEmpty(params.getOrderUserIds())
                || StringUtils.isNotBlank(params.getOrderNo())
                || StringUtils.isNotBlank(params.getProductId())
                || StringUtils.isNotBlank(params.getOutProductId())) {
            List<String> ccCustomerNums = null;
            try {
                ccCustomerNums = leadsCommonService.getCustomerNumByOrder(bizId, params.getOrderUserIds(),
                        params.getOrderNo(), params.getProductId(), params.getOutProductId());
            } catch (Exception e) {
                log.error("getDeptLeadsDto: leadsManagerService, 获取客户Id异常", e);
            }
            log.info("getDeptLeadsDto: leadsManagerService, bizId:{}, orderUserIds:{}, orderNo:{}, "
                            + "productId:{}, outProductId:{},ccCustomerNums: {}", bizId, params.getOrderUserIds(),
                    params.getOrderNo(), params.getProductId(), params.getOutProductId(), ccCustomerNums);
            if (CollectionUtils.isEmpty(ccCustomerNums)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "根据条件未查询到记录");
            }
            queryDto.setCustomerNums(ccCustomerNums);
        }
        log.info("getDeptLib queryDto={}", queryDto);
        // The same single-page select-all cap as getLeadsBindingDto, applied to the
        // department-library query.
        PageHelper.startPage(NumberUtils.INTEGER_ONE, ConstantField.SELECT_ALL_PAGE_SIZE);
        return deptLibMapper.queryList(queryDto);
    }

}
