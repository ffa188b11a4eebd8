/*
 * Records lead allocation events as documents in Elasticsearch and reads them back for list and
 * detail views. Every write goes through newIndexRequest. It places each log in an index named
 * from the configured base plus "_" and the business id, keyed by the log's num. Single writes use
 * the client's async index call, while batches are cut into chunks of 100 and sent as bulk
 * requests on a private thread pool. buildLogList fetches a lead batch's customer, area, channel,
 * stage, tag and product line data with one lookup per kind, then builds one log per lead, all
 * sharing one rule DTO. Reads query the same per-business index, filter by business id and fill in
 * user and organisation names.
 */
package cn.mirevo.crm.sal.conf.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.alloc.LeadsAllocRulesDto;
import cn.mirevo.crm.common.dto.conf.AllocRuleDefault;
import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.common.enums.AllocMode;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.entity.LeadsAllocRules;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.config.mapper.LeadsAllocRulesMapper;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.LeadsTag;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.conf.service.SystemAllocLogService;
import cn.mirevo.crm.sal.conf.service.dto.alloc.SystemAllocLog;
import cn.mirevo.crm.sal.conf.service.dto.alloc.SystemAllocLogDto;
import cn.mirevo.crm.sal.conf.service.dto.alloc.SystemAllocLogReq;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 分配日志
 *
 */
@Service
public class SystemAllocLogServiceImpl implements SystemAllocLogService {

    private static final Logger log = LoggerFactory.getLogger(SystemAllocLogServiceImpl.class);

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    /**
     * Base index name only. Every read and write appends "_" plus the business id, so each
     * business has its own index; base "alloc" with biz 7 gives "alloc_7".
     */
    @Value("${scrm.elasticsearch.crmSystemAllocLogIndex}")
    private String index;

    /**
     * Supplies the num of each new log, which also becomes the Elasticsearch document id.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private LeadsAllocRulesMapper leadsAllocRulesMapper;

    @Autowired
    private CustomerLibMapper customerLibMapper;

    @Autowired
    private AreaService areaService;

    @Autowired
    private ScrmChannelService scrmChannelService;

    @Autowired
    private ScrmStageService scrmStageService;

    @Autowired
    private LeadsTagMapper leadsTagMapper;

    @Autowired
    private ScrmTagService scrmTagService;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private ScrmUserService scrmUserService;

    /**
     * Provides the business's default allocation settings, used only when ruleId is 0.
     */
    @Autowired
    SysConfigService sysConfigService;

    @Autowired
    private ProductLineMapper productLineMapper;


    /**
     * Runs the bulk writes of asyncBatchWrite. A cached pool grows a thread for each chunk running
     * at the same time, and its threads are named alloc-log- followed by a counter.
     */
    private final ExecutorService processThreadPool = Executors.newCachedThreadPool(
            new BasicThreadFactory.Builder().namingPattern("alloc-log-%d").build());

    /**
     * 分配日志
     */
    @Override
    public void add(SystemAllocLog params) {
        // Only bizId and customerNum are checked. The write is queued and this returns before
        // Elasticsearch answers, so a failure shows up only in the log.
        log.info("add systemAllocLog:{}", params);
        Preconditions.checkArgument(params.getBizId() != null, "bizId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCustomerNum()), "customerNum is null");
        asyncWrite(params);
    }

    @Override
    public void addBatch(List<SystemAllocLog> list) {
        // A null or empty list fails the check with IllegalArgumentException. Otherwise the chunks
        // are handed to the pool and the call returns at once.
        log.info("addBatch systemAllocLog, list:{}", list);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(list), "list is empty");
        asyncBatchWrite(list);
    }

    @Override
    public Map<Long, LeadsAllocRulesDto> addBatch(CurrentUserInfo currentUserInfo, List<LeadsLib> leadsLibs,
                                                  Long ruleId, Long userId, Long nodeId) {
        // Builds one log per lead and writes them asynchronously; with no leads the log list is
        // empty and the addBatch check throws. The returned map keys each lead id to the rule DTO,
        // and every value is the same DTO object. Two leads with the same id make toMap throw
        // IllegalStateException.
        List<SystemAllocLog> logList = buildLogList(currentUserInfo, leadsLibs, ruleId, userId, nodeId);
        addBatch(logList);
        return logList.stream().collect(Collectors.toMap(
                systemAllocLog -> systemAllocLog.getLeadsLib().getId(),
                SystemAllocLog::getAllocRule));
    }

    /**
     * Resolves the rule and all lookup data for the batch once, then fills one SystemAllocLog per
     * lead in input order. ruleId is unboxed for the comparison with 0, so it must not be null.
     * userId and nodeId may be null, and a num is looked up only for the ones that are not.
     */
    private List<SystemAllocLog> buildLogList(CurrentUserInfo currentUserInfo, List<LeadsLib> leadsLibs,
                                              Long ruleId, Long userId, Long nodeId) {
        List<SystemAllocLog> logList = Lists.newArrayList();
        LeadsAllocRules leadsAllocRules = null;
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        // For ruleId 0 a rule is built in memory with id 0, num "0", average mode and seq 1000,
        // and the business default config sets its member type.
        if (ruleId == 0) {
            leadsAllocRules = new LeadsAllocRules();
            leadsAllocRules.setId(0L);
            leadsAllocRules.setNum("0");
            leadsAllocRules.setAllocMode(AllocMode.AVERAGE.getValue());
            leadsAllocRules.setSeq(1000);
            AllocRuleDefault defaultRule = sysConfigService.getAllocRuleDefault(bizId);
            if (defaultRule != null) {
                // Option 2 lists users and is recorded as member type 0, option 1 lists nodes as
                // member type 1, and any other option gives member type 2 with no member info. In
                // the first two cases the member entries are serialized as JSON into
                // allocMemberInfo.
                if (defaultRule.getOption() == 2) {
                    List<Long> userIds = scrmUserService.getUserInfoByNums(defaultRule.getMemberInfos().stream()
                            .map(StrIdAndNameDto::getId).collect(Collectors.toList()))
                            .stream().map(UserSimpleInfo::getId).collect(Collectors.toList());
                    leadsAllocRules.setAllocMemberInfo(JSONObject.toJSONString(defaultRule.getMemberInfos()));
                    leadsAllocRules.setMemberType(0);
                } else if (defaultRule.getOption() == 1) {
                    List<Long> nodeIds = Lists.newArrayList(nodeService.getIdByNums(bizId, defaultRule.getMemberInfos().stream()
                            .map(StrIdAndNameDto::getId).collect(Collectors.toList())).values());
                    leadsAllocRules.setAllocMemberInfo(JSONObject.toJSONString(defaultRule.getMemberInfos()));
                    leadsAllocRules.setMemberType(1);
                } else {
                    leadsAllocRules.setMemberType(2);
                }
            }
        } else {
            // If no row has this id the result is null, and the property copy below then fails
            // because Spring's copyProperties rejects a null source.
            leadsAllocRules = leadsAllocRulesMapper.selectById(ruleId);
        }
        // The DTO is copied before areas and product line are set, so those two values exist on
        // the DTO only, not on the entity.
        LeadsAllocRulesDto leadsAllocRulesDto = new LeadsAllocRulesDto();
        BeanUtils.copyProperties(leadsAllocRules, leadsAllocRulesDto);

        List<Long> leadsIds = leadsLibs.stream()
                .map(LeadsLib::getId)
                .collect(Collectors.toList());

        List<Long> customerIds = leadsLibs.stream()
                .map(LeadsLib::getCustomerId)
                .collect(Collectors.toList());
        // A customer missing from this result leaves a null customerNum on its log; addBatch does
        // not check customerNum the way add does.
        List<CustomerLib> customerLibs = customerLibMapper.getByIds(bizId, customerIds);
        Map<Long, String> customerNumMap = customerLibs.stream()
                .collect(Collectors.toMap(CustomerLib::getId, CustomerLib::getCustomerNum));
        // 查询省市区
        Set<String> areaIds = leadsLibs.stream().map(LeadsLib::getAreaId).collect(Collectors.toSet());
        // These sets may hold null when a lead lacks the value. Each kind is looked up in one call
        // for the whole batch, not once per lead.
        Map<String, String> areaNameMap = areaService.getFullNames(areaIds);
        // 查询渠道
        Set<Long> channelIds = leadsLibs.stream().map(LeadsLib::getChannelId).collect(Collectors.toSet());
        Map<Long, String> channelNameMap = scrmChannelService.getNameByIds(bizId, channelIds);
        // Channel nums and names come from two calls over the same ids. The log's channel pair
        // uses the num as its id.
        Map<Long, String> channelMap = scrmChannelService.getNumByIds(bizId, channelIds);
        // 查询阶段
        Set<Long> stageIds = leadsLibs.stream().map(LeadsLib::getStageId).collect(Collectors.toSet());
        Map<Long, StageDto> stageDtoMap = scrmStageService.getMapByIds(bizId, stageIds);
        // 查询线索标签
        List<LeadsTag> leadsTags = leadsTagMapper.getByLeasIds(bizId, leadsIds);
        Set<String> tagIds = leadsTags.stream().map(leadsTag -> leadsTag.getTagId()).collect(Collectors.toSet());
        // Groups tag names by lead id. A tag whose name is missing or blank still gives its lead
        // an entry, which may be an empty list.
        Map<Long, List<String>> tagNameMap = Maps.newHashMap();
        // scrm上的标签
        Map<String, String> tagMap = scrmTagService.getNameByIds(corpId, tagIds);
        //产品线
        Map<Long, ProductLineDto> productLineDtoMap = productLineMapper.selectList(
                Wrappers.<ProductLine>query()
                        .eq("biz_id", bizId)
                        .eq("is_deleted", 0)
        ).stream().collect(Collectors.toMap(ProductLine::getId, productLine -> ProductLineDto.builder()
                .num(productLine.getNum()).name(productLine.getName()).remark(productLine.getRemark()).build()));
        log.info("buildLogList, productLineDtoMap:{}", productLineDtoMap);
        for (LeadsTag tag : leadsTags) {
            // getOrDefault hands back a fresh list for the first tag of a lead, so the put below
            // is what stores it; later tags append to the stored list.
            List<String> tagNames = tagNameMap.getOrDefault(tag.getLeadsId(), Lists.newArrayList());
            String tagName = tagMap.get(tag.getTagId());
            if (StringUtils.isNotBlank(tagName)) {
                tagNames.add(tagName);
            }
            tagNameMap.put(tag.getLeadsId(), tagNames);
        }
        //管辖区域
        List<StrIdAndNameDto> areas = Lists.newArrayList();
        // The rule's area codes are stored as a JSON array of strings, and a blank value or the
        // literal text "null" yields no areas. Codes keep their order, and each is paired with its
        // full name, which is null when the area service has none.
        if (StringUtils.isNotBlank(leadsAllocRules.getAreaCode()) && !leadsAllocRules.getAreaCode().equals("null")) {
            List<String> areaCodes = JSONObject.parseArray(
                    leadsAllocRules.getAreaCode(), String.class);
            Map<String, String> areaMap = areaService.getFullNames(areaCodes);
            areaCodes.forEach(areaId -> areas.add(new StrIdAndNameDto(areaId, areaMap.get(areaId))));
        }
        leadsAllocRulesDto.setAreas(areas);
        // A product line id that is not among the non-deleted lines leaves the DTO's product line
        // unset.
        if (leadsAllocRulesDto.getProductLineId() != null) {
            ProductLineDto productLineDto = productLineDtoMap.get(leadsAllocRulesDto.getProductLineId());
            if (productLineDto != null) {
                leadsAllocRulesDto.setProductLine(new StrIdAndNameDto(productLineDto.getNum(), productLineDto.getName()));
            }
        }
        String userNum = null;
        if (userId != null) {
            userNum = scrmUserService.getNumById(userId);
        }
        String nodeNum = null;
        if (nodeId != null) {
            nodeNum = nodeService.getNumById(bizId, nodeId);
        }
        // Every log shares the same rule DTO and the same areas list object, so a change to one
        // shows in all.
        for (LeadsLib leadsLib : leadsLibs) {
            SystemAllocLog systemAllocLog = new SystemAllocLog();
            systemAllocLog.setLeadsLib(leadsLib);
            systemAllocLog.setBizId(leadsLib.getBizId());
            systemAllocLog.setUserId(userId);
            systemAllocLog.setNodeId(nodeId);
            systemAllocLog.setUserNum(userNum);
            systemAllocLog.setNodeNum(nodeNum);
            // The log's ruleId holds the rule's num, not its database id, so it is "0" for the
            // default rule built above.
            systemAllocLog.setRuleId(leadsAllocRulesDto.getNum());
            systemAllocLog.setCustomerNum(customerNumMap.get(leadsLib.getCustomerId()));
            // Each log gets its own num, which becomes its document id. allocTime is read once per
            // lead, so one batch may span several milliseconds.
            systemAllocLog.setNum(idGen.getNum());
            systemAllocLog.setAllocTime(new Date());
            systemAllocLog.setImportTime(leadsLib.getCreateTime());
            if (StringUtils.isNotBlank(leadsLib.getAreaId())) {
                systemAllocLog.setLeadsArea(new StrIdAndNameDto(leadsLib.getAreaId(), areaNameMap.get(leadsLib.getAreaId())));
            }
            if (Objects.nonNull(leadsLib.getChannelId())) {
                systemAllocLog.setChannel(new StrIdAndNameDto(channelMap.get(leadsLib.getChannelId()),
                        channelNameMap.get(leadsLib.getChannelId())));
            }
            systemAllocLog.setTags(tagNameMap.getOrDefault(leadsLib.getId(), Lists.newArrayList()));
            systemAllocLog.setStageDto(stageDtoMap.get(leadsLib.getStageId()));
            systemAllocLog.setName(leadsLib.getName());
            systemAllocLog.setMobile(leadsLib.getMobile());
            systemAllocLog.setMobile1(leadsLib.getMobile1());
            systemAllocLog.setMobile2(leadsLib.getMobile2());
            systemAllocLog.setMobile3(leadsLib.getMobile3());
            systemAllocLog.setMobile4(leadsLib.getMobile4());
            // Leads with no product line id, or one not in the map, get no product line.
            ProductLineDto productLineDto = productLineDtoMap.get(leadsLib.getProductLineId());
            if (productLineDto != null) {
                systemAllocLog.setProductLine(new StrIdAndNameDto(productLineDto.getNum(), productLineDto.getName()));
            }
            systemAllocLog.setAllocRule(leadsAllocRulesDto);
            systemAllocLog.setRuleAreas(areas);
            systemAllocLog.setOrderTime(leadsLib.getOrderTime());
            systemAllocLog.setPaidAmount(leadsLib.getPaidAmount());
            systemAllocLog.setGoodsName(leadsLib.getGoodsName());
            logList.add(systemAllocLog);
        }
        return logList;
    }

    /**
     * 分配日志查询
     */
    @Override
    public List<SystemAllocLogDto> list(SystemAllocLogReq params) {
        // Lists logs of the current user's business. The result is empty when the search call
        // fails or finds nothing, and paging totals are written back onto the request's page DTO.
        log.info("list, params:{}", params);
        Long bizId = LoginUtils.getCurrentUserBizId();
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(bizId != null, "bizId is null");

        List<SystemAllocLog> list = Lists.newArrayList();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId));
        // Because must clauses are present, should clauses alone would be optional, so
        // minimumShouldMatch 1 requires the text to occur in mobile or name. Only the first mobile
        // field is searched: query "138" matches mobile "13800001111" or any name containing
        // "138".
        if (StringUtils.isNotBlank(params.getQuery())) {
            BoolQueryBuilder mobileQueryBuilder = QueryBuilders.boolQuery();
            mobileQueryBuilder.must(QueryBuilders.wildcardQuery("mobile.keyword", "*" + params.getQuery() + "*"));
            queryBuilder.should(mobileQueryBuilder);

            BoolQueryBuilder nameQueryBuilder = QueryBuilders.boolQuery();
            nameQueryBuilder.must(QueryBuilders.wildcardQuery("name.keyword", "*" + params.getQuery() + "*"));
            queryBuilder.should(nameQueryBuilder);

            queryBuilder.minimumShouldMatch(1);
        }
        // The request's id fields are matched against stored nums: userId against userNum, nodeId
        // against nodeNum, and ruleId against the rule num.
        if (StringUtils.isNotBlank(params.getUserId())) {
            queryBuilder.must(QueryBuilders.matchQuery("userNum", params.getUserId()));
        }
        if (StringUtils.isNotBlank(params.getNodeId())) {
            queryBuilder.must(QueryBuilders.matchQuery("nodeNum", params.getNodeId()));
        }
        if (StringUtils.isNotBlank(params.getRuleId())) {
            queryBuilder.must(QueryBuilders.matchQuery("ruleId", params.getRuleId()));
        }
        if (StringUtils.isNotBlank(params.getNum())) {
            queryBuilder.must(QueryBuilders.matchQuery("num", params.getNum()));
        }
        // The time filter applies only when both ends are given. DateUtil turns the dates into
        // Long bounds, and the range includes both ends.
        if (ObjectUtils.allNotNull(params.getStartTime(), params.getEndTime())) {
            Date startTime = params.getStartTime();
            Long startTimestamp = DateUtil.getStartTime(startTime);
            Date endTime = params.getEndTime();
            Long endTimestamp = DateUtil.getEndTime(endTime);
            queryBuilder.must(QueryBuilders.rangeQuery("allocTime").from(startTimestamp).to(endTimestamp));
        }
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.sort("allocTime", SortOrder.DESC);

        // Pages are 1-based, so pageNum 3 with pageSize 20 gives from 40 and size 20. Without a
        // page DTO up to 10000 hits are returned, which is also Elasticsearch's default result
        // window limit.
        if (params.getPageDto() != null) {
            searchSourceBuilder.from((params.getPageDto().getPageNum() - 1) * params.getPageDto().getPageSize());
            searchSourceBuilder.size(params.getPageDto().getPageSize());
        } else {
            searchSourceBuilder.size(10000);
        }
        SearchRequest searchRequest = new SearchRequest(index + "_" + bizId);
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Failed query alloc log from Elastic Search.", e);
            return Collections.emptyList();
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        if (searchHits == null || searchHits.length == 0) {
            return Collections.emptyList();
        }
        // A hit that fails to parse is skipped, so the page can hold fewer entries than hits.
        for (SearchHit searchHit : searchHits) {
            try {
                String doc = searchHit.getSourceAsString();
                SystemAllocLog msg = JacksonUtil.str2Obj(doc, SystemAllocLog.class);
                list.add(msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Node names and user names are fetched in one call each. Market user ids are merged into
        // the same set as allocated user ids.
        Set<Long> nodeIds = list.stream().filter(systemAllocLog -> systemAllocLog.getNodeId() != null)
                .map(SystemAllocLog::getNodeId)
                .collect(Collectors.toSet());
        Map<Long, String> nodeNameMap = nodePName(bizId, nodeIds);
        Set<Long> userIds = list.stream().filter(systemAllocLog -> systemAllocLog.getUserId() != null)
                .map(SystemAllocLog::getUserId)
                .collect(Collectors.toSet());
        Set<Long> marketUserIds = list.stream().filter(systemAllocLog -> systemAllocLog.getLeadsLib().getMarketUserId() != null)
                .map(systemAllocLog -> systemAllocLog.getLeadsLib().getMarketUserId())
                .collect(Collectors.toSet());
        userIds.addAll(marketUserIds);
        Map<Long, String> userNameMap = scrmUserService.getNameByIds(userIds);
        List<SystemAllocLogDto> result = Lists.newArrayList();
        for (SystemAllocLog systemAllocLog : list) {
            SystemAllocLogDto systemAllocLogDto = new SystemAllocLogDto();
            BeanUtils.copyProperties(systemAllocLog, systemAllocLogDto);
            // A log with a user shows the user name and no node name; the node name is set only
            // when there is no user id.
            if (systemAllocLog.getUserId() != null) {
                systemAllocLogDto.setUserName(userNameMap.get(systemAllocLog.getUserId()));
            } else if (systemAllocLog.getNodeId() != null) {
                systemAllocLogDto.setNodeName(nodeNameMap.get(systemAllocLog.getNodeId()));
            }
            if (systemAllocLog.getLeadsLib().getMarketUserId() != null) {
                systemAllocLogDto.setMarketUserName(userNameMap.get(systemAllocLog.getLeadsLib().getMarketUserId()));
            }
            systemAllocLogDto.setAllocRuleDto(systemAllocLog.getAllocRule());
            result.add(systemAllocLogDto);
        }
        // count is the total hit count of the whole query, not of this page, and toIntExact throws
        // ArithmeticException if it exceeds the int range.
        if (params.getPageDto() != null) {
            params.getPageDto().setCount(Math.toIntExact(hits.getTotalHits()));
            params.getPageDto().setCurPageCount(list.size());
        }
        return result;
    }

    /**
     * Builds, for each node id, a path of at most three names running from the topmost down to the
     * node itself, joined with "/". Ids not in the business's node map are left out of the result.
     * For example, D under C under B under A gives "B/C/D", and C directly under a top node B (pid
     * 0) gives "B/C".
     */
    private Map<Long, String> nodePName(Long bizId, Collection<Long> nodeIds) {
        Map<Long, String> nodeNameMap = Maps.newHashMap();
        Map<Long, Node> nodeMap = nodeService.getNodeMap(bizId);
        for (Long nodeId : nodeIds) {
            // Skips ids that are already resolved, so repeats in the collection are computed only
            // once.
            if (nodeNameMap.containsKey(nodeId) || !nodeMap.containsKey(nodeId)) {
                continue;
            }
            List<String> nodeName = Lists.newArrayList();
            Long curId = nodeId;
            Node node = nodeMap.get(curId);
            if (node == null) {
                continue;
            }
            nodeName.add(node.getName());
            // 向上最多取三级组织名
            while (node.getPid() != null && node.getPid() != 0) {
                curId = node.getPid();
                node = nodeMap.get(curId);
                nodeName.add(node == null ? "" : node.getName());
                if (node == null || nodeName.size() >= 3) {
                    break;
                }
            }
            Collections.reverse(nodeName);
            String orgName = StringUtils.join(nodeName.toArray(), "/");
            nodeNameMap.put(nodeId, orgName);
        }
        return nodeNameMap;
    }

    /**
     * 分配日志详情
     */
    @Override
    public SystemAllocLog detail(SystemAllocLogReq params) {
        // Fetches one log by num within the current business. A failed search or no hit returns an
        // empty SystemAllocLog, while a parse failure returns null.
        log.info("detail, params:{}", params);
        Long bizId = LoginUtils.getCurrentUserBizId();
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(bizId != null, "bizId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getNum()), "bizId is null");
        SystemAllocLog msg = null;

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId))
                .must(QueryBuilders.matchQuery("num", params.getNum()));
        searchSourceBuilder.query(queryBuilder);

        SearchRequest searchRequest = new SearchRequest(index + "_" + bizId);
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Failed query follow from Elastic Search.", e);
            return new SystemAllocLog();
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        if (searchHits == null || searchHits.length == 0) {
            return new SystemAllocLog();
        }
        // If several documents match, only the first one in the result order is returned.
        String doc = searchHits[0].getSourceAsString();
        try {
            msg = JacksonUtil.str2Obj(doc, SystemAllocLog.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Serializes the log to a map through Jackson and adds the current time in milliseconds as
     * "timestamp". The request targets the business's index with the log num as document id, so
     * indexing the same num again replaces the stored document.
     */
    private IndexRequest newIndexRequest(SystemAllocLog params) {
        Map<String, Object> map = JacksonUtil.toMap(params);
        log.info("newIndexRequest map:{}", map);
        map.put("timestamp", System.currentTimeMillis());
        IndexRequest indexRequest = new IndexRequest(index + "_" + params.getBizId(), "doc", params.getNum());
        indexRequest.source(map, XContentType.JSON);
        log.info("newIndexRequest indexRequest:{}", indexRequest);
        return indexRequest;
    }

    /**
     * The request is built on the caller's thread. The response or failure arrives later on a
     * client thread and is only logged.
     */
    private void asyncWrite(SystemAllocLog params) {
        IndexRequest indexRequest = newIndexRequest(params);
        restHighLevelClient.indexAsync(indexRequest, new ActionListener<IndexResponse>() {
            @Override
            public void onResponse(IndexResponse indexResponse) {
                log.info("insert success:{}", params);
            }

            @Override
            public void onFailure(Exception e) {
                log.error("insert failed:{}", params, e);
            }
        });
    }

    /**
     * Guava's partition returns views over the caller's list, so that list must stay unchanged
     * until every task has run. For example, 250 logs make chunks of 100, 100 and 50, sent as
     * three bulk requests in no fixed order.
     */
    private void asyncBatchWrite(List<SystemAllocLog> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<List<SystemAllocLog>> partition = Lists.partition(list, 100);
        for (List<SystemAllocLog> part : partition) {
            processThreadPool.submit(() -> {
                // Catching here keeps the exception in the log, since the Future returned by
                // submit is discarded.
                try {
                    batchWrite(part);
                } catch (Exception e) {
                    log.error("write data failed", e);
                }
            });
        }
    }

    /**
     * Runs on a pool thread and blocks on the bulk call. A failure of the whole request throws,
     * while a failed item only logs its document id and message.
     */
    private void batchWrite(List<SystemAllocLog> list) throws IOException {
        BulkRequest bulkRequest = new BulkRequest();
        for (SystemAllocLog it : list) {
            bulkRequest.add(newIndexRequest(it));
        }
        BulkResponse bulkResponse = restHighLevelClient.bulk(bulkRequest);
        log.info("bulk response:{}", bulkResponse.status());
        Iterator<BulkItemResponse> responseIterator = bulkResponse.iterator();
        while (responseIterator.hasNext()) {
            BulkItemResponse response = responseIterator.next();
            if (response.isFailed()) {
                log.error("response.id:{}, error:{}", response.getId(), response.getFailureMessage());
            }
        }
    }

}
