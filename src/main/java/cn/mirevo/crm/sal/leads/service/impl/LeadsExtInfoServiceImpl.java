/*
 * Keeps one aggregate LeadsExtInfo row per lead. The row caches counts and latest ids and times
 * for tags, follow-ups, calls, SMS, chat messages, bindings and orders, which this class derives
 * from several external services. The bulk path, handleLeadsData, pages through a business's leads
 * 500 at a time. For each page it first rebuilds the activity fields through
 * buildLeadsExtInfoList, then resolves customer numbers and merges order totals through
 * updateLeadsExtInfo. The event paths start from one message or record and refresh only the fields
 * it touches: insertOrUpdateByFollowRecordMsg (chat, call, SMS), insertOrUpdateFollowInfo,
 * updateFollowCount, updateTagCount and updateLeadExtInfoCallInfo. Every write path has the same
 * shape: resolve customers and then leads, load the existing rows into a map keyed by leadsId,
 * mutate rows that exist into an update list, build rows for leads that have none into an insert
 * list, then call batchInsert before batchUpdate.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.dto.call.CallRecord;
import cn.mirevo.crm.common.dto.follow.FollowRecordMsg;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsExtInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.LeadsTag;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.sal.follow.service.FollowRecordMsgService;
import cn.mirevo.crm.sal.leads.dto.LeadsExtDto;
import cn.mirevo.crm.sal.leads.service.LeadsExtInfoService;
import cn.mirevo.customer.center.dto.req.BaseReq;
import cn.mirevo.customer.center.dto.req.OrderStatisticsResp;
import cn.mirevo.customer.center.dto.req.follow.FollowQueryParams;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.resp.FollowResp;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.enums.FollowRecordMsgType;
import com.kuaike.scrm.common.service.ScrmCallService;
import com.kuaike.scrm.common.service.ScrmChatMsgService;
import com.kuaike.scrm.common.service.ScrmSmsService;
import com.kuaike.scrm.common.service.dto.req.AppCalledReqDto;
import com.kuaike.scrm.common.service.dto.req.SmsSendReqDto;
import com.kuaike.scrm.common.service.dto.resp.AppCalledRespDto;
import com.kuaike.scrm.common.service.dto.resp.ChatMsgRespDto;
import com.kuaike.scrm.common.service.dto.resp.SmsCountRespDto;

import java.util.Collection;
import java.util.Comparator;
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
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose fields are only injected collaborators, so concurrent calls share no
 * in-memory state. Every result goes through leadsExtInfoMapper.
 */
@Service
public class LeadsExtInfoServiceImpl implements LeadsExtInfoService {

    private static final Logger log = LoggerFactory.getLogger(LeadsExtInfoServiceImpl.class);
    /**
     * The one table this class writes. Rows are looked up by bizId plus leadsId, or by bizId plus
     * customer_id.
     */
    @Resource
    private LeadsExtInfoMapper leadsExtInfoMapper;

    @Resource
    private LeadsLibMapper leadsLibMapper;

    @Resource
    private LeadsTagMapper leadsTagMapper;

    @Resource
    private CustomerLibMapper customerLibMapper;

    @Autowired
    private CcCustomerFollowRecordService ccCustomerFollowRecordService;

    @Resource
    private LeadsBindingInfoMapper leadsBindingInfoMapper;

    @Autowired
    private FollowRecordMsgService followRecordMsgService;

    /**
     * Returns per-phone call aggregates (count, success count, latest time and record id), read by
     * getCallRecordByMobiles.
     */
    @Autowired
    private ScrmCallService scrmCallService;

    /**
     * Supplies the num value given to each newly created row. Existing rows keep the num they were
     * stored with.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private CcCustomerOrderService ccCustomerOrderService;

    @Autowired
    private ScrmSmsService scrmSmsService;

    @Autowired
    private ScrmChatMsgService scrmChatMsgService;

    /**
     * Derives a customer number from a mobile when the customer record has none stored;
     * handleLeadsData uses these numbers to query orders.
     */
    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    /**
     * Builds one row per given lead, with tagCount 0 and customer, biz and audit fields copied
     * from the lead, and inserts them in one batch. It does not look up existing rows first,
     * unlike buildLeadsExtInfoList, so it expects leads that have no row yet.
     */
    @Override
    public void initLeadsExtInfo(List<LeadsLib> leadsLibs) {
        // A null or empty list returns before the list is serialised into the info log below.
        if (CollectionUtils.isEmpty(leadsLibs)) {
            log.warn("leadsLib is empty 无法初始化leadsExtInfo");
            return;
        }
        log.info("查询线索数据：:{}", JSON.toJSONString(leadsLibs));
        List<LeadsExtInfo> leadsExtInfos = leadsLibs.stream().map(leadsLib -> {
            LeadsExtInfo leadsExtInfo = new LeadsExtInfo();
            leadsExtInfo.setLeadsId(leadsLib.getId());
            leadsExtInfo.setTagCount(0);
            leadsExtInfo.setCustomerId(leadsLib.getCustomerId());
            leadsExtInfo.setBizId(leadsLib.getBizId());
            leadsExtInfo.setNum(idGen.getNum());
            leadsExtInfo.setCreateBy(leadsLib.getCreateBy());
            leadsExtInfo.setCreateTime(leadsLib.getCreateTime());
            leadsExtInfo.setUpdateTime(leadsLib.getUpdateTime());
            leadsExtInfo.setUpdateBy(leadsLib.getUpdateBy());
            return leadsExtInfo;
        }).collect(Collectors.toList());
        // A failed batch insert is logged and swallowed, so the caller gets no signal that no rows
        // were written.
        try {
            leadsExtInfoMapper.batchInsert(leadsExtInfos);
        } catch (Exception e) {
            log.error("初始化线索数据异常 :{}", e.getMessage(), e);
        }
    }

    /**
     * Runs in one of two modes. When customerIdsParam is non-empty, paged is false and the loop
     * body runs once over the leads of those customers. Otherwise it walks all leads of bizId in
     * pages of 500. Example: count 1200 gives pages at row offsets 0, 500 and 1000; after the
     * third pass offset is 3, 3*500 = 1500 is not below 1200, and the loop stops.
     */
    @Override
    public void handleLeadsData(Long bizId, Collection<Long> customerIdsParam) {
        log.info("handleLeadsData bizId: {}", bizId);
        // The count covers every lead of the business even in customer-id mode, so a business with
        // no leads returns in both modes.
        Integer count = leadsLibMapper.queryAllLeadsIdsCount(bizId);
        if (count == 0) {
            return;
        }
        int offset = 0;
        int limit = 500;
        boolean paged = true;
        if (CollectionUtils.isNotEmpty(customerIdsParam)) {
            paged = false;
        }
        do {
            List<LeadsLib> leadsLibs = null;
            if (CollectionUtils.isNotEmpty(customerIdsParam)) {
                leadsLibs = leadsLibMapper.selectByCustomerIds(bizId, customerIdsParam, null);
            } else {
                // offset counts pages, so offset * limit is the row offset passed to the query.
                leadsLibs = leadsLibMapper.queryAllLeadsIds(bizId, offset * limit, limit);
            }
            log.info("handleLeadsData leadsLibs size: {}", leadsLibs.size());
            // A failure while rebuilding activity stats is only logged, so the order step below
            // still runs for the same page.
            try {
                buildLeadsExtInfoList(bizId, leadsLibs);
            } catch (Exception e) {
                log.error("buildLeadsExtInfoList error: ", e);
            }
            List<OrderStatisticsResp> orderStatisticsResps = null;
            try {
                // Maps each customer id to its customer numbers: the stored customerNum, or the
                // number derived from the primary mobile when none is stored, plus the number
                // derived from mobile1 when that is set. convertToEntity later reads this map by
                // customer id.
                List<Long> customerIds = leadsLibs.stream().map(LeadsLib::getCustomerId).collect(Collectors.toList());
                List<CustomerLib> customerLibs = customerLibMapper.getByIds(bizId, customerIds);
                Map<Long, Set<String>> customerIdMapCustomerNums = Maps.newHashMap();
                for (CustomerLib customerLib : customerLibs) {
                    Set<String> customerNums = Sets.newHashSet();
                    if (StringUtils.isNotBlank(customerLib.getCustomerNum())) {
                        customerNums.add(customerLib.getCustomerNum());
                    } else {
                        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, customerLib.getMobile());
                        customerNums.add(customerNum);
                    }
                    if (StringUtils.isNotBlank(customerLib.getMobile1())) {
                        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, customerLib.getMobile1());
                        customerNums.add(customerNum);
                    }
                    customerIdMapCustomerNums.put(customerLib.getId(), customerNums);
                }
                // Flattens all customers' numbers, drops blanks (a derived number may come back
                // empty) and removes duplicates, so one order query covers the whole page.
                List<String> customerNums = customerIdMapCustomerNums.values().stream().flatMap(Set::stream)
                        .filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
                log.info("ccCustomerOrderService.queryByCustomerNums param:{}", customerNums);
                orderStatisticsResps = ccCustomerOrderService.queryByCustomerNums(bizId, customerNums);
                // Any failure in resolving numbers, querying orders or writing is logged, so the
                // next page is still processed.
                updateLeadsExtInfo(bizId, orderStatisticsResps, leadsLibs, customerIdMapCustomerNums);
            } catch (Exception e) {
                log.error("ccCustomerOrderService.queryByMobile error: ", e);
            }
            // The page counter advances only after both steps, whether they succeeded or not.
            offset++;
        } while (paged && offset * limit < count);
    }

    @Override
    public void buildLeadsExtInfoList(Long bizId, List<LeadsLib> leadsLibs) {
        if (CollectionUtils.isEmpty(leadsLibs)) {
            log.info("handleLeadsData query leadsLibs empty");
            return;
        }
        List<Long> leadsIds = leadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toList());
        log.info("buildLeadsExtInfoList bizId: {}, leadIds: {}",
                bizId, leadsIds);
        // Collectors.toMap throws IllegalStateException if two stored rows share a leadsId, so
        // this path needs at most one row per lead.
        List<LeadsExtInfo> extInfos = leadsExtInfoMapper.queryAllLeadsIds(bizId, leadsIds);
        List<Long> existLeadsIds = extInfos.stream().map(LeadsExtInfo::getLeadsId).collect(Collectors.toList());
        Map<Long, LeadsExtInfo> extInfoMap =
                extInfos.stream().collect(Collectors.toMap(LeadsExtInfo::getLeadsId, a -> a));
        Set<Long> customerIds = leadsLibs.stream().map(LeadsLib::getCustomerId).collect(Collectors.toSet());
        List<LeadsTag> tagList = leadsTagMapper.getByLeasIds(bizId, leadsIds);
        // Tags are grouped into a set of tag ids per lead, so a tag linked twice to the same lead
        // counts once.
        Map<Long, Set<String>> tagMap = tagList.stream().collect(Collectors.groupingBy(LeadsTag::getLeadsId,
                Collectors.mapping(LeadsTag::getTagId, Collectors.toSet())));
        Map<Long, CustomerLib> customerId2CustomerLib = customerLibMapper.getByIds(bizId, customerIds).stream()
                .collect(Collectors.toMap(CustomerLib::getId, a -> a));
        Set<String> customerNums = Sets.newHashSet();
        // Besides collecting customer numbers, this writes customerNum onto each LeadsLib.
        // getFollowCount later reads leadsLib.getCustomerNum, so this loop must run before the
        // per-lead loop below.
        for (LeadsLib item : leadsLibs) {
            CustomerLib customer = customerId2CustomerLib.get(item.getCustomerId());
            if (customer != null && StringUtils.isNotBlank(customer.getCustomerNum())) {
                customerNums.add(customer.getCustomerNum());
                item.setCustomerNum(customer.getCustomerNum());
            }
        }
        // The mobiles of every lead in the batch drive the follow-record, call and SMS lookups
        // below.
        Set<String> mobiles = getMobileByLeadsId(leadsLibs);
        Map<String, List<FollowResp>> customerCenterFollowMap = getFollowRecordFromCustomerCenter(bizId, customerNums);
        Map<String, List<FollowRecordMsg>> followCountMap =
                followRecordMsgService.searchFollowRecordMap(Lists.newArrayList(mobiles), null, bizId);
        Map<String, AppCalledRespDto> callRecordMap = getCallRecordByMobiles(bizId, mobiles);
        Map<String, SmsCountRespDto> smsCountMap = getSmsRecordByMobiles(bizId, mobiles);
        Map<String, ChatMsgRespDto> customerNum2ChatMsgMap = getChatMsgByCustomerNums(bizId, customerNums);
        // The last follow time per customer number comes from customer-center records only;
        // numbers with no dated record get no entry.
        Map<String, Date> lastFollowTimeMap = getFollowRecord(customerNums, customerCenterFollowMap);

        List<LeadsBindingInfo> bindingInfoList = leadsBindingInfoMapper.selectByLeadsIds(bizId, leadsIds);
        // Stays null when no lead has bindings, which is why both branches below check it before
        // use.
        Map<Long, List<LeadsBindingInfo>> leadsBindingMap = null;
        if (CollectionUtils.isNotEmpty(bindingInfoList)) {
            leadsBindingMap =
                    bindingInfoList.stream().collect(Collectors.groupingBy(LeadsBindingInfo::getLeadsId));
        }
        List<LeadsExtInfo> addExtInfos = Lists.newArrayList();
        List<LeadsExtInfo> updateExtInfos = Lists.newArrayList();
        for (LeadsLib leadsLib : leadsLibs) {
            Long leadId = leadsLib.getId();
            Set<String> tags = tagMap.get(leadId);
            int followCount = getFollowCount(leadsLib, followCountMap, customerCenterFollowMap);

            LeadsExtDto callExtDto = staticCall(leadsLib, callRecordMap);
            LeadsExtDto smsExtDto = staticSms(leadsLib, smsCountMap);
            CustomerLib customer = customerId2CustomerLib.get(leadsLib.getCustomerId());
            // Update branch. Call and SMS fields are overwritten only when staticCall or staticSms
            // returned a value; that value may be all zeros when the lead's numbers have no
            // records.
            if (existLeadsIds.contains(leadId)) {
                LeadsExtInfo upExtInfo = extInfoMap.get(leadId);
                //leads_ext_info 是否存在leadsId关联的数据，若存在，就update
                updateExtInfos.add(upExtInfo);
                if (CollectionUtils.isNotEmpty(tags)) {
                    upExtInfo.setTagCount(tags.size());
                }else {
                    upExtInfo.setTagCount(0);
                }
                upExtInfo.setFollowCount(followCount);
                upExtInfo.setCustomerId(leadsLib.getCustomerId());
                if (Objects.nonNull(callExtDto)) {
                    upExtInfo.setCallCount(callExtDto.getCallCount());
                    upExtInfo.setCallSuccessCount(callExtDto.getCallSuccessCount());
                    upExtInfo.setLatestCallTime(callExtDto.getLatestCallTime());
                    upExtInfo.setLatestCallRecordId(callExtDto.getLatestCallRecordId());
                }
                if (Objects.nonNull(smsExtDto)) {
                    upExtInfo.setSmsCount(smsExtDto.getSmsCount());
                    upExtInfo.setSmsSuccessCount(smsExtDto.getSmsSuccessCount());
                    upExtInfo.setLatestSmsTime(smsExtDto.getLatestSmsTime());
                    upExtInfo.setLatestSmsId(smsExtDto.getLatestSmsId());
                }

                // When the customer has a number but no dated follow record, the map lookup
                // returns null, and null is written as lastFollowTime.
                if (customer != null && StringUtils.isNotBlank(customer.getCustomerNum()) && lastFollowTimeMap != null) {
                    Date lastFollowTime = lastFollowTimeMap.get(customer.getCustomerNum());
                    upExtInfo.setLastFollowTime(lastFollowTime);
                }
                // The binding count is set only when the lead has bindings. Otherwise an existing
                // row keeps its stored count and a new row leaves it unset.
                if (leadsBindingMap != null) {
                    List<LeadsBindingInfo> bindingInfos = leadsBindingMap.get(leadId);
                    if (CollectionUtils.isNotEmpty(bindingInfos)) {
                        upExtInfo.setLeadsBindingCount(bindingInfos.size());
                    }
                }
                // Chat fields are copied only when getChatMsgByCustomerNums resolved this customer
                // number through its contact id to a chat summary.
                if (customer != null && StringUtils.isNotBlank(customer.getCustomerNum()) &&
                        customerNum2ChatMsgMap.containsKey(customer.getCustomerNum())) {
                    ChatMsgRespDto chatMsgRespDto = customerNum2ChatMsgMap.get(customer.getCustomerNum());
                    upExtInfo.setLatestChatMsgId(chatMsgRespDto.getLatestChatMsgId());
                    upExtInfo.setLatestChatTime(chatMsgRespDto.getLatestChatTime());
                    upExtInfo.setLatestRecvChatMsgId(chatMsgRespDto.getLatestRecvChatMsgId());
                    upExtInfo.setLatestRecvChatTime(chatMsgRespDto.getLatestRecvChatTime());
                }
            } else {
                // Insert branch. The row is added to the list before its fields are filled; the
                // list holds the same object, so the later setters still reach the batch insert.
                LeadsExtInfo extInfo = new LeadsExtInfo();
                addExtInfos.add(extInfo);
                extInfo.setBizId(bizId);
                extInfo.setNum(idGen.getNum());
                extInfo.setLeadsId(leadId);
                if (CollectionUtils.isNotEmpty(tags)) {
                    extInfo.setTagCount(tags.size());
                }else {
                    extInfo.setTagCount(0);
                }
                if (extInfo.getTagCount() == null) {
                    extInfo.setTagCount(0);
                }

                if (customer != null && StringUtils.isNotBlank(customer.getCustomerNum()) && lastFollowTimeMap != null) {
                    Date lastFollowTime = lastFollowTimeMap.get(customer.getCustomerNum());
                    extInfo.setLastFollowTime(lastFollowTime);
                }
                if (leadsBindingMap != null) {
                    List<LeadsBindingInfo> bindingInfos = leadsBindingMap.get(leadId);
                    if (CollectionUtils.isNotEmpty(bindingInfos)) {
                        extInfo.setLeadsBindingCount(bindingInfos.size());
                    }
                }
                if (customer != null && StringUtils.isNotBlank(customer.getCustomerNum()) &&
                        customerNum2ChatMsgMap.containsKey(customer.getCustomerNum())) {
                    ChatMsgRespDto chatMsgRespDto = customerNum2ChatMsgMap.get(customer.getCustomerNum());
                    extInfo.setLatestChatMsgId(chatMsgRespDto.getLatestChatMsgId());
                    extInfo.setLatestChatTime(chatMsgRespDto.getLatestChatTime());
                    extInfo.setLatestRecvChatMsgId(chatMsgRespDto.getLatestRecvChatMsgId());
                    extInfo.setLatestRecvChatTime(chatMsgRespDto.getLatestRecvChatTime());
                }
                extInfo.setFollowCount(followCount);
                extInfo.setCustomerId(leadsLib.getCustomerId());
                if (Objects.nonNull(callExtDto)) {
                    extInfo.setCallCount(callExtDto.getCallCount());
                    extInfo.setCallSuccessCount(callExtDto.getCallSuccessCount());
                    extInfo.setLatestCallTime(callExtDto.getLatestCallTime());
                    extInfo.setLatestCallRecordId(callExtDto.getLatestCallRecordId());
                }
                if (Objects.nonNull(smsExtDto)) {
                    extInfo.setSmsCount(smsExtDto.getSmsCount());
                    extInfo.setSmsSuccessCount(smsExtDto.getSmsSuccessCount());
                    extInfo.setLatestSmsTime(smsExtDto.getLatestSmsTime());
                    extInfo.setLatestSmsId(smsExtDto.getLatestSmsId());
                }
                // New rows get -1 for both audit user ids and the current time for both
                // timestamps, the same values toLeadsExtInfoByFollowMsg uses.
                extInfo.setUpdateBy(-1L);
                extInfo.setCreateTime(new Date());
                extInfo.setCreateBy(-1L);
                extInfo.setUpdateTime(new Date());
            }
        }
        log.info("insertOrUpdateFollowInfo: addExtInfos:{}, updateExtInfos:{}",
                addExtInfos, updateExtInfos);
        // New rows are inserted before existing ones are updated. The two lists are disjoint
        // because each lead goes to exactly one branch.
        if (CollectionUtils.isNotEmpty(addExtInfos)) {
            leadsExtInfoMapper.batchInsert(addExtInfos);
        }
        if (CollectionUtils.isNotEmpty(updateExtInfos)) {
            leadsExtInfoMapper.batchUpdate(updateExtInfos);
        }

    }

    @Override
    public void updateLeadsExtInfo(Long bizId, List<OrderStatisticsResp> orderStatisticsResps, Collection<LeadsLib> leadsLibs, Map<Long, Set<String>> customerIdMapCustomerNums) {
        if (CollectionUtils.isEmpty(orderStatisticsResps) || CollectionUtils.isEmpty(leadsLibs)) {
            log.error("No order statistics or not leads found for:bizId:{};orderInfo:{};leadsLib:{}", bizId,
                    JSON.toJSONString(orderStatisticsResps), JSON.toJSONString(leadsLibs));
            return;
        }

        Set<Long> LeadsIds = leadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toSet());
        log.info("需要同步leads_ext_info 数据: leads_lib:{}; orderStatisticsResps:{}", JSON.toJSONString(LeadsIds),
                JSON.toJSONString(orderStatisticsResps));
        Set<Long> leadsIds = leadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toSet());
        // When none of the leads has a row yet, convertToEntity gets null for the stored rows and
        // builds fresh rows for all of them, which are then inserted in one batch.
        List<LeadsExtInfo> leadsExtInfos = leadsExtInfoMapper.selectByLeadsIds(bizId, leadsIds);
        if (CollectionUtils.isEmpty(leadsExtInfos)) {
            // 原先数据没有同步，所有的数据都插入leads_ext_info
            List<LeadsExtInfo> leadsExtInfoList =
                    convertToEntity(orderStatisticsResps, leadsLibs, bizId, null, customerIdMapCustomerNums);
            leadsExtInfoMapper.batchInsert(leadsExtInfoList);
            return;
        }
        // 更新leads_ext_info
        List<LeadsExtInfo> leadsExtInfoList = convertToEntity(orderStatisticsResps, leadsLibs, bizId, leadsExtInfos,
                customerIdMapCustomerNums);
        Set<LeadsExtInfo> toUpdate = leadsExtInfoList.stream().filter(item -> Objects.nonNull(item.getId())).collect(Collectors.toSet());
        List<LeadsExtInfo> toAdd = leadsExtInfoList.stream().filter(item -> Objects.isNull(item.getId())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(toAdd)) {
            leadsExtInfoMapper.batchInsert(toAdd);
        }
        // Stored rows are updated one at a time by primary key here, not with batchUpdate as in
        // the other paths.
        if (CollectionUtils.isNotEmpty(toUpdate)) {
            for (LeadsExtInfo leadsExtInfo : toUpdate) {
                leadsExtInfoMapper.updateById(leadsExtInfo);
            }

        }
    }

    @Override
    public void insertOrUpdateByFollowRecordMsg(FollowRecordMsg msg) {
        log.info("updateLeadsExtInfoByChatMsg: msg = {}", msg);
        FollowRecordMsgType type = FollowRecordMsgType.getType(msg.getFollowRecordMsgType());
        if (type == null) {
            log.error("insertOrUpdateByFollowRecordMsg: type is null，未知类型, msg:{}", msg);
            return;
        }
        switch (type) {
            case WEWORK_CHAT:
                insertOrUpdateByChatMsg(msg);
                break;
            case CALL:
                insertOrUpdateByCall(msg);
                break;
            case SMS:
                insertOrUpdateBySms(msg);
                break;
            default:
                log.error("insertOrUpdateByFollowRecordMsg: default, msg:{}", msg);
                break;
        }

    }

    @Override
    public void insertOrUpdateFollowInfo(FollowRecordMsg msg) {
        log.info("insertOrUpdateFollowInfo: msg:{}", msg);
        Long bizId = msg.getBizId();
        List<FollowReq> followReqList = msg.getFollowReqList();
        if (CollectionUtils.isEmpty(followReqList)) {
            log.warn("insertOrUpdateFollowInfo: 主动跟进信息为空，msg:{}", msg);
            return;
        }
        // Only non-blank customer numbers are used; with none left the method stops before any
        // query.
        Set<String> customerNumSet = followReqList.stream().map(BaseReq::getCustomerNum)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(customerNumSet)) {
            log.info("insertOrUpdateFollowInfo: customerNumSet为空, msg:{}", msg);
            return;
        }
        List<Long> customerIds = customerLibMapper.queryIdsByCustomerNums(bizId, customerNumSet);
        if (CollectionUtils.isEmpty(customerIds)) {
            log.info("insertOrUpdateFollowInfo: customerIds为空, bizId:{}, customerNumSet:{}",
                    bizId, customerNumSet);
            return;
        }
        List<LeadsLib> leadsLibList = leadsLibMapper.selectByCustomerIds(bizId, customerIds, null);
        if (CollectionUtils.isEmpty(leadsLibList)) {
            log.info("insertOrUpdateFollowInfo: 根据customerId无法查询到线索, bizId:{}, customerIds:{}",
                    bizId, customerIds);
            return;
        }
        // Here the numbers come from LeadsLib.getCustomerNum as the mapper returned it. Unlike
        // buildLeadsExtInfoList, this method does not copy the customer's number onto the lead
        // first.
        Set<String> customerNums = leadsLibList.stream().map(LeadsLib::getCustomerNum)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        Set<String> mobiles = getMobileByLeadsId(leadsLibList);
        Map<String, List<FollowResp>> customerCenterFollowMap =
                getFollowRecordFromCustomerCenter(bizId, customerNums);
        Map<String, List<FollowRecordMsg>> followCountMap =
                followRecordMsgService.searchFollowRecordMap(Lists.newArrayList(mobiles), null, bizId);
        Map<String, Date> lastFollowTimeMap = getFollowRecord(customerNums, customerCenterFollowMap);
        if (CollectionUtils.isNotEmpty(followReqList)) {
            for (FollowReq req : followReqList) {
                String customerNum = req.getCustomerNum();
                FollowResp resp = new FollowResp();
                resp.setUserId(req.getUserId());
                resp.setFollowTime(req.getFollowTime());
                // Each request becomes a FollowResp appended under its customer number.
                // getFollowCount counts distinct userId-plus-day keys, so a request from the same
                // user on the same day as an existing record adds nothing to the count.
                List<FollowResp> followRespList = customerCenterFollowMap.getOrDefault(customerNum, Lists.newArrayList());
                followRespList.add(resp);
                customerCenterFollowMap.put(customerNum, followRespList);
                // 寻找出最晚的日期
                if (req.getFollowTime() != null && !lastFollowTimeMap.containsKey(customerNum)) {
                    lastFollowTimeMap.put(customerNum, req.getFollowTime());
                }
                Date lastFollowTime = lastFollowTimeMap.get(customerNum);
                if (Objects.nonNull(req.getFollowTime())
                        && Objects.nonNull(lastFollowTime)
                        && req.getFollowTime().after(lastFollowTime)) {
                    lastFollowTime = req.getFollowTime();
                    lastFollowTimeMap.put(customerNum, lastFollowTime);
                }
            }
        }
        log.info("insertOrUpdateFollowInfo: customerCenterFollowMap = {}, lastFollowTimeMap={}",
                customerCenterFollowMap, lastFollowTimeMap);
        // Existing rows are selected by customer id, so leads that already have rows are matched
        // whichever of these customers they belong to.
        List<LeadsExtInfo> existLeadsExtInfoList = leadsExtInfoMapper.selectList(
                Wrappers.<LeadsExtInfo>query().eq("biz_id", bizId)
                        .in("customer_id", customerIds)
        );
        Map<Long, LeadsExtInfo> leadsId2InfoMap = existLeadsExtInfoList.stream()
                .collect(Collectors.toMap(LeadsExtInfo::getLeadsId, Function.identity()));

        List<LeadsExtInfo> insertList = Lists.newArrayList();
        List<LeadsExtInfo> updateList = Lists.newArrayList();
        // 将跟新后的信息入库
        for (LeadsLib leadsLib : leadsLibList) {
            Long customerId = leadsLib.getCustomerId();
            String customerNum = leadsLib.getCustomerNum();
            Long leadsId = leadsLib.getId();
            Date lastFollowTime = null;
            if (StringUtils.isNotBlank(customerNum) && lastFollowTimeMap != null) {
                lastFollowTime = lastFollowTimeMap.get(customerNum);
            }

            int followCount = getFollowCount(leadsLib, followCountMap, customerCenterFollowMap);
            if (leadsId2InfoMap.containsKey(leadsId)) {
                LeadsExtInfo existExtInfo = leadsId2InfoMap.get(leadsId);
                // An existing row's last follow time is replaced only by a non-null value, and its
                // count only by a positive one, so a computed zero never clears a stored count.
                if (lastFollowTime != null) {
                    existExtInfo.setLastFollowTime(lastFollowTime);
                }
                if (followCount > 0) {
                    existExtInfo.setFollowCount(followCount);
                }
                updateList.add(existExtInfo);
                continue;
            }
            // New rows start from toLeadsExtInfoByFollowMsg, which also fills chat fields when the
            // message carries a message id and time.
            LeadsExtInfo insertInfo = toLeadsExtInfoByFollowMsg(msg, leadsLib.getId(), customerId);
            if (lastFollowTime != null) {
                insertInfo.setLastFollowTime(lastFollowTime);
            }
            insertInfo.setFollowCount(followCount);
            insertList.add(insertInfo);
        }
        log.info("insertOrUpdateFollowInfo: insertList:{}, updateList:{}",
                insertList, updateList);
        if (CollectionUtils.isNotEmpty(insertList)) {
            leadsExtInfoMapper.batchInsert(insertList);
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            leadsExtInfoMapper.batchUpdate(updateList);
        }
    }

    @Override
    public void updateFollowCount(FollowRecordMsg msg) {
        log.info("updateFollowCount: msg = {}", msg);
        Long bizId = msg.getBizId();
        String customerPhone = msg.getCustomerPhone();
        Long userId = msg.getUserId();
        String createDate = msg.getCreateDate();
        Integer followRecordMsgType = msg.getFollowRecordMsgType();
        if (StringUtils.isBlank(customerPhone)) {
            log.warn("updateFollowCount: 手机号不能为空, msg:{}", msg);
            return;
        }
        //查询是否存在
        CustomerLib existCustomerLib = customerLibMapper.selectByMobile(bizId, customerPhone);
        if (existCustomerLib == null) {
            log.warn("updateFollowCount: 根据手机号查不到查不到客户, bizId:{}, customerPhone:{}",
                    bizId, customerPhone);
            return;
        }
        Long existCustomerLibId = existCustomerLib.getId();
        List<LeadsLib> leadsLibList = leadsLibMapper.selectByCustomerId(bizId, existCustomerLibId);
        if (CollectionUtils.isEmpty(leadsLibList)) {
            log.info("updateFollowCount: 根据customerId无法查询到线索, bizId:{}, existCustomerLibId:{}",
                    bizId, existCustomerLibId);
            return;
        }
        // Customer numbers come from the leads as loaded and feed the customer-center half of
        // getFollowCount.
        Set<String> customerNums = leadsLibList.stream().map(LeadsLib::getCustomerNum)
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        Set<String> mobiles = getMobileByLeadsId(leadsLibList);
        Map<String, List<FollowResp>> customerCenterFollowMap =
                getFollowRecordFromCustomerCenter(bizId, customerNums);
        Map<String, List<FollowRecordMsg>> followCountMap =
                followRecordMsgService.searchFollowRecordMap(Lists.newArrayList(mobiles), null, bizId);

        List<LeadsExtInfo> existLeadsExtInfoList = leadsExtInfoMapper.selectList(
                Wrappers.<LeadsExtInfo>query().eq("biz_id", bizId)
                        .eq("customer_id", existCustomerLibId)
        );
        Map<Long, LeadsExtInfo> leadsId2InfoMap = existLeadsExtInfoList.stream()
                .collect(Collectors.toMap(LeadsExtInfo::getLeadsId, Function.identity()));
        // 将新的跟进数据更新到线索中
        FollowRecordMsg newFollowMsg = new FollowRecordMsg();
        newFollowMsg.setUserId(userId);
        newFollowMsg.setCustomerPhone(customerPhone);
        newFollowMsg.setFollowRecordMsgType(followRecordMsgType);
        newFollowMsg.setCreateDate(createDate);
        // Example: type 2, user 15, phone P and date D give the key "2_15_P_D". Any existing
        // record with the same four values makes the new one a duplicate.
        String newKey = buildKey(followRecordMsgType, userId, customerPhone, createDate);
        // The message is stored under the raw customerPhone. getFollowCount looks records up by
        // each lead's mobile fields, so it counts only for leads whose mobile field holds exactly
        // the same string.
        List<FollowRecordMsg> followRecordMsgList = followCountMap.getOrDefault(customerPhone, Lists.newArrayList());
        Set<String> existKeySet = followRecordMsgList.stream().map(a ->
                buildKey(a.getFollowRecordMsgType(), a.getUserId(), a.getCustomerPhone(), a.getCreateDate()))
                .collect(Collectors.toSet());
        if (!existKeySet.contains(newKey)) {
            followRecordMsgList.add(newFollowMsg);
            followCountMap.put(customerPhone, followRecordMsgList);
        }
        log.info("updateFollowCount: followCountMap = {}", followCountMap);
        // 将跟新后的信息入库
        List<LeadsExtInfo> insertList = Lists.newArrayList();
        List<LeadsExtInfo> updateList = Lists.newArrayList();
        for (LeadsLib leadsLib : leadsLibList) {
            Long customerId = leadsLib.getCustomerId();
            Long leadsId = leadsLib.getId();
            int followCount = getFollowCount(leadsLib, followCountMap, customerCenterFollowMap);
            if (leadsId2InfoMap.containsKey(leadsId)) {
                boolean isUpdate = true;
                LeadsExtInfo existExtInfo = leadsId2InfoMap.get(leadsId);
                // The Integer is unboxed for this comparison. An unchanged count leaves the row
                // out of the update list, so only changed rows are written.
                if (existExtInfo.getFollowCount() != null && existExtInfo.getFollowCount() == followCount) {
                    isUpdate = false;
                } else if (followCount > 0) {
                    existExtInfo.setFollowCount(followCount);
                }
                if (isUpdate) {
                    updateList.add(existExtInfo);
                }
                continue;
            }
            // Leads without a row get a new one carrying the computed count.
            LeadsExtInfo insertInfo = toLeadsExtInfoByFollowMsg(msg, leadsLib.getId(), customerId);
            insertInfo.setFollowCount(followCount);
            insertList.add(insertInfo);
        }
        log.info("updateFollowCount: insertList:{}, updateList:{}",
                insertList, updateList);
        if (CollectionUtils.isNotEmpty(insertList)) {
            leadsExtInfoMapper.batchInsert(insertList);
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            leadsExtInfoMapper.batchUpdate(updateList);
        }
    }

    /**
     * Concatenates the four parts with underscores. A null part appears as the text "null", so two
     * records that both lack the same part still produce the same key.
     */
    private String buildKey(Integer type, Long userId, String phone, String date) {
        return type + "_" + userId + "_" + phone + "_" + date;
    }

    /**
     * First looks up call stats for the message's phone alone. If that phone has no record,
     * nothing is written. Otherwise its latest record id and time are written to every lead of the
     * customer, while the call counts are summed per lead over all of that lead's mobiles using a
     * second lookup.
     */
    private void insertOrUpdateByCall(FollowRecordMsg msg) {
        log.info("insertOrUpdateByCall: msg = {}", msg);
        String customerPhone = msg.getCustomerPhone();
        if (StringUtils.isBlank(customerPhone)) {
            log.warn("insertOrUpdateByCall: 手机号为空, msg = {}", msg);
            return;
        }
        Long bizId = msg.getBizId();
        CustomerLib existCustomerLib = customerLibMapper.selectByMobile(bizId, customerPhone);
        if (existCustomerLib == null) {
            log.warn("insertOrUpdateByCall: 根据手机号查不到查不到客户, bizId:{}, customerPhone:{}",
                    bizId, customerPhone);
            return;
        }
        Map<String, AppCalledRespDto> callRecordMap =
                getCallRecordByMobiles(bizId, Sets.newHashSet(customerPhone));
        if (callRecordMap == null || callRecordMap.get(customerPhone) == null) {
            log.warn("insertOrUpdateByCall: 根据手机号查不到查不到外呼记录, bizId:{}, customerPhone:{}",
                    bizId, customerPhone);
            return;
        }
        AppCalledRespDto calledRespDto = callRecordMap.get(customerPhone);
        Long customerId = existCustomerLib.getId();
        // Leads are found by the single customer id resolved from the phone.
        List<LeadsLib> leadsLibList = leadsLibMapper.selectByCustomerId(bizId, customerId);
        if (CollectionUtils.isEmpty(leadsLibList)) {
            log.info("insertOrUpdateByCall: 根据customerId无法查询到线索, bizId:{}, customerIds:{}",
                    bizId, customerId);
            return;
        }
        // Reassigned so staticCall can sum over every mobile of these leads, not just the phone in
        // the message.
        callRecordMap = getCallRecordByMobiles(bizId, getMobileByLeadsId(leadsLibList));

        List<LeadsExtInfo> existLeadsExtInfoList = leadsExtInfoMapper.selectList(
                Wrappers.<LeadsExtInfo>query().eq("biz_id", bizId)
                        .eq("customer_id", customerId)
        );
        Map<Long, LeadsExtInfo> leadsId2InfoMap = existLeadsExtInfoList.stream()
                .collect(Collectors.toMap(LeadsExtInfo::getLeadsId, Function.identity()));

        // 将跟新后的信息入库
        List<LeadsExtInfo> insertList = Lists.newArrayList();
        List<LeadsExtInfo> updateList = Lists.newArrayList();
        for (LeadsLib leadsLib : leadsLibList) {
            LeadsExtDto callExtDto = staticCall(leadsLib, callRecordMap);
            Long leadsId = leadsLib.getId();
            if (leadsId2InfoMap.containsKey(leadsId)) {
                LeadsExtInfo existExtInfo = leadsId2InfoMap.get(leadsId);
                // The latest call fields come from the message phone's aggregate, not from
                // staticCall's latest across all mobiles.
                existExtInfo.setLatestCallRecordId(calledRespDto.getLatestCallRecordId());
                existExtInfo.setLatestCallTime(calledRespDto.getLatestCallTime());
                if (Objects.nonNull(callExtDto)) {
                    existExtInfo.setCallCount(callExtDto.getCallCount());
                    existExtInfo.setCallSuccessCount(callExtDto.getCallSuccessCount());
                }
                updateList.add(existExtInfo);
                continue;
            }
            LeadsExtInfo insertInfo = toLeadsExtInfoByFollowMsg(msg, leadsLib.getId(), customerId);
            insertInfo.setLatestCallRecordId(calledRespDto.getLatestCallRecordId());
            insertInfo.setLatestCallTime(calledRespDto.getLatestCallTime());
            if (Objects.nonNull(callExtDto)) {
                insertInfo.setCallCount(callExtDto.getCallCount());
                insertInfo.setCallSuccessCount(callExtDto.getCallSuccessCount());
            }
            insertList.add(insertInfo);
        }
        log.info("insertOrUpdateByCall: insertList:{}, updateList:{}",
                insertList, updateList);
        if (CollectionUtils.isNotEmpty(insertList)) {
            leadsExtInfoMapper.batchInsert(insertList);
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            leadsExtInfoMapper.batchUpdate(updateList);
        }
    }

    /**
     * Same flow as insertOrUpdateByCall, using SMS aggregates. The message phone's latest SMS id
     * and time go to every lead of the customer, and SMS counts are summed per lead over all of
     * its mobiles.
     */
    private void insertOrUpdateBySms(FollowRecordMsg msg) {
        log.info("insertOrUpdateBySms: msg = {}", msg);
        String customerPhone = msg.getCustomerPhone();
        if (StringUtils.isBlank(customerPhone)) {
            log.warn("insertOrUpdateBySms: 手机号为空, msg = {}", msg);
            return;
        }
        Long bizId = msg.getBizId();
        CustomerLib existCustomerLib = customerLibMapper.selectByMobile(bizId, customerPhone);
        if (existCustomerLib == null) {
            log.warn("insertOrUpdateBySms: 根据手机号查不到查不到客户, bizId:{}, customerPhone:{}",
                    bizId, customerPhone);
            return;
        }
        Map<String, SmsCountRespDto> smsCountMap = getSmsRecordByMobiles(bizId, Sets.newHashSet(customerPhone));
        if (smsCountMap == null || smsCountMap.get(customerPhone) == null) {
            log.warn("insertOrUpdateBySms: 根据手机号查不到查不到短信记录, bizId:{}, customerPhone:{}",
                    bizId, customerPhone);
            return;
        }
        SmsCountRespDto smsCountRespDto = smsCountMap.get(customerPhone);
        Long customerId = existCustomerLib.getId();
        List<LeadsLib> leadsLibList = leadsLibMapper.selectByCustomerId(bizId, customerId);
        if (CollectionUtils.isEmpty(leadsLibList)) {
            log.info("insertOrUpdateBySms: 根据customerId无法查询到线索, bizId:{}, customerIds:{}",
                    bizId, customerId);
            return;
        }
        // Reassigned so staticSms sums over every mobile of these leads.
        smsCountMap = getSmsRecordByMobiles(bizId, getMobileByLeadsId(leadsLibList));

        List<LeadsExtInfo> existLeadsExtInfoList = leadsExtInfoMapper.selectList(
                Wrappers.<LeadsExtInfo>query().eq("biz_id", bizId)
                        .eq("customer_id", customerId)
        );
        Map<Long, LeadsExtInfo> leadsId2InfoMap = existLeadsExtInfoList.stream()
                .collect(Collectors.toMap(LeadsExtInfo::getLeadsId, Function.identity()));

        // 将跟新后的信息入库
        List<LeadsExtInfo> insertList = Lists.newArrayList();
        List<LeadsExtInfo> updateList = Lists.newArrayList();
        for (LeadsLib leadsLib : leadsLibList) {
            LeadsExtDto smsExtDto = staticSms(leadsLib, smsCountMap);
            Long leadsId = leadsLib.getId();
            if (leadsId2InfoMap.containsKey(leadsId)) {
                LeadsExtInfo existExtInfo = leadsId2InfoMap.get(leadsId);
                existExtInfo.setLatestSmsId(smsCountRespDto.getLatestSmsId());
                existExtInfo.setLatestSmsTime(smsCountRespDto.getLatestSmsTime());
                if (Objects.nonNull(smsExtDto)) {
                    existExtInfo.setSmsCount(smsExtDto.getSmsCount());
                    existExtInfo.setSmsSuccessCount(smsExtDto.getSmsSuccessCount());
                }
                updateList.add(existExtInfo);
                continue;
            }
            LeadsExtInfo insertInfo = toLeadsExtInfoByFollowMsg(msg, leadsLib.getId(), customerId);
            insertInfo.setLatestSmsId(smsCountRespDto.getLatestSmsId());
            insertInfo.setLatestSmsTime(smsCountRespDto.getLatestSmsTime());
            if (Objects.nonNull(smsExtDto)) {
                insertInfo.setSmsCount(smsExtDto.getSmsCount());
                insertInfo.setSmsSuccessCount(smsExtDto.getSmsSuccessCount());
            }
            insertList.add(insertInfo);
        }
        log.info("insertOrUpdateBySms: insertList:{}, updateList:{}",
                insertList, updateList);
        if (CollectionUtils.isNotEmpty(insertList)) {
            leadsExtInfoMapper.batchInsert(insertList);
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            leadsExtInfoMapper.batchUpdate(updateList);
        }
    }

    /**
     * Records the latest chat message for every lead of the customers linked to the chat contact.
     * When the message comes from the customer (isFormCustomer equal to 1), the contact is the
     * sender and the received-message fields are also set. Otherwise the contact is the first
     * recipient and only the general latest-chat fields change.
     */
    private void insertOrUpdateByChatMsg(FollowRecordMsg msg) {
        log.info("insertOrUpdateByChatMsg: msg = {}", msg);
        Integer isFromCustomer = msg.getIsFormCustomer();
        if (isFromCustomer == null) {
            log.warn("insertOrUpdateByChatMsg: isFromCustomer 类型错误, msg: {}", msg);
            return;
        }
        Long bizId = msg.getBizId();
        String contactId = null;
        if (NumberUtils.INTEGER_ONE.equals(msg.getIsFormCustomer())) {
            contactId = msg.getFrom();
        } else {
            // This branch needs a non-empty recipient list; get(0) has no guard.
            contactId = msg.getTolist().get(0);
        }
        if (contactId == null) {
            log.info("insertOrUpdateByChatMsg: contactId为空, msg:{}", msg);
            return;
        }
        // A contact id may map to several customers, so leads of all of them are updated.
        List<Long> customerIds = customerLibMapper.selectIdsByBizIdAndContactId(bizId, contactId);
        if (CollectionUtils.isEmpty(customerIds)) {
            log.info("insertOrUpdateByChatMsg: customerIds为空, bizId:{}, contactId:{}",
                    bizId, contactId);
            return;
        }

        List<LeadsLib> leadsLibList = leadsLibMapper.selectByCustomerIds(bizId, customerIds, null);
        if (CollectionUtils.isEmpty(leadsLibList)) {
            log.info("insertOrUpdateByChatMsg: 根据customerId无法查询到线索, bizId:{}, customerIds:{}",
                    bizId, customerIds);
            return;
        }

        List<LeadsExtInfo> existLeadsExtInfoList = leadsExtInfoMapper.selectList(
                Wrappers.<LeadsExtInfo>query().eq("biz_id", bizId)
                        .in("customer_id", customerIds)
        );
        Map<Long, LeadsExtInfo> leadsId2InfoMap = existLeadsExtInfoList.stream()
                .collect(Collectors.toMap(LeadsExtInfo::getLeadsId, Function.identity()));

        // 将跟新后的信息入库
        List<LeadsExtInfo> insertList = Lists.newArrayList();
        List<LeadsExtInfo> updateList = Lists.newArrayList();
        for (LeadsLib leadsLib : leadsLibList) {
            Long customerId = leadsLib.getCustomerId();
            Long leadsId = leadsLib.getId();
            if (leadsId2InfoMap.containsKey(leadsId)) {
                LeadsExtInfo existExtInfo = leadsId2InfoMap.get(leadsId);
                // msgTime is unboxed as epoch milliseconds, so on this path it must be non-null.
                // The new values are written without comparing them to the stored time, so the
                // last processed message wins.
                Date msgTime = new Date(msg.getMsgTime());
                String msgId = msg.getMsgId();
                existExtInfo.setLatestChatMsgId(msgId);
                existExtInfo.setLatestChatTime(msgTime);
                if (NumberUtils.INTEGER_ONE.equals(isFromCustomer)) {
                    existExtInfo.setLatestRecvChatMsgId(msgId);
                    existExtInfo.setLatestRecvChatTime(msgTime);
                }
                updateList.add(existExtInfo);
                continue;
            }
            // For new rows, the chat fields are filled by toLeadsExtInfoByFollowMsg, and only when
            // the message has both a time and an id.
            LeadsExtInfo insertInfo = toLeadsExtInfoByFollowMsg(msg, leadsLib.getId(), customerId);
            insertList.add(insertInfo);
        }
        log.info("insertOrUpdateByChatMsg: insertList:{}, updateList:{}",
                insertList, updateList);
        if (CollectionUtils.isNotEmpty(insertList)) {
            leadsExtInfoMapper.batchInsert(insertList);
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            leadsExtInfoMapper.batchUpdate(updateList);
        }
    }

    /**
     * Builds a new row for a lead with -1 audit users, the current time, a fresh num and tagCount
     * 0. When the message has both a time and an id it also fills the latest-chat fields, plus the
     * received-chat fields when the message came from the customer. The caller sets follow, call
     * or SMS fields afterwards.
     */
    private LeadsExtInfo toLeadsExtInfoByFollowMsg(FollowRecordMsg msg, Long leadsId, Long customerId) {
        Date nowDate = new Date();
        LeadsExtInfo leadsExtInfo = new LeadsExtInfo();
        leadsExtInfo.setBizId(msg.getBizId());
        leadsExtInfo.setNum(idGen.getNum());
        leadsExtInfo.setUpdateBy(-1L);
        leadsExtInfo.setUpdateTime(nowDate);
        leadsExtInfo.setCreateBy(-1L);
        leadsExtInfo.setCreateTime(nowDate);
        leadsExtInfo.setCustomerId(customerId);
        leadsExtInfo.setLeadsId(leadsId);
        if (msg.getMsgTime() != null && StringUtils.isNotBlank(msg.getMsgId())) {
            Date msgTime = new Date(msg.getMsgTime());
            String msgId = msg.getMsgId();
            leadsExtInfo.setLatestChatMsgId(msgId);
            leadsExtInfo.setLatestChatTime(msgTime);
            if (NumberUtils.INTEGER_ONE.equals(msg.getIsFormCustomer())) {
                leadsExtInfo.setLatestRecvChatMsgId(msgId);
                leadsExtInfo.setLatestRecvChatTime(msgTime);
            }
        }
        if (leadsExtInfo.getTagCount() == null) {
            leadsExtInfo.setTagCount(0);
        }
        return leadsExtInfo;
    }

    /**
     * For each lead, gathers the order statistics of every customer number mapped to its customer
     * and sums count, refund and paid amounts. It takes the latest order number and time from the
     * entry with the greatest lastOrderTime. Example: entries (2 orders, paid 300, refund 0, time
     * t1) and (1 order, paid 100, refund 50, time t2 later than t1) give 3, 400, 50 and the second
     * entry's order number and time.
     */
    private List<LeadsExtInfo> convertToEntity(List<OrderStatisticsResp> orderStatisticsResps, Collection<LeadsLib> leadsLibs, Long bizId, List<LeadsExtInfo> dbExtInfo, Map<Long, Set<String>> customerIdMapCustomerNums) {
        if (CollectionUtils.isEmpty(orderStatisticsResps)) {
            return null;
        }
        // Collectors.groupingBy rejects a null key, so every statistics entry must carry a
        // customer number.
        Map<String, List<OrderStatisticsResp>> groupByCustomerNums = orderStatisticsResps.stream().collect(Collectors.groupingBy(OrderStatisticsResp::getCustomerNum));
        Map<Long, LeadsExtInfo> dbLeadsExtMaps = Maps.newHashMap();
        // When the stored rows are null or empty, every lead falls through to the new-row branch
        // below.
        if (CollectionUtils.isNotEmpty(dbExtInfo)) {
            dbLeadsExtMaps = dbExtInfo.stream().collect(Collectors.toMap(LeadsExtInfo::getLeadsId, Function.identity()));
        }

        List<LeadsExtInfo> leadsExtInfoList = Lists.newArrayList();
        for (LeadsLib leadsLib : leadsLibs) {
            Set<OrderStatisticsResp> customerNumsOrderInfo = Sets.newHashSet();
            // A lead whose customer has no entry in the number map ends up with zero totals and
            // null latest-order fields.
            Set<String> customerNums = customerIdMapCustomerNums.get(leadsLib.getCustomerId());
            if (CollectionUtils.isNotEmpty(customerNums)) {
                for (String customerNum : customerNums) {
                    List<OrderStatisticsResp> custoemrStatistic = groupByCustomerNums.get(customerNum);
                    if (CollectionUtils.isNotEmpty(custoemrStatistic)) {
                        customerNumsOrderInfo.addAll(custoemrStatistic);
                    }
                }
            }
            Integer orderCounts = 0;
            Long orderRefundAmount = 0L;
            Long orderPaidAmount = 0L;
            String latestOrderNo = null;
            Date latestOrderDate = null;
            if (CollectionUtils.isNotEmpty(customerNumsOrderInfo)) {
                orderCounts = customerNumsOrderInfo.stream().mapToInt(OrderStatisticsResp::getOrderCount).sum();
                orderRefundAmount = customerNumsOrderInfo.stream().mapToLong(OrderStatisticsResp::getTotalRefundAmount).sum();
                orderPaidAmount = customerNumsOrderInfo.stream().mapToLong(OrderStatisticsResp::getTotalPaidAmount).sum();
                // Comparator.comparing needs a non-null lastOrderTime on every entry being
                // compared.
                OrderStatisticsResp resp = customerNumsOrderInfo.stream().max(Comparator.comparing(OrderStatisticsResp::getLastOrderTime)).orElse(null);
                if (Objects.nonNull(resp)) {
                    if (Objects.nonNull(latestOrderDate) && Objects.nonNull(resp.getLastOrderTime()) && latestOrderDate.after(resp.getLastOrderTime())) {
                        continue;
                    }
                    latestOrderNo = Optional.ofNullable(resp.getLastOrderNo()).orElse(latestOrderNo);
                    latestOrderDate = Optional.ofNullable(resp.getLastOrderTime()).orElse(resp.getLastOrderTime());
                }
            }
            // Leads with a stored row reuse that entity, keeping its id, num and creation audit.
            // New entities have no id, which is how updateLeadsExtInfo tells inserts from updates.
            LeadsExtInfo leadsExtInfo = dbLeadsExtMaps.get(leadsLib.getId());
            if (Objects.isNull(leadsExtInfo)) {
                log.info("当前数据增量线索:leadsId:{}", leadsLib.getId());
                leadsExtInfo = new LeadsExtInfo();
                leadsExtInfo.setCreateBy(-1L);
                leadsExtInfo.setCreateTime(new Date());
                leadsExtInfo.setNum(idGen.getNum());
            }
            leadsExtInfo.setBizId(bizId);
            leadsExtInfo.setLeadsId(leadsLib.getId());
            leadsExtInfo.setCustomerId(leadsLib.getCustomerId());
            // The order fields are always overwritten, so a lead with no matching statistics is
            // reset to zero totals and null latest order.
            leadsExtInfo.setOrderCount(orderCounts);
            leadsExtInfo.setOrderRefundAmount(orderRefundAmount);
            leadsExtInfo.setOrderPaidAmount(orderPaidAmount);
            leadsExtInfo.setLatestOrderNo(latestOrderNo);
            leadsExtInfo.setLatestOrderTime(latestOrderDate);
            leadsExtInfo.setUpdateBy(-1L);
            leadsExtInfo.setUpdateTime(new Date());
            if (leadsExtInfo.getTagCount() == null) {
                leadsExtInfo.setTagCount(0);
            }
            leadsExtInfoList.add(leadsExtInfo);
        }
        return leadsExtInfoList;
    }

    /**
     * Asks the customer center for user and mod follow records of the given customer numbers and
     * returns them keyed by customer number. Any failure is logged and yields an empty map, so
     * callers go on with zero customer-center follow-ups instead of failing.
     */
    private Map<String, List<FollowResp>> getFollowRecordFromCustomerCenter(
            Long bizId,
            Set<String> customerNums
    ) {
        FollowQueryParams followQueryParams = new FollowQueryParams();
        followQueryParams.setFollowTypes(Lists.newArrayList(
                CustomerFollowType.USER_FOLLOW.getValue(),
                CustomerFollowType.MOD_FOLLOW.getValue()
        ));
        followQueryParams.setBizId(bizId);
        followQueryParams.setCustomerNums(Lists.newArrayList(customerNums));
        Map<String, List<FollowResp>> customerCenterFollowMap;
        try {
            customerCenterFollowMap = ccCustomerFollowRecordService.listBatch(followQueryParams);
        } catch (Exception e) {
            log.error("获取跟进记录异常：", e);
            customerCenterFollowMap = Maps.newHashMap();
        }
        return customerCenterFollowMap;
    }

    /**
     * Returns the latest non-null follow time per customer number. The scan starts from epoch
     * zero, so numbers with no records, or only undated ones, get no entry and callers read null
     * for them. Example: times t1, null, t3 with t3 later than t1 give t3.
     */
    private Map<String, Date> getFollowRecord(
            Set<String> customerNums,
            Map<String, List<FollowResp>> followMap
    ) {
        if (CollectionUtils.isEmpty(customerNums)) {
            return Maps.newHashMap();
        }
        if (followMap == null) {
            return Maps.newHashMap();
        }
        Map<String, Date> followTimeMap = Maps.newHashMap();
        for (String customerNum : customerNums) {
            List<FollowResp> followResps = followMap.get(customerNum);
            Date latestFollowTime = new Date(0);
            if (CollectionUtils.isNotEmpty(followResps)) {
                for (FollowResp followResp : followResps) {
                    if (Objects.nonNull(followResp.getFollowTime()) && followResp.getFollowTime().after(latestFollowTime)) {
                        latestFollowTime = followResp.getFollowTime();
                        followTimeMap.put(customerNum, latestFollowTime);
                    }
                }
            }
        }
        return followTimeMap;
    }


    /**
     * Returns the number of follow-record messages stored under any of the lead's five mobile
     * fields, plus the number of distinct user-and-day pairs among its customer-center follow
     * records. Example: 3 messages on mobile and 1 on mobile1, and center records by user 5 twice
     * on one day and once on the next, give 4 + 2 = 6.
     */
    private int getFollowCount(
            LeadsLib leadsLib,
            Map<String, List<FollowRecordMsg>> followCountMap,
            Map<String, List<FollowResp>> customerCenterFollowMap

    ) {
        List<FollowRecordMsg> msgList = Lists.newArrayList();
        if (followCountMap != null) {
            // Each non-blank mobile field adds its list separately, so a number repeated in two
            // fields adds its messages twice.
            if (StringUtils.isNotBlank(leadsLib.getMobile())) {
                msgList.addAll(followCountMap.getOrDefault(leadsLib.getMobile(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(leadsLib.getMobile1())) {
                msgList.addAll(followCountMap.getOrDefault(leadsLib.getMobile1(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(leadsLib.getMobile2())) {
                msgList.addAll(followCountMap.getOrDefault(leadsLib.getMobile2(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(leadsLib.getMobile3())) {
                msgList.addAll(followCountMap.getOrDefault(leadsLib.getMobile3(), Lists.newArrayList()));
            }
            if (StringUtils.isNotBlank(leadsLib.getMobile4())) {
                msgList.addAll(followCountMap.getOrDefault(leadsLib.getMobile4(), Lists.newArrayList()));
            }
        }
        Set<String> activeFollowCountSet = Sets.newHashSet();
        if (customerCenterFollowMap != null) {
            // The customer-center lookup is keyed by leadsLib.getCustomerNum, so a lead without
            // that number gets nothing from this half.
            List<FollowResp> followRespList = customerCenterFollowMap.getOrDefault(leadsLib.getCustomerNum(), Lists.newArrayList());
            if (CollectionUtils.isNotEmpty(followRespList)) {
                for (FollowResp followResp : followRespList) {
                    // The day is formatted as yyyy-MM-dd and appended directly after the user id,
                    // so several records by one user on one day count once.
                    String uniqueKey = followResp.getUserId() +
                            DateUtil.dateToDateString(followResp.getFollowTime(), "yyyy-MM-dd");
                    activeFollowCountSet.add(uniqueKey);
                }
            }
        }
        return msgList.size() + activeFollowCountSet.size();
    }

    /**
     * Returns call aggregates keyed by phone for the given mobiles, or an empty map when bizId is
     * null or there are no mobiles. Collectors.toMap throws if the service returns two entries for
     * the same phone.
     */
    private Map<String, AppCalledRespDto> getCallRecordByMobiles(Long bizId, Set<String> mobiles) {
        if (bizId == null || CollectionUtils.isEmpty(mobiles)) {
            return Maps.newHashMap();
        }
        AppCalledReqDto callRequest = new AppCalledReqDto();
        callRequest.setBizId(bizId);
        callRequest.setPhones(Lists.newArrayList(mobiles));
        callRequest.setUserType(0);
        List<AppCalledRespDto> calledRespDtos = scrmCallService.callCount(callRequest);
        Map<String, AppCalledRespDto> callRecordMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(calledRespDtos)) {
            callRecordMap = calledRespDtos.stream()
                    .collect(Collectors.toMap(AppCalledRespDto::getPhone, a -> a));
        }
        return callRecordMap;
    }

    /**
     * SMS counterpart of getCallRecordByMobiles, returning SMS aggregates keyed by phone and an
     * empty map for a null bizId or no mobiles.
     */
    private Map<String, SmsCountRespDto> getSmsRecordByMobiles(Long bizId, Set<String> mobiles) {
        if (bizId == null || CollectionUtils.isEmpty(mobiles)) {
            return Maps.newHashMap();
        }
        SmsSendReqDto reqDto = new SmsSendReqDto();
        reqDto.setBizId(bizId);
        reqDto.setPhones(Lists.newArrayList(mobiles));
        List<SmsCountRespDto> smsCountRespDtos = scrmSmsService.smsCount(reqDto);
        Map<String, SmsCountRespDto> smsRecordMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(smsCountRespDtos)) {
            smsRecordMap = smsCountRespDtos.stream()
                    .collect(Collectors.toMap(SmsCountRespDto::getPhone, a -> a));
        }
        return smsRecordMap;
    }

    /**
     * 需要单独设置私信信息 （contactId）
     */
    private Map<String, ChatMsgRespDto> getChatMsgByCustomerNums(Long bizId, Set<String> customerNums) {
        if (bizId == null || CollectionUtils.isEmpty(customerNums)) {
            return Maps.newHashMap();
        }
        Map<String, String> customerNum2ContactIdMap = customerLibMapper
                .queryContactIdByCustomerNum(bizId, customerNums);
        Set<String> contactIds = customerNum2ContactIdMap.values().stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(contactIds)) {
            log.warn("getChatMsgByCustomerIds: contactIds为空，bizId:{}, customerNums:{}",
                    bizId, customerNums);
            return Maps.newHashMap();
        }
        List<ChatMsgRespDto> chatMsgRespDtos = scrmChatMsgService.queryChatMsgByContactId(
                bizId, Lists.newArrayList(contactIds)
        );
        if (CollectionUtils.isEmpty(chatMsgRespDtos)) {
            log.warn("getChatMsgByCustomerIds: chatMsgRespDtos为空，bizId:{}, customerNums:{}",
                    bizId, customerNums);
            return Maps.newHashMap();
        }
        // contactId -> 最近一次消息信息
        Map<String, ChatMsgRespDto> chatMsgMap = chatMsgRespDtos.stream()
                .collect(Collectors.toMap(ChatMsgRespDto::getContactId,
                        a -> a,
                        (k, v) -> v));
        Map<String, ChatMsgRespDto> resultMap = Maps.newHashMap();

        for (String customerNum : customerNums) {
            if (customerNum2ContactIdMap.containsKey(customerNum)) {
                String contactId = customerNum2ContactIdMap.get(customerNum);
                if (chatMsgMap.containsKey(contactId)) {
                    resultMap.put(customerNum, chatMsgMap.get(contactId));
                }
            }
        }
        return resultMap;
    }

    /**
     * Sums call and success counts over the lead's mobiles and keeps the record id of the mobile
     * with the latest call time, the first seen winning a tie. Mobiles without data are skipped,
     * so a lead with no call data gets zero counts, null time and an empty record id, which the
     * callers then write. Example: A with 3 calls, 1 success, latest t1 and B with 2 calls, 2
     * successes, latest t2 later than t1 give 5, 3, t2 and B's record id.
     */
    private LeadsExtDto staticCall(LeadsLib leadsLib, Map<String, AppCalledRespDto> callRecordMap) {
        if (leadsLib == null) {
            return null;
        }
        // Reuses the batch helper on a one-element list, so the primary mobile is always in the
        // set.
        Set<String> mobiles = getMobileByLeadsId(Lists.newArrayList(leadsLib));
        if (CollectionUtils.isEmpty(mobiles)) {
            return null;
        }
        AtomicInteger callCount = new AtomicInteger(0);
        AtomicInteger callSuccessCount = new AtomicInteger(0);
        Date latestCallTime = null;
        String latestCallRecordId = "";
        for (String mobile : mobiles) {
            AppCalledRespDto dto = callRecordMap.get(mobile);
            if (dto == null) {
                continue;
            }
            callCount.addAndGet(dto.getCallCount());
            callSuccessCount.addAndGet(dto.getSuccessCount());
            Date callTime = dto.getLatestCallTime();
            if (latestCallTime == null || callTime.after(latestCallTime)) {
                latestCallTime = callTime;
                latestCallRecordId = dto.getLatestCallRecordId();
            }
        }

        LeadsExtDto extDto = new LeadsExtDto();
        extDto.setCallCount(callCount.get());
        extDto.setCallSuccessCount(callSuccessCount.get());
        extDto.setLatestCallTime(latestCallTime);
        extDto.setLatestCallRecordId(latestCallRecordId);
        return extDto;
    }

    /**
     * SMS counterpart of staticCall. It sums SMS and success counts over the lead's mobiles and
     * keeps the SMS id with the latest send time. A lead with no SMS data yields zeros, null time
     * and an empty id.
     */
    private LeadsExtDto staticSms(LeadsLib leadsLib, Map<String, SmsCountRespDto> smsCountMap) {
        if (leadsLib == null) {
            return null;
        }
        Set<String> mobiles = getMobileByLeadsId(Lists.newArrayList(leadsLib));
        if (CollectionUtils.isEmpty(mobiles)) {
            return null;
        }
        AtomicInteger smsCount = new AtomicInteger(0);
        AtomicInteger smsSuccessCount = new AtomicInteger(0);
        Date latestCallTime = null;
        String latestCallRecordId = "";
        for (String mobile : mobiles) {
            SmsCountRespDto dto = smsCountMap.get(mobile);
            if (dto == null) {
                continue;
            }
            smsCount.addAndGet(dto.getSmsCount());
            smsSuccessCount.addAndGet(dto.getSmsSuccessCount());
            Date smsTime = dto.getLatestSmsTime();
            if (latestCallTime == null || smsTime.after(latestCallTime)) {
                latestCallTime = smsTime;
                latestCallRecordId = dto.getLatestSmsId();
            }
        }

        LeadsExtDto extDto = new LeadsExtDto();
        extDto.setSmsCount(smsCount.get());
        extDto.setSmsSuccessCount(smsSuccessCount.get());
        extDto.setLatestSmsTime(latestCallTime);
        extDto.setLatestSmsId(latestCallRecordId);
        return extDto;
    }

    /**
     * Collects the distinct mobile numbers of the given leads. The primary mobile is added even
     * when blank or null, so the result has at least one element whenever the list has a lead.
     * mobile1 to mobile4 are added only when not blank.
     */
    private Set<String> getMobileByLeadsId(List<LeadsLib> leadsLibs) {
        if (CollectionUtils.isEmpty(leadsLibs)) {
            return Sets.newHashSet();
        }
        Set<String> mobiles = Sets.newHashSet();
        for (LeadsLib leadsLib : leadsLibs) {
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
        return mobiles;
    }

    @Override
    public void updateTagCount(Long bizId, List<Long> leadsIds) {
        log.info("updateTagCount, bizId:{}, leadsIds: {}",
                bizId, leadsIds);
        if (bizId == null || CollectionUtils.isEmpty(leadsIds)) {
            log.info("updateTagCount: 传入为空, bizId:{}, leadsIds:{}",
                    bizId, leadsIds);
            return;
        }
        List<LeadsExtInfo> extInfoList = leadsExtInfoMapper.queryAllLeadsIds(bizId, leadsIds);
        if (CollectionUtils.isEmpty(extInfoList)) {
            log.info("updateTagCount, query extInfoList is empty,  leadsIds: {}", leadsIds);
            return;
        }
        Map<Long, LeadsExtInfo> extInfoMap =
                extInfoList.stream().collect(Collectors.toMap(LeadsExtInfo::getLeadsId, a -> a));

        List<LeadsTag> tagList = leadsTagMapper.getByLeasIds(bizId, leadsIds);
        Map<Long, Set<String>> leadsTagMap = tagList.stream().collect(Collectors.groupingBy(LeadsTag::getLeadsId,
                Collectors.mapping(LeadsTag::getTagId, Collectors.toSet())));
        // Leads are loaded only to fill customerId on new rows; a lead not returned here gets a
        // new row without a customer id.
        List<LeadsLib> leadsLibs = leadsLibMapper.getByIds(bizId, leadsIds);
        Map<Long, LeadsLib> leadMap = leadsLibs.stream().collect(Collectors.toMap(LeadsLib::getId, a -> a));
        List<LeadsExtInfo> addExtInfos = Lists.newArrayList();
        List<LeadsExtInfo> updateExtInfos = Lists.newArrayList();
        for (Long leadsId : leadsIds) {
            Set<String> tags = leadsTagMap.get(leadsId);
            if (extInfoMap.containsKey(leadsId)) {
                LeadsExtInfo extInfo = extInfoMap.get(leadsId);
                // A lead with no tags counts as 0, so removing its last tag writes 0 to the row.
                int tagCount = 0;
                if (CollectionUtils.isNotEmpty(tags)) {
                    tagCount = tags.size();
                }
                boolean isUpdate = true;
                // The Integer is unboxed for the comparison; an unchanged count keeps the row out
                // of the update list.
                if (extInfo.getTagCount() != null
                        && extInfo.getTagCount() == tagCount) {
                    isUpdate = false;
                }
                extInfo.setTagCount(tagCount);
                if (isUpdate) {
                    updateExtInfos.add(extInfo);
                }
                continue;
            }
            LeadsExtInfo eInfo = new LeadsExtInfo();
            eInfo.setNum(idGen.getNum());
            eInfo.setBizId(bizId);
            eInfo.setLeadsId(leadsId);
            if (CollectionUtils.isNotEmpty(tags)) {
                eInfo.setTagCount(tags.size());
            }else {
                eInfo.setTagCount(0);
            }
            eInfo.setCreateBy(-1L);
            eInfo.setCreateTime(new Date());
            eInfo.setUpdateBy(-1L);
            eInfo.setUpdateTime(new Date());
            if (leadMap.containsKey(leadsId)) {
                LeadsLib leadsLib = leadMap.get(leadsId);
                eInfo.setCustomerId(leadsLib.getCustomerId());
            }
            addExtInfos.add(eInfo);
        }
        log.info("updateTagCount, addExtInfos:{}, updateExtInfos:{}",
                addExtInfos, updateExtInfos);
        if (CollectionUtils.isNotEmpty(addExtInfos)) {
            leadsExtInfoMapper.batchInsert(addExtInfos);
        }
        if (CollectionUtils.isNotEmpty(updateExtInfos)) {
            leadsExtInfoMapper.batchUpdate(updateExtInfos);
        }

    }

    @Override
    public void updateLeadExtInfoCallInfo(CallRecord record) {
        log.info("updateLeadExtInfoCallInfo: record = {}", record);
        if (record == null || record.getBizId() == null || StringUtils.isBlank(record.getCustomerPhone())) {
            log.warn("updateLeadExtInfoCallInfo: 通话记录、商户或手机号为空, record = {}", record);
            return;
        }
        Long bizId = record.getBizId();
        String customerPhone = record.getCustomerPhone();
        CustomerLib existCustomerLib = customerLibMapper.selectByMobile(bizId, customerPhone);
        if (existCustomerLib == null) {
            log.warn("updateLeadExtInfoCallInfo: 根据手机号查不到客户, bizId:{}, customerPhone:{}", bizId, customerPhone);
            return;
        }
        Long customerId = existCustomerLib.getId();
        List<LeadsLib> leadsLibList = leadsLibMapper.selectByCustomerId(bizId, customerId);
        if (CollectionUtils.isEmpty(leadsLibList)) {
            log.info("updateLeadExtInfoCallInfo: 根据customerId无法查询到线索, bizId:{}, customerId:{}", bizId, customerId);
            return;
        }
        Map<Long, LeadsExtInfo> leadsId2InfoMap = leadsExtInfoMapper.selectList(
                Wrappers.<LeadsExtInfo>query().eq("biz_id", bizId).eq("customer_id", customerId)
        ).stream().collect(Collectors.toMap(LeadsExtInfo::getLeadsId, Function.identity(), (a, b) -> a));
        // The call time falls back to the record's creation time when it has no start time. If
        // both are null, counts still change but the latest call fields are left alone.
        Date callTime = record.getStartTime() != null ? record.getStartTime() : record.getCreateTime();
        int successCount = NumberUtils.INTEGER_ONE.equals(record.getStatus()) ? 1 : 0;

        // 每条通话记录只计一次：最近通话已是这条记录的线索不再累加
        List<LeadsExtInfo> insertList = Lists.newArrayList();
        List<LeadsExtInfo> updateList = Lists.newArrayList();
        for (LeadsLib leadsLib : leadsLibList) {
            LeadsExtInfo extInfo = leadsId2InfoMap.get(leadsLib.getId());
            // A lead whose stored latest call record id already equals this record's num is
            // skipped, so reprocessing the record that became latest does not count it again.
            if (extInfo != null && StringUtils.isNotBlank(record.getNum())
                    && record.getNum().equals(extInfo.getLatestCallRecordId())) {
                continue;
            }
            if (extInfo == null) {
                // New rows start their counters at 0 so the increments below give 1, and 1 or 0
                // successes.
                extInfo = new LeadsExtInfo();
                extInfo.setNum(idGen.getNum());
                extInfo.setBizId(bizId);
                extInfo.setLeadsId(leadsLib.getId());
                extInfo.setCustomerId(customerId);
                extInfo.setTagCount(0);
                extInfo.setCallCount(0);
                extInfo.setCallSuccessCount(0);
                extInfo.setCreateBy(-1L);
                extInfo.setCreateTime(new Date());
                insertList.add(extInfo);
            } else {
                updateList.add(extInfo);
            }
            // Null counters on stored rows are treated as 0 before adding.
            extInfo.setCallCount(Optional.ofNullable(extInfo.getCallCount()).orElse(0) + 1);
            extInfo.setCallSuccessCount(Optional.ofNullable(extInfo.getCallSuccessCount()).orElse(0) + successCount);
            // A call at exactly the stored latest time also replaces the latest record id, so
            // among equal times the last processed record wins.
            if (callTime != null && (extInfo.getLatestCallTime() == null || !callTime.before(extInfo.getLatestCallTime()))) {
                extInfo.setLatestCallTime(callTime);
                extInfo.setLatestCallRecordId(record.getNum());
            }
            extInfo.setUpdateBy(-1L);
            extInfo.setUpdateTime(new Date());
        }
        log.info("updateLeadExtInfoCallInfo: insertList:{}, updateList:{}", insertList, updateList);
        // As elsewhere, inserts go first. A lead appears in at most one list, and skipped leads in
        // neither.
        if (CollectionUtils.isNotEmpty(insertList)) {
            leadsExtInfoMapper.batchInsert(insertList);
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            leadsExtInfoMapper.batchUpdate(updateList);
        }
    }
}
