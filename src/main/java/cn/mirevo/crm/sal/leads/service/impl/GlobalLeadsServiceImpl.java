/*
 * Serves paged lead lists for four screens (the public library, a cross-library global search, a
 * binding list and a department pool) from one Elasticsearch index per business. Each public
 * method writes the tb_name values it may match onto the caller's request, makes sure paging
 * exists, and copies the request into a shared GlobalLeadsEsQueryDto. It then hands that query to
 * queryPublicByCondition, which builds one bool query (with buildRangeQuery for ranges) and runs
 * it through queryBySearchBuilder. Hits come back as GlobalLeadsEsResp rows parsed from each
 * document's source, and a per-screen converter maps them to the caller's DTOs while keeping page
 * number, size and total. Only the global search collapses hits by leads_id and takes its total
 * from a cardinality count; the others count every matching document.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.enums.AllocType;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.dal.dto.DeptLeadsDto;
import cn.mirevo.crm.dal.dto.GlobalSearchWildResultDto;
import cn.mirevo.crm.dal.dto.LeadsBindingQueryDto;
import cn.mirevo.crm.dal.dto.LeadsDeptQueryDto;
import cn.mirevo.crm.dal.dto.LeadsLibBindingDto;
import cn.mirevo.crm.dal.dto.LeadsPublicQueryDto;
import cn.mirevo.crm.dal.dto.PublicLeadsDto;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.sal.leads.dto.req.GlobalLeadsEsQueryDto;
import cn.mirevo.crm.sal.leads.dto.req.GlobalSearchEsDto;
import cn.mirevo.crm.sal.leads.dto.resp.GlobalLeadsEsResp;
import cn.mirevo.crm.sal.leads.service.GlobalLeadsService;

import com.alibaba.fastjson.JSON;
import com.github.pagehelper.Page;
import com.google.common.collect.Lists;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.Header;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.collapse.CollapseBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service that holds only the injected client and configuration values; each request builds
 * its own query, request and page objects.
 */
@Service
public class GlobalLeadsServiceImpl implements GlobalLeadsService {

    private static final Logger log = LoggerFactory.getLogger(GlobalLeadsServiceImpl.class);

    /**
     * Client used for every search, called through the overload that takes an empty Header array.
     */
    @Autowired
    private RestHighLevelClient restHighLevelClient;

    /**
     * First segment of the index name; queryBySearchBuilder joins prefix, bizId and indexPost with
     * underscores, so prefix crm, bizId 42 and the default suffix give crm_42_global_leads.
     */
    @Value("${wtb.globalLeads.index.prefix:}")
    private String indexPrefix;

    /**
     * Last segment of the index name, global_leads unless configured otherwise.
     */
    @Value("${wtb.globalLeads.index.post:global_leads}")
    private String indexPost;

    /**
     * Passed to the leads_id cardinality aggregation in distinct searches; a larger value trades
     * memory for a closer count of distinct leads.
     */
    @Value("${precisionThreshold:500000}")
    private Long precisionThreshold;


    /**
     * Lists documents whose tb_name is public_lib, one row per document, since isDistinct is
     * false. The result is null only when bizId is null, and the caller then gets an empty page
     * with the requested page number and size. An empty but non-null result still goes through
     * convertToPublicDto, which keeps the total reported by the search.
     */
    @Override
    public Page<PublicLeadsDto> queryPublicLib(Long bizId, LeadsPublicQueryDto queryDto) {
        queryDto.setTbName(Lists.newArrayList("public_lib"));
        // The PageDto must exist before conversion because convertPublicLib copies its reference
        // and the null branch below reads its page number and size.
        if (Objects.isNull(queryDto.getPageDto())) {
            queryDto.setPageDto(new PageDto());
        }
        Page<GlobalLeadsEsResp> globalLeadsEsResps = queryPublicByCondition(bizId,
            convertPublicLib(queryDto), false);
        if (Objects.isNull(globalLeadsEsResps)) {
            return new Page<PublicLeadsDto>(queryDto.getPageDto().getPageNum(),
                queryDto.getPageDto().getPageSize());
        }
        return convertToPublicDto(globalLeadsEsResps);
    }

    /**
     * Maps leadType to the tb_name values to search, may set allocType or customerType on the
     * request, and runs a distinct search. For example, DEPT_LIB searches only dept_lib; a value
     * at or above TEMP_LIB searches leads_binding_info and filters customer_type by that same
     * number; no leadType searches four libraries, and queryPublicByCondition also admits
     * raw_leads_lib documents whose alloc_type is the customer-service value.
     */
    @Override
    public Page<GlobalSearchWildResultDto> queryGlobalSearch(Long bizId, GlobalSearchEsDto queryDto) {
        List<String> tbNames = Lists.newArrayList();
        // A leadType that matches none of the branches below leaves tbNames empty, so no tb_name
        // terms clause is built from it.
        if (queryDto.getLeadType() != null) {
            // Raw leads are limited to those allocated to customer service by writing allocType,
            // which queryPublicByCondition turns into an alloc_type term.
            if (queryDto.getLeadType() == LeadsType.UN_ALLOC_CUSTOMER.getValue()) {
                tbNames.add("raw_leads_lib");
                queryDto.setAllocType(AllocType.CUSTOMER_SERVICE.getValue());
            } else if (queryDto.getLeadType() == LeadsType.PUBLIC_LIB.getValue()) {
                tbNames.add("public_lib");
            } else if (queryDto.getLeadType() == LeadsType.ABANDON_LIB.getValue()) {
                tbNames.add("abandon_lib");
            } else if (queryDto.getLeadType() == LeadsType.DEPT_LIB.getValue()) {
                tbNames.add("dept_lib");
            } else if (queryDto.getLeadType() >= LeadsType.TEMP_LIB.getValue()) {
                tbNames.add("leads_binding_info");
                queryDto.setCustomerType(queryDto.getLeadType());
            }
        } else {
            //未指定库类型时查询以下各库
            tbNames.add("public_lib");
            tbNames.add("dept_lib");
            tbNames.add("abandon_lib");
            tbNames.add("leads_binding_info");
        }
        //未指定库类型但指定了绑定用户时，需查询绑定信息表
        if (queryDto.getLeadType() == null && CollectionUtils.isNotEmpty(queryDto.getBindingUserIds())) {
            tbNames.add("leads_binding_info");
        }

        if (Objects.isNull(queryDto.getPageDto())) {
            queryDto.setPageDto(new PageDto());
        }
        queryDto.setTbName(tbNames);
        Page<GlobalLeadsEsResp> globalLeadsEsResps = queryPublicByCondition(bizId,
            convertGlobalSearch(queryDto), true);
        // isEmpty covers both a null page and a page with no hits. When the requested page lies
        // past the last hit, for example page 10 when there are three pages, the caller gets a
        // fresh page built from the requested paging, and the search total is not copied onto it.
        if (CollectionUtils.isEmpty(globalLeadsEsResps)) {
            return new Page<GlobalSearchWildResultDto>(queryDto.getPageDto().getPageNum(), queryDto.getPageDto().getPageSize());
        }
        return convertToGlobalDto(globalLeadsEsResps);
    }

    /**
     * Lists documents whose tb_name is leads_binding_info without collapsing, so each matching
     * document is one row; empty results follow the same rule as the global search.
     */
    @Override
    public Page<LeadsLibBindingDto> queryLeadsBindingInfoList(Long bizId, LeadsBindingQueryDto queryDto) {
        List<String> tbNames = Lists.newArrayList();
        tbNames.add("leads_binding_info");

        if (Objects.isNull(queryDto.getPageDto())) {
            queryDto.setPageDto(new PageDto());
        }
        queryDto.setTbName(tbNames);
        Page<GlobalLeadsEsResp> globalLeadsEsResps =
            queryPublicByCondition(bizId, convertToLeadsBindingInfoQuery(queryDto), false);
        if (CollectionUtils.isEmpty(globalLeadsEsResps)) {
            return new Page<LeadsLibBindingDto>(queryDto.getPageDto().getPageNum(), queryDto.getPageDto().getPageSize());
        }
        return convertToLeadsBindingResult(globalLeadsEsResps);
    }

    /**
     * Same flow restricted to dept_lib documents; the request's import-time bounds are applied to
     * dept_lib_create_time (see convertToDeptPublicQuery), not to customer_lib_create_time.
     */
    @Override
    public Page<DeptLeadsDto> queryDeptPublicList(Long bizId, LeadsDeptQueryDto queryDto) {
        List<String> tbNames = Lists.newArrayList();
        tbNames.add("dept_lib");

        if (Objects.isNull(queryDto.getPageDto())) {
            queryDto.setPageDto(new PageDto());
        }
        queryDto.setTbName(tbNames);
        Page<GlobalLeadsEsResp> globalLeadsEsResps =
            queryPublicByCondition(bizId, convertToDeptPublicQuery(queryDto), false);
        if (CollectionUtils.isEmpty(globalLeadsEsResps)) {
            return new Page<DeptLeadsDto>(queryDto.getPageDto().getPageNum(), queryDto.getPageDto().getPageSize());
        }
        return convertDeptPublicResult(globalLeadsEsResps);
    }

    /**
     * Copies public-library filters onto the shared query. The follow-count bounds are renamed
     * from From/To to Start/End. No mobiles, binding users, customer type or alloc type are set,
     * so those filters stay off. The bizId copied here does not scope the search, because
     * queryPublicByCondition filters on its own bizId argument.
     */
    private GlobalLeadsEsQueryDto convertPublicLib(LeadsPublicQueryDto pDto) {
        GlobalLeadsEsQueryDto esQueryDto = new GlobalLeadsEsQueryDto();
        esQueryDto.setQuery(pDto.getQuery());
        esQueryDto.setAreaId(pDto.getAreaId());
        esQueryDto.setStageId(pDto.getStageId());
        esQueryDto.setChannelIds(pDto.getChannelIds());
        esQueryDto.setSourceType(pDto.getSourceType());
        esQueryDto.setProductLineId(pDto.getProductLineId());
        esQueryDto.setLatestFollowTimeBegin(pDto.getLatestFollowTimeBegin());
        esQueryDto.setLatestFollowTimeEnd(pDto.getLatestFollowTimeEnd());
        esQueryDto.setImportTimeBegin(pDto.getImportTimeBegin());
        esQueryDto.setImportTimeEnd(pDto.getImportTimeEnd());
        esQueryDto.setFlushTimeBegin(pDto.getFlushTimeBegin());
        esQueryDto.setFlushTimeEnd(pDto.getFlushTimeEnd());
        esQueryDto.setSalesAreaPairs(pDto.getSalesAreaPairs());
        esQueryDto.setContactIds(pDto.getContactIds());
        esQueryDto.setCustomerNums(pDto.getCustomerNums());
        esQueryDto.setTbName(pDto.getTbName());
        esQueryDto.setBizId(pDto.getBizId());
        esQueryDto.setIsAssociateWework(pDto.getIsAssociateWework());
        esQueryDto.setIsAssociateOfficial(pDto.getIsAssociateOfficial());
        esQueryDto.setIsAssociateMini(pDto.getIsAssociateMini());
        esQueryDto.setLeadsIds(pDto.getLeadsIds());
        esQueryDto.setOrderStartCount(pDto.getOrderStartCount());
        esQueryDto.setOrderEndCount(pDto.getOrderEndCount());
        esQueryDto.setPaidAmountStart(pDto.getPaidAmountStart());
        esQueryDto.setPaidAmountEnd(pDto.getPaidAmountEnd());
        esQueryDto.setFollowCountStart(pDto.getFollowCountFrom());
        esQueryDto.setFollowCountEnd(pDto.getFollowCountTo());
        esQueryDto.setPageDto(pDto.getPageDto());
        esQueryDto.setImportByIds(pDto.getImportByIds());
        esQueryDto.setTagCondition(pDto.getTagCondition());
        esQueryDto.setExcludeFilterType(pDto.getExcludeFilterType());
        esQueryDto.setExcludeLeadsIds(pDto.getExcludeLeadsIds());
        return esQueryDto;
    }

    /**
     * Builds the global-search query. It is the only converter that sets mobiles, order source and
     * time, customerType and allocType, and it leaves bizId unset, because the search is scoped by
     * the method argument.
     */
    private GlobalLeadsEsQueryDto convertGlobalSearch(GlobalSearchEsDto pDto) {
        GlobalLeadsEsQueryDto esQueryDto = new GlobalLeadsEsQueryDto();
        esQueryDto.setChannelIds(pDto.getChannelIds());
        esQueryDto.setSalesAreaPairs(pDto.getSalesAreaPairs());
        esQueryDto.setQuery(pDto.getQuery());
        esQueryDto.setMobiles(pDto.getMobiles());
        esQueryDto.setAreaId(pDto.getAreaId());
        esQueryDto.setProductLineId(pDto.getProductLineId());
        esQueryDto.setStageId(pDto.getStageId());
        esQueryDto.setImportTimeBegin(pDto.getImportTimeBegin());
        esQueryDto.setImportTimeEnd(pDto.getImportTimeEnd());
        esQueryDto.setIsAssociateWework(pDto.getIsAssociateWework());
        esQueryDto.setIsAssociateOfficial(pDto.getIsAssociateOfficial());
        esQueryDto.setIsAssociateMini(pDto.getIsAssociateMini());
        esQueryDto.setBindingUserIds(pDto.getBindingUserIds());
        esQueryDto.setContactIds(pDto.getContactIds());
        esQueryDto.setCustomerNums(pDto.getCustomerNums());
        // Lead ids are copied into a new List<Long> only when present, so an empty collection
        // leaves leadsIds unset and no leads_id filter is built.
        if (CollectionUtils.isNotEmpty(pDto.getLeadIds())) {
            List<Long> leadIds = Lists.newArrayList();
            leadIds.addAll(pDto.getLeadIds());
            esQueryDto.setLeadsIds(leadIds);
        }
        esQueryDto.setTbName(pDto.getTbName());
        esQueryDto.setPageDto(pDto.getPageDto());
        esQueryDto.setCustomerType(pDto.getCustomerType());
        esQueryDto.setAllocType(pDto.getAllocType());
        esQueryDto.setOrderStartCount(pDto.getOrderStartCount());
        esQueryDto.setOrderEndCount(pDto.getOrderEndCount());
        esQueryDto.setPaidAmountStart(pDto.getPaidAmountStart());
        esQueryDto.setPaidAmountEnd(pDto.getPaidAmountEnd());
        esQueryDto.setFollowCountStart(pDto.getFollowCountFrom());
        esQueryDto.setFollowCountEnd(pDto.getFollowCountTo());
        esQueryDto.setOrderSource(pDto.getOrderSource());
        esQueryDto.setOrderTimeEnd(pDto.getOrderTimeEnd());
        esQueryDto.setOrderTimeStart(pDto.getOrderTimeStart());
        esQueryDto.setImportByIds(pDto.getImportByIds());
        // leadsType drives two branches in queryPublicByCondition. When it is null, the distinct
        // search also admits customer-service raw leads. When it is at or above TEMP_LIB, a
        // customer_type term is added.
        esQueryDto.setLeadsType(pDto.getLeadType());
        esQueryDto.setTagCondition(pDto.getTagCondition());
        esQueryDto.setExcludeFilterType(pDto.getExcludeFilterType());
        esQueryDto.setExcludeLeadsIds(pDto.getExcludeLeadsIds());
        return esQueryDto;
    }

    /**
     * Builds the binding-list query. libType becomes leadsType, so libType values at or above
     * TEMP_LIB filter customer_type. Two pairs of request fields feed the same range on
     * leads_binding_info_remain_binding_days.
     */
    private GlobalLeadsEsQueryDto convertToLeadsBindingInfoQuery(LeadsBindingQueryDto pDto) {
        GlobalLeadsEsQueryDto esQueryDto = new GlobalLeadsEsQueryDto();
        esQueryDto.setTbName(pDto.getTbName());
        esQueryDto.setBizId(pDto.getBizId());
        esQueryDto.setBindingUserIds(pDto.getBindingUserIds());
        esQueryDto.setAreaId(pDto.getAreaId());
        if (pDto.getLibType() != null) {
            esQueryDto.setLeadsType(pDto.getLibType());
        }
        esQueryDto.setStageId(pDto.getStageId());
        esQueryDto.setChannelIds(pDto.getChannelIds());
        esQueryDto.setSourceType(pDto.getSourceType());
        esQueryDto.setQuery(pDto.getQuery());
        esQueryDto.setProductLineId(pDto.getProductLineId());
        esQueryDto.setLeadsIds(pDto.getLeadsIds());
        esQueryDto.setContactIds(pDto.getContactIds());
        esQueryDto.setCustomerNums(pDto.getCustomerNums());
        esQueryDto.setLatestFollowTimeBegin(pDto.getLatestFollowTimeBegin());
        esQueryDto.setLatestFollowTimeEnd(pDto.getLatestFollowTimeEnd());
        esQueryDto.setBindingTimeBegin(pDto.getBindingTimeBegin());
        esQueryDto.setBindingTimeEnd(pDto.getBindingTimeEnd());
        // Order matters: the remainReleaseDays bounds are written first and the remainDays bounds
        // after, so when both are given the later ones win. For example, remainReleaseDaysBegin 2
        // and remainDaysFrom 5 leave a lower bound of 5.
        if (pDto.getRemainReleaseDaysBegin() != null) {
            esQueryDto.setRemainDaysFrom(pDto.getRemainReleaseDaysBegin());
        }
        if (pDto.getRemainReleaseDaysEnd() != null) {
            esQueryDto.setRemainDaysTo(pDto.getRemainReleaseDaysEnd());
        }
        if (pDto.getRemainDaysFrom() != null) {
            esQueryDto.setRemainDaysFrom(pDto.getRemainDaysFrom());
        }
        if (pDto.getRemainDaysTo() != null) {
            esQueryDto.setRemainDaysTo(pDto.getRemainDaysTo());
        }
        // This single value is a separate filter: buildRangeQuery keeps documents whose
        // remain_binding_days lies between 0 and this value, both ends included.
        esQueryDto.setRemainReleaseDays(pDto.getRemainReleaseDays());
        if (pDto.getLibType() != null) {
            esQueryDto.setLeadsType(pDto.getLibType());
        }
        esQueryDto.setIsAssociateWework(pDto.getIsAssociateWework());
        esQueryDto.setIsAssociateOfficial(pDto.getIsAssociateOfficial());
        esQueryDto.setIsAssociateMini(pDto.getIsAssociateMini());
        esQueryDto.setOrderStartCount(pDto.getOrderStartCount());
        esQueryDto.setOrderEndCount(pDto.getOrderEndCount());
        esQueryDto.setPaidAmountStart(pDto.getPaidAmountStart());
        esQueryDto.setPaidAmountEnd(pDto.getPaidAmountEnd());
        esQueryDto.setFollowCountStart(pDto.getFollowCountFrom());
        esQueryDto.setFollowCountEnd(pDto.getFollowCountTo());
        esQueryDto.setImportByIds(pDto.getImportByIds());
        esQueryDto.setPageDto(pDto.getPageDto());
        esQueryDto.setTagCondition(pDto.getTagCondition());
        esQueryDto.setExcludeFilterType(pDto.getExcludeFilterType());
        esQueryDto.setExcludeLeadsIds(pDto.getExcludeLeadsIds());
        return esQueryDto;
    }

    /**
     * Builds the department-pool query. The request's import-time bounds go to the deptLib import
     * fields, which buildRangeQuery applies to dept_lib_create_time. Dept ids are copied into a
     * new list only when present, so an empty set adds no dept_id filter.
     */
    private GlobalLeadsEsQueryDto convertToDeptPublicQuery(LeadsDeptQueryDto pDto) {
        GlobalLeadsEsQueryDto esQueryDto = new GlobalLeadsEsQueryDto();
        esQueryDto.setTbName(pDto.getTbName());
        esQueryDto.setBizId(pDto.getBizId());
        esQueryDto.setAreaId(pDto.getAreaId());
        esQueryDto.setStageId(pDto.getStageId());
        esQueryDto.setChannelIds(pDto.getChannelIds());
        esQueryDto.setSourceType(pDto.getSourceType());
        esQueryDto.setProductLineId(pDto.getProductLineId());
        esQueryDto.setQuery(pDto.getQuery());
        esQueryDto.setDeptLibImportTimeBegin(pDto.getImportTimeBegin());
        esQueryDto.setDeptLibImportTimeEnd(pDto.getImportTimeEnd());
        esQueryDto.setFlushTimeBegin(pDto.getFlushTimeBegin());
        esQueryDto.setFlushTimeEnd(pDto.getFlushTimeEnd());
        if (CollectionUtils.isNotEmpty(pDto.getDeptIds())) {
            esQueryDto.setDeptIds(Lists.newArrayList(pDto.getDeptIds()));
        }
        esQueryDto.setLeadsIds(pDto.getLeadsIds());
        esQueryDto.setLatestFollowTimeBegin(pDto.getLatestFollowTimeBegin());
        esQueryDto.setLatestFollowTimeEnd(pDto.getLatestFollowTimeEnd());
        esQueryDto.setIsAssociateWework(pDto.getIsAssociateWework());
        esQueryDto.setIsAssociateOfficial(pDto.getIsAssociateOfficial());
        esQueryDto.setIsAssociateMini(pDto.getIsAssociateMini());
        esQueryDto.setContactIds(pDto.getContactIds());
        esQueryDto.setCustomerNums(pDto.getCustomerNums());
        esQueryDto.setFollowCountStart(pDto.getFollowCountFrom());
        esQueryDto.setFollowCountEnd(pDto.getFollowCountTo());
        esQueryDto.setOrderStartCount(pDto.getOrderStartCount());
        esQueryDto.setOrderEndCount(pDto.getOrderEndCount());
        esQueryDto.setPaidAmountStart(pDto.getPaidAmountStart());
        esQueryDto.setPaidAmountEnd(pDto.getPaidAmountEnd());
        esQueryDto.setImportByIds(pDto.getImportByIds());
        esQueryDto.setPageDto(pDto.getPageDto());
        esQueryDto.setTagCondition(pDto.getTagCondition());
        esQueryDto.setExcludeFilterType(pDto.getExcludeFilterType());
        esQueryDto.setExcludeLeadsIds(pDto.getExcludeLeadsIds());
        return esQueryDto;
    }

    /**
     * Keeps the search's page number, size and total, then maps each hit to a PublicLeadsDto with
     * a LeadsLib built from the same hit attached, so both objects describe one document.
     */
    private Page<PublicLeadsDto> convertToPublicDto(Page<GlobalLeadsEsResp> globalLeadsEsResps) {
        Page<PublicLeadsDto> pageResult = new Page<>(globalLeadsEsResps.getPageNum(), globalLeadsEsResps.getPageSize());
        pageResult.setTotal(globalLeadsEsResps.getTotal());

        if (CollectionUtils.isEmpty(globalLeadsEsResps)) {
            //查询结果为空 直接返回
            return pageResult;
        }

        List<PublicLeadsDto> publicLibResult = globalLeadsEsResps.stream().map(item -> {
            PublicLeadsDto publicLeadsDto = convertToPublicLeadsResp(item);
            LeadsLib leadsLib = convertToLeadsLib(item);
            publicLeadsDto.setLeadsLib(leadsLib);
            return publicLeadsDto;
        }).collect(Collectors.toList());

        pageResult.addAll(publicLibResult);
        return pageResult;
    }

    /**
     * Same page-copy pattern as convertToPublicDto, but each hit becomes one flat
     * GlobalSearchWildResultDto with no nested LeadsLib.
     */
    private Page<GlobalSearchWildResultDto> convertToGlobalDto(Page<GlobalLeadsEsResp> globalLeadsEsResps) {
        Page<GlobalSearchWildResultDto> pageResult = new Page<>(globalLeadsEsResps.getPageNum(), globalLeadsEsResps.getPageSize());
        pageResult.setTotal(globalLeadsEsResps.getTotal());
        if (CollectionUtils.isEmpty(globalLeadsEsResps)) {
            return pageResult;
        }
        List<GlobalSearchWildResultDto> globalSearchResult =
            globalLeadsEsResps.stream().map(this::convertWildResultResp).collect(Collectors.toList());
        pageResult.addAll(globalSearchResult);
        return pageResult;
    }

    /**
     * Several targets read differently named source fields: leadsNum from leadsLibNum,
     * orderCollectAmount from orderPaidAmount, importTime from customerLibCreateTime, importUserId
     * from leadsLibCreateBy, and isAssociateApplet from isAssociateMini. The import time and
     * importer therefore match the fields that the importTime and importByIds filters test.
     */
    private GlobalSearchWildResultDto convertWildResultResp(GlobalLeadsEsResp resp) {
        GlobalSearchWildResultDto resultDto = new GlobalSearchWildResultDto();
        //线索信息
        resultDto.setLeadsId(resp.getLeadsId());
        resultDto.setLeadsNum(resp.getLeadsLibNum());
        resultDto.setChannelId(resp.getChannelId());
        resultDto.setSourceType(resp.getSourceType());
        resultDto.setAreaId(resp.getAreaId());
        resultDto.setName(resp.getName());
        resultDto.setMobile(resp.getMobile());
        resultDto.setMobile1(resp.getMobile1());
        resultDto.setMobile2(resp.getMobile2());
        resultDto.setMobile3(resp.getMobile3());
        resultDto.setMobile4(resp.getMobile4());
        resultDto.setCustomerId(resp.getCustomerId());
        resultDto.setProductLineId(resp.getProductLineId());
        resultDto.setStageId(resp.getStageId());
        resultDto.setFollowCount(resp.getFollowCount());
        resultDto.setLatestRefreshTime(resp.getLatestRefreshTime());
        resultDto.setLatestReleaseReason(resp.getLatestReleaseReason());
        resultDto.setMarketUserId(resp.getMarketUserId());
        resultDto.setBindUserId(resp.getBindingUserId());
        resultDto.setOrderCount(resp.getOrderCount());
        resultDto.setOrderCollectAmount(resp.getOrderPaidAmount());
        resultDto.setOrderRefundAmount(resp.getOrderRefundAmount());
        //操作信息
        resultDto.setImportTime(resp.getCustomerLibCreateTime());
        resultDto.setImportUserId(resp.getLeadsLibCreateBy());
        resultDto.setRefreshCount(resp.getRefreshCount());
        //自定义字段
        resultDto.setP1(resp.getP1());
        resultDto.setP2(resp.getP2());
        resultDto.setP3(resp.getP3());
        resultDto.setP4(resp.getP4());
        resultDto.setP5(resp.getP5());
        resultDto.setP6(resp.getP6());
        resultDto.setP7(resp.getP7());
        resultDto.setP8(resp.getP8());
        resultDto.setP9(resp.getP9());
        resultDto.setP10(resp.getP10());
        resultDto.setP11(resp.getP11());
        resultDto.setP12(resp.getP12());
        resultDto.setP13(resp.getP13());
        resultDto.setP14(resp.getP14());
        resultDto.setP15(resp.getP15());
        resultDto.setP16(resp.getP16());
        resultDto.setP17(resp.getP17());
        resultDto.setP18(resp.getP18());
        resultDto.setP19(resp.getP19());
        resultDto.setP20(resp.getP20());
        resultDto.setIsAssociateApplet(resp.getIsAssociateMini());
        resultDto.setIsAssociateOfficial(resp.getIsAssociateOfficial());
        resultDto.setIsAssociateWework(resp.getIsAssociateWework());
        resultDto.setCallCount(resp.getCallCount());
        resultDto.setCallSuccessCount(resp.getCallSuccessCount());
        resultDto.setTagCount(resp.getTagCount());
        resultDto.setFollowCount(resp.getFollowCount());
        resultDto.setLeadsBindingCount(resp.getLeadsBindingCount());
        resultDto.setCustomerNum(resp.getCustomerNum());
        resultDto.setContactId(resp.getContactId());
        resultDto.setCallCount(resp.getCallCount());
        resultDto.setCallSuccessCount(resp.getCallSuccessCount());
        resultDto.setTagCount(resp.getTagCount());
        resultDto.setLeadsBindingCount(resp.getLeadsBindingCount());
        resultDto.setLastFollowTime(resp.getLastFollowTime());
        return resultDto;
    }

    /**
     * Sets only list-level fields; the lead's own details travel in the LeadsLib that
     * convertToPublicDto attaches. num here comes from num, while LeadsLib.num comes from
     * leadsLibNum.
     */
    private PublicLeadsDto convertToPublicLeadsResp(GlobalLeadsEsResp resp) {
        PublicLeadsDto pubDto = new PublicLeadsDto();
        pubDto.setNum(resp.getNum());
        pubDto.setLeadsId(resp.getLeadsId());
        pubDto.setFromLibType(resp.getFromLibType());
        pubDto.setLastBindingUserId(resp.getLastBindingUserId());
        pubDto.setLastReleaseTime(resp.getLastReleaseTime());
        return pubDto;
    }

    /**
     * Rebuilds a LeadsLib from the flat hit. The id is leadsId, and num, createBy, updateBy and
     * the create and update times come from the leadsLib-prefixed fields, not the library-specific
     * ones. The public, binding and department converters all use it.
     */
    private LeadsLib convertToLeadsLib(GlobalLeadsEsResp resp) {
        LeadsLib leadsLib = new LeadsLib();
        leadsLib.setId(resp.getLeadsId());
        leadsLib.setNum(resp.getLeadsLibNum());
        leadsLib.setCreateBy(resp.getLeadsLibCreateBy());
        leadsLib.setUpdateBy(resp.getLeadsLibUpdateBy());
        leadsLib.setCreateTime(resp.getLeadsLibCreateTime());
        leadsLib.setUpdateTime(resp.getLeadsLibUpdateTime());
        leadsLib.setMarketUserId(resp.getMarketUserId());
        leadsLib.setChannelId(resp.getChannelId());
        leadsLib.setBizId(resp.getBizId());
        leadsLib.setCorpId(resp.getCorpId());
        leadsLib.setProductLineId(resp.getProductLineId());
        leadsLib.setCustomerId(resp.getCustomerId());
        leadsLib.setStageId(resp.getStageId());
        leadsLib.setMobile(resp.getMobile());
        leadsLib.setMobile1(resp.getMobile1());
        leadsLib.setMobile2(resp.getMobile2());
        leadsLib.setMobile3(resp.getMobile3());
        leadsLib.setMobile4(resp.getMobile4());
        leadsLib.setName(resp.getName());
        leadsLib.setIdNum(resp.getIdNum());
        leadsLib.setAreaId(resp.getAreaId());
        leadsLib.setGender(resp.getGender());
        leadsLib.setQq(resp.getQq());
        leadsLib.setWechat(resp.getWechat());
        leadsLib.setMail(resp.getMail());
        leadsLib.setAge(resp.getAge());
        leadsLib.setEducation(resp.getEducation());
        leadsLib.setMajor(resp.getMajor());
        leadsLib.setRemark(resp.getRemark());
        leadsLib.setStatus(resp.getStatus());
        leadsLib.setSourceType(resp.getSourceType());
        leadsLib.setRefreshCount(resp.getRefreshCount());
        leadsLib.setReleaseCount(resp.getReleaseCount());
        leadsLib.setLatestReleaseReason(resp.getLatestReleaseReason());
        leadsLib.setLatestRefreshTime(resp.getLatestRefreshTime());
        leadsLib.setLatestReleaseReason(resp.getLatestReleaseReason());
        leadsLib.setLatestReleaseTime(resp.getLatestReleaseTime());
        leadsLib.setLatestReleaseUserId(resp.getLatestReleaseUserId());
        leadsLib.setP1(resp.getP1());
        leadsLib.setP2(resp.getP2());
        leadsLib.setP3(resp.getP3());
        leadsLib.setP4(resp.getP4());
        leadsLib.setP5(resp.getP5());
        leadsLib.setP6(resp.getP6());
        leadsLib.setP7(resp.getP7());
        leadsLib.setP8(resp.getP8());
        leadsLib.setP9(resp.getP9());
        leadsLib.setP10(resp.getP10());
        leadsLib.setP11(resp.getP11());
        leadsLib.setP12(resp.getP12());
        leadsLib.setP13(resp.getP13());
        leadsLib.setP14(resp.getP14());
        leadsLib.setP15(resp.getP15());
        leadsLib.setP16(resp.getP16());
        leadsLib.setP17(resp.getP17());
        leadsLib.setP18(resp.getP18());
        leadsLib.setP19(resp.getP19());
        leadsLib.setP20(resp.getP20());
        leadsLib.setExtType(resp.getExtType());
        leadsLib.setExtValue(resp.getExtValue());
        leadsLib.setCustomerNum(resp.getCustomerNum());
        leadsLib.setProductLineNum(resp.getProductLineNum());
        leadsLib.setIsAssociateWework(resp.getIsAssociateWework());
        leadsLib.setContactId(resp.getContactId());
        leadsLib.setIsAssociateMini(resp.getIsAssociateMini());
        leadsLib.setIsAssociateOfficial(resp.getIsAssociateOfficial());
        return leadsLib;
    }

    /**
     * Same page-copy pattern; each hit yields a LeadsLibBindingDto with a LeadsLib from the same
     * hit attached.
     */
    private Page<LeadsLibBindingDto> convertToLeadsBindingResult(Page<GlobalLeadsEsResp> globalLeadsEsResps) {
        Page<LeadsLibBindingDto> pageResult = new Page<>(globalLeadsEsResps.getPageNum(), globalLeadsEsResps.getPageSize());
        pageResult.setTotal(globalLeadsEsResps.getTotal());

        if (CollectionUtils.isEmpty(globalLeadsEsResps)) {
            //查询结果为空 直接返回
            return pageResult;
        }

        List<LeadsLibBindingDto> publicLibResult = globalLeadsEsResps.stream().map(item -> {
            LeadsLibBindingDto deptLeadsDto = convertToLeadsBindingDto(item);
            LeadsLib leadsLib = convertToLeadsLib(item);
            deptLeadsDto.setLeadsLib(leadsLib);
            return deptLeadsDto;
        }).collect(Collectors.toList());

        pageResult.addAll(publicLibResult);
        return pageResult;
    }

    /**
     * remainBindingDays reads leadsBindingInfoRemainBindingDays, the field the remainDaysFrom/To
     * range filters on. latestFollowTime reads lastFollowTime, the field behind the
     * latest-follow-time filter.
     */
    private LeadsLibBindingDto convertToLeadsBindingDto(GlobalLeadsEsResp resp) {
        LeadsLibBindingDto dto = new LeadsLibBindingDto();
        dto.setNum(resp.getNum());
        dto.setLeadsId(resp.getLeadsId());
        dto.setCustomerType(resp.getCustomerType());
        dto.setBindingTime(resp.getBindingTime());
        dto.setBindingUserId(resp.getBindingUserId());
        dto.setBindingDeptId(resp.getBindingDeptId());
        dto.setRemainBindingDays(resp.getLeadsBindingInfoRemainBindingDays());
        dto.setFollowRateRemainDays(resp.getFollowRateRemainDays());
        dto.setLatestFollowTime(resp.getLastFollowTime());
        dto.setFollowStageUpdateRateDays(resp.getFollowStageUpdateRemainDays());
        dto.setStageId(resp.getStageId());
        dto.setIsAssociateOfficial(resp.getIsAssociateOfficial());
        dto.setIsAssociateWework(resp.getIsAssociateWework());
        dto.setCustomerNum(resp.getCustomerNum());
        dto.setContactId(resp.getContactId());
        return dto;
    }

    /**
     * Same page-copy pattern for department rows, each with a LeadsLib from the same hit attached.
     */
    private Page<DeptLeadsDto> convertDeptPublicResult(Page<GlobalLeadsEsResp> globalLeadsEsResps) {
        Page<DeptLeadsDto> pageResult = new Page<>(globalLeadsEsResps.getPageNum(), globalLeadsEsResps.getPageSize());
        pageResult.setTotal(globalLeadsEsResps.getTotal());

        if (CollectionUtils.isEmpty(globalLeadsEsResps)) {
            //查询结果为空 直接返回
            return pageResult;
        }

        List<DeptLeadsDto> publicLibResult = globalLeadsEsResps.stream().map(item -> {
            DeptLeadsDto deptLeadsDto = convertToDeptLeadsDto(item);
            LeadsLib leadsLib = convertToLeadsLib(item);
            deptLeadsDto.setLeadsLib(leadsLib);
            return deptLeadsDto;
        }).collect(Collectors.toList());

        pageResult.addAll(publicLibResult);
        return pageResult;
    }

    /**
     * remainBindingDays and createTime come from the deptLib-prefixed fields. createTime is the
     * dept_lib_create_time value that the department import-time filter ranges over.
     */
    private DeptLeadsDto convertToDeptLeadsDto(GlobalLeadsEsResp resp) {
        DeptLeadsDto dto = new DeptLeadsDto();
        dto.setNum(resp.getNum());
        dto.setLeadsId(resp.getLeadsId());
        dto.setRemainBindingDays(resp.getDeptLibRemainBindingDays());
        dto.setOperatorTime(resp.getOperatorTime());
        dto.setOperatorId(resp.getOperatorId());
        dto.setDeptId(resp.getDeptId());
        dto.setCreateTime(resp.getDeptLibCreateTime());
        return dto;
    }

    /**
     * Builds and runs the search. Every query requires the biz_id term, and each optional filter
     * is added only when its value is non-null or its collection non-empty, so an unset field
     * never narrows results. With isDistinct the tb_name test becomes an OR group and hits are
     * collapsed by leads_id; otherwise tb_name is a plain required terms match. Returns null only
     * when bizId or queryDto is null.
     */
    private Page<GlobalLeadsEsResp> queryPublicByCondition(Long bizId, GlobalLeadsEsQueryDto queryDto,
        boolean isDistinct) {
        if (Objects.isNull(bizId) || Objects.isNull(queryDto)) {
            log.error("查询条件不匹配：bizId: {}", bizId);
            return null;
        }
        // Paging is read below to set size and from, so a missing PageDto is replaced with a
        // default one.
        if (Objects.isNull(queryDto.getPageDto())) {
            queryDto.setPageDto(new PageDto());
        }
        log.info("Query public by condition: bizId:{}; queryDto:{}", bizId, queryDto);

        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
            .must(QueryBuilders.termQuery("biz_id", bizId));
        if (Objects.nonNull(queryDto.getAreaId())) {
            // Prefix match on the area id: an areaId of 11 matches area_id values 11, 1101 and
            // 110105.
            queryBuilder.must(QueryBuilders.wildcardQuery("area_id", queryDto.getAreaId() + "*"));
        }

        if (Objects.nonNull(queryDto.getStageId())) {
            queryBuilder.must(QueryBuilders.termQuery("stage_id", queryDto.getStageId()));
        }

        if (CollectionUtils.isNotEmpty(queryDto.getChannelIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("channel_id", queryDto.getChannelIds()));
        }
        if (Objects.nonNull(queryDto.getProductLineId())) {
            queryBuilder.must(QueryBuilders.termQuery("product_line_id", queryDto.getProductLineId()));
        }

        // Distinct mode gathers the library conditions into a sub-query whose should clauses are
        // ORed with at least one required, then requires that sub-query as a whole.
        if (isDistinct) {
            BoolQueryBuilder tbSubQuery = QueryBuilders.boolQuery();
            if (CollectionUtils.isNotEmpty(queryDto.getTbName())) {
                tbSubQuery.should(QueryBuilders.termsQuery("tb_name.keyword", queryDto.getTbName()));
            }
            // Only when leadsType is null are raw_leads_lib documents with the customer-service
            // alloc_type admitted beside the listed tb_name values.
            if (Objects.isNull(queryDto.getLeadsType())) {
                //另含分配方式为客服的原始线索
                BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
                boolQueryBuilder.must(QueryBuilders.termQuery("alloc_type",
                    AllocType.CUSTOMER_SERVICE.getValue()));
                boolQueryBuilder.must(QueryBuilders.termsQuery("tb_name.keyword",
                    Lists.newArrayList("raw_leads_lib")));
                tbSubQuery.should(boolQueryBuilder);
            }

            tbSubQuery.minimumShouldMatch(NumberUtils.INTEGER_ONE);
            queryBuilder.must(tbSubQuery);
        } else {
            if (CollectionUtils.isNotEmpty(queryDto.getTbName())) {
                queryBuilder.must(QueryBuilders.termsQuery("tb_name.keyword", queryDto.getTbName()));
            }
        }

        // The text is matched as a substring of name or of any of the five mobile fields; a query
        // of 138 becomes *138*. These should clauses sit on the top-level bool next to its must
        // clauses, so a minimumShouldMatch of one is what makes at least one of them required
        // rather than only affecting score.
        if (StringUtils.isNotBlank(queryDto.getQuery())) {
            queryBuilder.should(QueryBuilders.wildcardQuery("name.keyword",
                "*" + queryDto.getQuery() + "*"));
            queryBuilder.should(QueryBuilders.wildcardQuery("mobile.keyword",
                "*" + queryDto.getQuery() + "*"));
            queryBuilder.should(QueryBuilders.wildcardQuery("mobile1.keyword",
                "*" + queryDto.getQuery() + "*"));
            queryBuilder.should(QueryBuilders.wildcardQuery("mobile2.keyword",
                "*" + queryDto.getQuery() + "*"));
            queryBuilder.should(QueryBuilders.wildcardQuery("mobile3.keyword",
                "*" + queryDto.getQuery() + "*"));
            queryBuilder.should(QueryBuilders.wildcardQuery("mobile4.keyword",
                "*" + queryDto.getQuery() + "*"));
            queryBuilder.minimumShouldMatch(NumberUtils.INTEGER_ONE);
        }

        // Exact match on mobile or mobile1 only; numbers held in mobile2 to mobile4 are not
        // matched by this filter.
        if (CollectionUtils.isNotEmpty(queryDto.getMobiles())) {
            BoolQueryBuilder subQuery = QueryBuilders.boolQuery();
            subQuery.should(QueryBuilders.termsQuery("mobile.keyword", queryDto.getMobiles()));
            subQuery.should(QueryBuilders.termsQuery("mobile1.keyword", queryDto.getMobiles()));
            subQuery.minimumShouldMatch(NumberUtils.INTEGER_ONE);
            queryBuilder.must(subQuery);
        }

        // Each association flag filters only when given, so null keeps documents with either
        // value.
        if (Objects.nonNull(queryDto.getIsAssociateMini())) {
            queryBuilder.must(QueryBuilders.termQuery("is_associate_mini", queryDto.getIsAssociateMini()));
        }
        if (Objects.nonNull(queryDto.getIsAssociateWework())) {
            queryBuilder.must(QueryBuilders.termQuery("is_associate_wework", queryDto.getIsAssociateWework()));
        }
        if (Objects.nonNull(queryDto.getIsAssociateOfficial())) {
            queryBuilder.must(QueryBuilders.termQuery("is_associate_official", queryDto.getIsAssociateOfficial()));
        }
        if (CollectionUtils.isNotEmpty(queryDto.getContactIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("contact_id.keyword", queryDto.getContactIds()));
        }
        if (CollectionUtils.isNotEmpty(queryDto.getLeadsIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("leads_id", queryDto.getLeadsIds()));
        }
        if (CollectionUtils.isNotEmpty(queryDto.getCustomerNums())) {
            queryBuilder.must(QueryBuilders.termsQuery("customer_num.keyword", queryDto.getCustomerNums()));
        }
        if (CollectionUtils.isNotEmpty(queryDto.getDeptIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("dept_id", queryDto.getDeptIds()));
        }

        // Binding types are leadsType values at or above TEMP_LIB; lower values select by tb_name
        // alone. When the global search sets leadsType and customerType to the same number, both
        // terms ask for the same customer_type.
        if (Objects.nonNull(queryDto.getLeadsType()) && queryDto.getLeadsType() >= LeadsType.TEMP_LIB.getValue()) {
            queryBuilder.must(QueryBuilders.termQuery("customer_type", queryDto.getLeadsType()));
        }
        if (Objects.nonNull(queryDto.getCustomerType())) {
            queryBuilder.must(QueryBuilders.termQuery("customer_type", queryDto.getCustomerType()));
        }
        // Set by queryGlobalSearch for UN_ALLOC_CUSTOMER, so only documents with the
        // customer-service alloc_type remain.
        if (Objects.nonNull(queryDto.getAllocType())) {
            queryBuilder.must(QueryBuilders.termQuery("alloc_type", queryDto.getAllocType()));
        }
        if (CollectionUtils.isNotEmpty(queryDto.getBindingUserIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("binding_user_id", queryDto.getBindingUserIds()));
        }
        if (CollectionUtils.isNotEmpty(queryDto.getImportByIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("leads_lib_create_by", queryDto.getImportByIds()));
        }
        // With tagCondition 2 a document passes when tag_count is 0 or the field is missing, so
        // documents that never received a tag count are treated like zero.
        if (queryDto.getTagCondition() != null && queryDto.getTagCondition() == 2) {
            BoolQueryBuilder subQuery = QueryBuilders.boolQuery();
            subQuery.should(QueryBuilders.termQuery("tag_count", 0));
            subQuery.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery("tag_count")));
            subQuery.minimumShouldMatch(NumberUtils.INTEGER_ONE);
            queryBuilder.must(subQuery);
        }

        // With excludeFilterType 2 only documents whose tag_count is present and above zero
        // remain.
        if (queryDto.getExcludeFilterType() != null && queryDto.getExcludeFilterType() == 2) {
            queryBuilder.must(QueryBuilders.existsQuery("tag_count"));// 字段存在
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("tag_count");
            rangeQueryBuilder.gt(0);
            queryBuilder.must(rangeQueryBuilder);
        }

        // Listed lead ids are removed even when leadsIds also names them, because a must_not
        // clause overrides the must clauses.
        if (CollectionUtils.isNotEmpty(queryDto.getExcludeLeadsIds())) {
            queryBuilder.mustNot(QueryBuilders.termsQuery("leads_id", queryDto.getExcludeLeadsIds()));
        }
        //范围查询
        buildRangeQuery(queryBuilder, queryDto);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        //分页
        searchSourceBuilder.size(queryDto.getPageDto().getPageSize());
        // pageNum is treated as one-based: page 3 with size 20 gives from 40, and
        // queryBySearchBuilder reverses this to recover the page number.
        Integer originPageNum = queryDto.getPageDto().getPageNum();
        searchSourceBuilder.from((originPageNum - 1) * queryDto.getPageDto().getPageSize());
        //排序
        searchSourceBuilder.sort("leads_lib_create_time", SortOrder.DESC);
        // leads_id breaks ties between equal create times, so the order, and with it the paging,
        // stays the same between requests.
        searchSourceBuilder.sort("leads_id", SortOrder.DESC);
        // Collapse returns the first hit in sort order for each leads_id. The aggregation name
        // newName must match the lookup in queryBySearchBuilder.
        if (isDistinct) {
            //按 leads_id 折叠去重，总数由基数聚合得出
            CollapseBuilder collapseBuilder = new CollapseBuilder("leads_id");
            searchSourceBuilder.collapse(collapseBuilder);

            CardinalityAggregationBuilder aggregationBuilder =
                AggregationBuilders.cardinality("newName").field("leads_id").precisionThreshold(precisionThreshold);
            searchSourceBuilder.aggregation(aggregationBuilder);
        }
        return queryBySearchBuilder(searchSourceBuilder, isDistinct, bizId);
    }

    /**
     * Adds a range filter for each bound pair that the request fills; a pair with neither bound
     * adds nothing. Each RangeQueryBuilder is created fresh here, so its from and to start null
     * and a given bound is applied. For follow count, paid amount, order count and binding
     * remaining days, a missing field counts as zero: when the lower bound is absent or zero,
     * documents without the field also pass. The time ranges and remain_binding_days have no such
     * allowance.
     */
    public void buildRangeQuery(BoolQueryBuilder queryBuilder, GlobalLeadsEsQueryDto queryDto) {
        RangeQueryBuilder followCount = QueryBuilders.rangeQuery("follow_count");
        if (Objects.nonNull(queryDto.getFollowCountStart()) && Objects.isNull(followCount.from())) {
            followCount.gte(queryDto.getFollowCountStart());
        }
        if (Objects.nonNull(queryDto.getFollowCountEnd()) && Objects.isNull(followCount.to())) {
            followCount.lte(queryDto.getFollowCountEnd());
        }

        // Example: follow counts from 0 to 5 keep documents whose follow_count is in [0,5] or
        // missing. A lower bound of 1 keeps only documents whose follow_count is present and in
        // [1,5].
        if (Objects.nonNull(followCount.from()) || Objects.nonNull(followCount.to())) {
            BoolQueryBuilder subQuery = QueryBuilders.boolQuery();
            if (Objects.isNull(queryDto.getFollowCountStart())
                || queryDto.getFollowCountStart().equals(NumberUtils.INTEGER_ZERO)) {
                subQuery.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery("follow_count")));
            }
            subQuery.should(followCount);
            subQuery.minimumShouldMatch(NumberUtils.INTEGER_ONE);
            queryBuilder.must(subQuery);
        }

        RangeQueryBuilder orderPaidRangeQuery =
            QueryBuilders.rangeQuery("order_paid_amount");
        if (Objects.nonNull(queryDto.getPaidAmountStart())) {
            Object from = orderPaidRangeQuery.from();
            if (Objects.isNull(from)) {
                orderPaidRangeQuery.gte(queryDto.getPaidAmountStart());
            }
        }
        if (Objects.nonNull(queryDto.getPaidAmountEnd())) {
            Object to = orderPaidRangeQuery.to();
            if (Objects.isNull(to)) {
                orderPaidRangeQuery.lte(queryDto.getPaidAmountEnd());
            }
        }
        if (Objects.nonNull(orderPaidRangeQuery.from()) || Objects.nonNull(orderPaidRangeQuery.to())) {
            BoolQueryBuilder subQuery = QueryBuilders.boolQuery();
            // The zero test compares against a Long zero, so documents lacking order_paid_amount
            // are also admitted when the start is null or equals that Long.
            if (Objects.isNull(queryDto.getPaidAmountStart())
                || queryDto.getPaidAmountStart().equals(NumberUtils.LONG_ZERO)) {
                subQuery.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery("order_paid_amount")));
            }
            subQuery.should(orderPaidRangeQuery);
            subQuery.minimumShouldMatch(NumberUtils.INTEGER_ONE);
            queryBuilder.must(subQuery);
        }

        RangeQueryBuilder orderCountRangeQuery = QueryBuilders.rangeQuery("order_count");
        if (Objects.nonNull(queryDto.getOrderStartCount())) {
            Object from = orderCountRangeQuery.from();
            if (Objects.isNull(from)) {
                orderCountRangeQuery.gte(queryDto.getOrderStartCount());
            }
        }
        if (Objects.nonNull(queryDto.getOrderEndCount())) {
            Object to = orderCountRangeQuery.to();
            if (Objects.isNull(to)) {
                orderCountRangeQuery.lte(queryDto.getOrderEndCount());
            }
        }
        if (Objects.nonNull(orderCountRangeQuery.from()) || Objects.nonNull(orderCountRangeQuery.to())) {
            BoolQueryBuilder subQuery = QueryBuilders.boolQuery();
            // Same rule as follow count: an upper bound of 2 alone keeps documents with
            // order_count up to 2 or with no order_count at all.
            if (Objects.isNull(queryDto.getOrderStartCount())
                || queryDto.getOrderStartCount().equals(NumberUtils.INTEGER_ZERO)) {
                subQuery.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery("order_count")));
            }
            subQuery.should(orderCountRangeQuery);
            subQuery.minimumShouldMatch(NumberUtils.INTEGER_ONE);
            queryBuilder.must(subQuery);
        }

        RangeQueryBuilder remainBindingDays = QueryBuilders.rangeQuery("leads_binding_info_remain_binding_days");
        if (Objects.nonNull(queryDto.getRemainDaysFrom()) && Objects.isNull(remainBindingDays.from())) {
            remainBindingDays.gte(queryDto.getRemainDaysFrom());
        }
        if (Objects.nonNull(queryDto.getRemainDaysTo()) && Objects.isNull(remainBindingDays.to())) {
            remainBindingDays.lte(queryDto.getRemainDaysTo());
        }
        // A lower bound of 0, or none, also keeps documents lacking
        // leads_binding_info_remain_binding_days.
        if (Objects.nonNull(remainBindingDays.from()) || Objects.nonNull(remainBindingDays.to())) {
            BoolQueryBuilder subQuery = QueryBuilders.boolQuery();
            if (Objects.isNull(queryDto.getRemainDaysFrom())
                || queryDto.getRemainDaysFrom().equals(NumberUtils.INTEGER_ZERO)) {
                subQuery.should(QueryBuilders.boolQuery().mustNot(
                    QueryBuilders.existsQuery("leads_binding_info_remain_binding_days")));
            }
            subQuery.should(remainBindingDays);
            subQuery.minimumShouldMatch(NumberUtils.INTEGER_ONE);
            queryBuilder.must(subQuery);
        }

        // Plain range on binding_time: once either bound is set, documents without binding_time do
        // not match.
        RangeQueryBuilder bindingTime = QueryBuilders.rangeQuery("binding_time");
        if (Objects.nonNull(queryDto.getBindingTimeBegin()) && Objects.isNull(bindingTime.from())) {
            bindingTime.gte(queryDto.getBindingTimeBegin());
        }
        if (Objects.nonNull(queryDto.getBindingTimeEnd()) && Objects.isNull(bindingTime.to())) {
            bindingTime.lte(queryDto.getBindingTimeEnd());
        }
        //范围查询为空时不进行查询
        if (Objects.nonNull(bindingTime.from()) || Objects.nonNull(bindingTime.to())) {
            queryBuilder.must(bindingTime);
        }

        //最新跟进时间
        RangeQueryBuilder lastFollowTime = QueryBuilders.rangeQuery("last_follow_time");
        if (Objects.nonNull(queryDto.getLatestFollowTimeBegin()) && Objects.isNull(lastFollowTime.from())) {
            lastFollowTime.gte(queryDto.getLatestFollowTimeBegin());
        }
        if (Objects.nonNull(queryDto.getLatestFollowTimeEnd()) && Objects.isNull(lastFollowTime.to())) {
            lastFollowTime.lte(queryDto.getLatestFollowTimeEnd());
        }
        if (Objects.nonNull(lastFollowTime.from()) || Objects.nonNull(lastFollowTime.to())) {
            queryBuilder.must(lastFollowTime);
        }
        // Fixed lower bound of 0: remainReleaseDays 3 keeps remain_binding_days from 0 to 3, which
        // drops negative values and documents without the field.
        if (Objects.nonNull(queryDto.getRemainReleaseDays())) {
            queryBuilder.must(QueryBuilders.rangeQuery("remain_binding_days").gte(0).lte(queryDto.getRemainReleaseDays()));
        }

        //最新刷新时间
        RangeQueryBuilder latestRefreshTime = QueryBuilders.rangeQuery("latest_refresh_time");
        // latest_refresh_time takes the flush-time bounds, which only the public and department
        // converters set.
        if (Objects.nonNull(queryDto.getFlushTimeBegin()) && Objects.isNull(latestRefreshTime.from())) {
            latestRefreshTime.gte(queryDto.getFlushTimeBegin());
        }
        if (Objects.nonNull(queryDto.getFlushTimeEnd()) && Objects.isNull(latestRefreshTime.to())) {
            latestRefreshTime.lte(queryDto.getFlushTimeEnd());
        }
        if (Objects.nonNull(latestRefreshTime.from()) || Objects.nonNull(latestRefreshTime.to())) {
            queryBuilder.must(latestRefreshTime);
        }
        //导入时间
        RangeQueryBuilder clCreateTime = QueryBuilders.rangeQuery("customer_lib_create_time");
        // customer_lib_create_time takes the import-time bounds set by the public and global
        // converters; the department converter sends its import times to dept_lib_create_time
        // instead.
        if (Objects.nonNull(queryDto.getImportTimeBegin()) && Objects.isNull(clCreateTime.from())) {
            clCreateTime.gte(queryDto.getImportTimeBegin());
        }
        if (Objects.nonNull(queryDto.getImportTimeEnd()) && Objects.isNull(clCreateTime.to())) {
            clCreateTime.lte(queryDto.getImportTimeEnd());
        }
        if (Objects.nonNull(clCreateTime.from()) || Objects.nonNull(clCreateTime.to())) {
            queryBuilder.must(clCreateTime);
        }

        //部门公共池：导入时间
        RangeQueryBuilder deptLibCreateTime = QueryBuilders.rangeQuery("dept_lib_create_time");
        // A begin value is added once as its own gte clause and again through deptLibCreateTime,
        // which also carries the end value. Together they keep dept_lib_create_time within [begin,
        // end]; begin alone keeps times from begin onward.
        if (Objects.nonNull(queryDto.getDeptLibImportTimeBegin())) {
            queryBuilder.must(QueryBuilders.rangeQuery("dept_lib_create_time")
                .gte(queryDto.getDeptLibImportTimeBegin()));
            if (Objects.isNull(deptLibCreateTime.from())) {
                deptLibCreateTime.gte(queryDto.getDeptLibImportTimeBegin());
            }
        }
        if (Objects.nonNull(queryDto.getDeptLibImportTimeEnd()) && Objects.isNull(deptLibCreateTime.to())) {
            deptLibCreateTime.lte(queryDto.getDeptLibImportTimeEnd());
        }
        if (Objects.nonNull(deptLibCreateTime.from()) || Objects.nonNull(deptLibCreateTime.to())) {
            queryBuilder.must(deptLibCreateTime);
        }
        // A sourceType of 2 matches every source_type of 2 or above; any other value must match
        // exactly.
        if (Objects.nonNull(queryDto.getSourceType())) {
            if (Objects.equals(NumberUtils.INTEGER_TWO, queryDto.getSourceType())) {
                queryBuilder.must(QueryBuilders.rangeQuery("source_type")
                    .gte(NumberUtils.INTEGER_TWO));
            } else {
                queryBuilder.must(QueryBuilders.termQuery("source_type", queryDto.getSourceType()));
            }
        }
    }

    /**
     * The index name follows prefix_bizId_suffix, so each business searches its own index, and the
     * request uses mapping type doc. The page number is recovered as from divided by size plus one
     * (from 40 and size 20 give page 3); size 0 gives page 1 and avoids division by zero. The page
     * is built before the call, so an exception or a null response still returns it with that
     * number and size and no rows.
     */
    private Page<GlobalLeadsEsResp> queryBySearchBuilder(SearchSourceBuilder searchSourceBuilder,
        boolean isDistinct, Long bizId) {
        String index = indexPrefix + "_" + bizId + "_" + indexPost;
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info(" query param :{}", searchRequest.source().toString());
        SearchResponse search = null;
        int pageNum = searchSourceBuilder.size() > 0 ? searchSourceBuilder.from() / searchSourceBuilder.size() + 1 : 1;
        Page<GlobalLeadsEsResp> pageResult = new Page<>(pageNum, searchSourceBuilder.size());
        try {
            search = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("query result error:", e);
            return pageResult;
        }
        if (Objects.isNull(search)) {
            return pageResult;
        }
        SearchHits hits = search.getHits();
        long totalHits = hits.getTotalHits();
        SearchHit[] hitsHits = hits.getHits();
        // Distinct searches report the smaller of the hit total and the cardinality estimate; 120
        // matching documents for 100 distinct leads gives a total of 100. The aggregation is
        // present because queryPublicByCondition adds it whenever isDistinct is true.
        if (isDistinct) {
            Cardinality cardinality = search.getAggregations().get("newName");
            if (totalHits > cardinality.getValue()) {
                totalHits = cardinality.getValue();
            }
        }
        List<GlobalLeadsEsResp> leadsEsResps = hitsToLeadsResp(hitsHits);
        pageResult.setTotal(totalHits);
        pageResult.addAll(leadsEsResps);
        return pageResult;
    }

    /**
     * Parses each hit's stored source JSON with fastjson into a GlobalLeadsEsResp, keeping hit
     * order, which is the sort order set in queryPublicByCondition; a null array yields an empty
     * list.
     */
    private List<GlobalLeadsEsResp> hitsToLeadsResp(SearchHit[] hitsHits) {
        if (Objects.isNull(hitsHits)) {
            return Lists.newArrayList();
        }
        return Stream.of(hitsHits).map(item -> {
            String sourceAsString = item.getSourceAsString();
            return JSON.parseObject(sourceAsString, GlobalLeadsEsResp.class);
        }).collect(Collectors.toList());
    }
}
