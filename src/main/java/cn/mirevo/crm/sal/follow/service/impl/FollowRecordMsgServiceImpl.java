/*
 * Processes follow-up messages (WeWork chat, outbound call, SMS, active follow) for a business and
 * reads the stored records back by phone number. onReceive first checks that the business exists
 * and has CRM turned on, then sends each message to a handler by its type. The chat, call and SMS
 * handlers check the business's config and build a composite key with buildKey. handleMsg then
 * holds a Redis lock on that key while writeMsg indexes the message into Elasticsearch,
 * refreshFollowRecord updates the lead and its binding row, and the lead extension info is
 * updated. The two search methods query the same index, filtered by business and phone and
 * optionally by user, and return either a count of records or the records themselves, grouped by
 * phone.
 */
package cn.mirevo.crm.sal.follow.service.impl;

import cn.mirevo.crm.common.dto.follow.FollowRecordMsg;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.common.utils.JacksonUtils;
import cn.mirevo.crm.common.utils.RedisDistributedLock;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.service.FollowRecordMsgService;
import cn.mirevo.crm.sal.leads.service.LeadsExtInfoService;
import cn.mirevo.customer.center.dto.resp.CustomerMobileNumResp;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.scrm.common.enums.FollowRecordMsgType;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.ActionListener;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FollowRecordMsgServiceImpl implements FollowRecordMsgService {
    private static final Logger log = LoggerFactory.getLogger(FollowRecordMsgServiceImpl.class);

    @Autowired
    private RedisDistributedLock redisLock;
    @Autowired
    private RestHighLevelClient restHighLevelClient;
    /**
     * Index name from configuration, shared by writeMsg and both search methods; every document
     * uses type "doc".
     */
    @Value("${scrm.elasticsearch.crmFollowRecordIndex}")
    private String index;
    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private CustomerLibMapper customerLibMapper;
    @Autowired
    private LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private LeadsExtInfoService leadsExtInfoService;

    @Override
    public void onReceive(FollowRecordMsg msg) {

        // The checks below run in order and each returns on failure; a business whose open-CRM
        // flag is null counts the same as 0, meaning CRM is off.
        if (msg == null) {
            log.error("onReceive: msg is null");
            return;
        }
        BizSimpleDto biz = scrmBizService.getById(msg.getBizId());
        if (biz == null) {
            log.warn("onReceive: 无效的商户:{}", msg);
            return;
        }
        if (biz.getIsOpenCrm() == null || biz.getIsOpenCrm() == 0) {
            log.warn("onReceive: 该企业未开通CRM功能, msg:{}", msg);
            return;
        }

        // An unrecognised type value maps to null here and the message is dropped before any
        // handler runs.
        FollowRecordMsgType type = FollowRecordMsgType.getType(msg.getFollowRecordMsgType());
        if (type == null) {
            log.error("onReceive: type is null，未知类型, msg:{}", msg);
            return;
        }
        switch (type) {
            case WEWORK_CHAT:
                handleWeworkChat(msg);
                break;
            case CALL:
                handleCall(msg);
                break;
            case SMS:
                handleSms(msg);
                break;
            case ACTIVE_FOLLOW:
                handleFollow(msg);
                break;
            default:
                log.error("onReceive: default, msg:{}", msg);
        }

        // For every type except ACTIVE_FOLLOW, the extension info is written after the handler
        // returns, even when the handler exited early because the message was invalid or its type
        // is not counted in config.
        if (FollowRecordMsgType.ACTIVE_FOLLOW.getValue() != type.getValue()) {
            leadsExtInfoService.insertOrUpdateByFollowRecordMsg(msg);
        }

        log.info("onReceive: followRecordMsg={}", msg);
    }

    /**
     * 企业微信聊天记录
     * 待确认
     * 微信对应哪个手机号
     *
     * @param msg
     */
    private void handleWeworkChat(FollowRecordMsg msg) {
        // A message that fails the chat check is dropped before any lookup.
        if (!msg.isWeworkValidate()) {
            log.warn("handleWeworkChat: 消息error, msg:{}", msg);
            return;
        }
        String corpId = msg.getCorpId();
        Long bizId = msg.getBizId();
        boolean isWework = sysConfigService.isWeworkChatAsFollowCount(bizId);
        if (!isWework) {
            log.warn("handleWeworkChat: 跟进动作未设置企业微信聊天，corpId:{},bizId:{}", corpId, bizId);
            return;
        }
        // Only the first recipient is treated as the external contact; the phone numbers are
        // resolved from that contact ID.
        String weworkContactId = msg.getTolist().get(0);
        List<CustomerMobileNumResp> mobileList = ccCustomerNumService.getMobileNumByContactId(bizId, weworkContactId);
        if (CollectionUtils.isEmpty(mobileList)) {
            log.warn("handleWeworkChat: 根据contactId无法查询到手机号, bizId:{},weworkContactId:{}", bizId, weworkContactId);
            return;
        }
        String weworkUserId = msg.getFrom();
        Long userId = scrmUserService.getUserIdByWeworkUserId(bizId, weworkUserId);
        // A null or negative user ID means the WeWork sender could not be matched to a user, so
        // nothing is recorded.
        if (userId == null || userId < 0) {
            log.warn("handleWeworkChat: 根据发送人无法查询到当前用户, bizId:{},weworkUserId:{}", bizId, weworkUserId);
            return;
        }
        // One contact may have several numbers. The same msg object is changed on each pass and
        // sent through handleMsg once per number. The lock and document key use num while
        // customerPhone holds the mobile, so a contact with two numbers gives two separate
        // documents.
        for (CustomerMobileNumResp resp : mobileList) {
            String mobile = resp.getMobile();
            String num = resp.getNum();
            msg.setCustomerPhone(mobile);
            msg.setUserId(userId);
            log.info("handleWeworkChat: bizId:{}, mobile:{},userId:{},num:{}", bizId, mobile, userId, num);
            String key = buildKey(msg.getFollowRecordMsgType(), userId, num, msg.getCreateDate());
            handleMsg(msg, key);
        }
    }

    /**
     * 外呼
     *
     * @param msg
     */
    private void handleCall(FollowRecordMsg msg) {
        // Calls only count when the business has call follow-up enabled; the key uses the phone
        // and user already on the message.
        if (!msg.isCallValidate()) {
            log.error("handleCall: 消息error, msg:{}", msg);
            return;
        }
        Long bizId = msg.getBizId();
        boolean isCall = sysConfigService.isCallAsFollowCount(bizId);
        if (!isCall) {
            log.warn("handleCall: 跟进动作未设置外呼，bizId:{}", bizId);
            return;
        }
        String key = buildKey(msg.getFollowRecordMsgType(), msg.getUserId(), msg.getCustomerPhone(), msg.getCreateDate());
        handleMsg(msg, key);
    }

    /**
     * 短信
     *
     * @param msg
     */
    private void handleSms(FollowRecordMsg msg) {
        // Same flow as handleCall, gated by the SMS setting; the type value in the key keeps SMS
        // and call records for the same phone apart.
        if (!msg.isSmsValidate()) {
            log.error("handleSms: 消息error, msg:{}", msg);
            return;
        }
        Long bizId = msg.getBizId();
        boolean isSms = sysConfigService.isSmsAsFollowCount(bizId);
        if (!isSms) {
            log.warn("handleSms: 跟进动作未设置短信，bizId:{}", bizId);
            return;
        }
        String key = buildKey(msg.getFollowRecordMsgType(), msg.getUserId(), msg.getCustomerPhone(), msg.getCreateDate());
        handleMsg(msg, key);
    }

    /**
     * Active follow-ups take no lock, make no index write and do no binding refresh; only the
     * follow info is updated.
     */
    private void handleFollow(FollowRecordMsg msg) {
        log.info("handleFollow: msg:{}", msg);

        leadsExtInfoService.insertOrUpdateFollowInfo(msg);
    }

    /**
     * Joins the parts with underscores, and a null part becomes "null". For example, type 2, user
     * 15, phone "P" and date "D" give "2_15_P_D". Messages that share all four values share one
     * lock and one document ID, so the later write replaces the earlier one.
     */
    private String buildKey(Integer type, Long userId, String phone, String date) {
        return type + "_" + userId + "_" + phone + "_" + date;
    }

    /**
     * The lock covers a single key, so different phones or users are processed in parallel.
     */
    private void handleMsg(FollowRecordMsg msg, String key) {
        // 加锁
        redisLock.lock(key, 3, 60L, 3000L);
        // The steps run in this order. An exception in any step is logged and swallowed, and the
        // later steps are skipped. The finally block releases the lock on every path. writeMsg
        // only submits an asynchronous request, so the lock does not cover the index write
        // finishing.
        try {
            // to es
            writeMsg(msg, key);
            // update crm_leads_binding_info
            refreshFollowRecord(msg.getBizId(), msg.getUserId(), msg.getCustomerPhone());
            // update lead ext info
            leadsExtInfoService.updateFollowCount(msg);
        } catch (Exception e) {
            log.error("处理消息异常，e = ", e);
        } finally {
            redisLock.unlock(key);
        }
    }

    /**
     * 写入es
     *
     * @param msg
     * @param key
     */
    @Override
    public void writeMsg(FollowRecordMsg msg, String key) {

        // Using the key as the document ID makes a repeated key overwrite the existing document
        // instead of adding a second one.
        IndexRequest indexRequest = new IndexRequest(index, "doc", key);
        try {
            // The timestamp is set on the caller's msg before serialising, so the stored JSON and
            // the caller's object carry the same value.
            msg.setLastTimeStamp(System.currentTimeMillis());
            indexRequest.source(JacksonUtils.getInstance().writeValueAsString(msg), XContentType.JSON);
        } catch (JsonProcessingException e) {
            // A serialisation failure is only logged, and the method still goes on to the
            // asynchronous call.
            log.error("writeMsg: e: ", e);
        }
        // The result arrives on a client thread and is only logged; callers, including handleMsg,
        // are never told whether indexing succeeded.
        restHighLevelClient.indexAsync(indexRequest, new ActionListener<IndexResponse>() {
            @Override
            public void onResponse(IndexResponse indexResponse) {
                log.info("insert success, key:{}", key);
            }

            @Override
            public void onFailure(Exception e) {
                log.info("insert failed, key:{}", key, e);
            }
        });
    }

    /**
     * 查询线索跟进次数 根据手机号、userId
     * 返回结构
     * {"13300000000":3, "13500000000":1}
     *
     * @param mobiles
     * @param userId
     * @param bizId
     * @return
     */
    @Override
    public Map<String, Long> searchFollowRecord(List<String> mobiles, Long userId, Long bizId) {
        // Builds a map from phone to record count for one business, optionally limited to one
        // user.
        log.info("searchFollowRecord: mobiles:{}, userId:{}, bizId:{}", mobiles, userId, bizId);
        // An empty or null phone list returns an empty map without querying the index.
        if (CollectionUtils.isEmpty(mobiles)) {
            log.warn("searchFollowRecord: 输入参数错误, mobiles:{}, userId:{}", mobiles, userId);
            return Maps.newHashMap();
        }

        // 关键字查询
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId))
                .must(QueryBuilders.termsQuery("customerPhone.keyword", mobiles));
        // Without a user ID, records from all users of the business are counted together.
        if (userId != null) {
            queryBuilder.must(QueryBuilders.termQuery("userId", userId));
        }


        // 查询请求
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.types("doc");

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // At most 10000 hits are read in this one request, so counts only reflect the returned
        // hits.
        searchSourceBuilder.size(10000);
        searchRequest.source(searchSourceBuilder);

        log.info("searchFollowRecord: searchSourceBuilder:{}", searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            // Any failure, I/O or otherwise, leaves the response null, and the caller gets an
            // empty map instead of an exception.
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("searchFollowRecord: Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        } catch (Exception e) {
            log.error("searchFollowRecord: Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }

        if (searchResponse == null) {
            log.info("searchFollowRecord: searchResponse is null, mobiles:{}, userId:{},bizId:{}",
                    mobiles, userId, bizId);
            return Maps.newHashMap();
        }

        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        // No matches returns an empty, mutable map, the same as the other early exits.
        if (searchHits.length == 0) {
            log.info("searchFollowRecord: searchHits.length == 0, mobiles:{}, userId:{},bizId:{}",
                    mobiles, userId, bizId);
            return Maps.newHashMap();
        }

        List<String> msgList = Lists.newArrayList();
        // Each hit's stored JSON is parsed back into a message, and only its customerPhone is kept
        // for counting.
        for (SearchHit searchHit : searchHits) {
            String sourceAsString = searchHit.getSourceAsString();
            FollowRecordMsg msg = JSON.parseObject(sourceAsString, FollowRecordMsg.class);
            msgList.add(msg.getCustomerPhone());
        }

        // For example, hits for phones A, A and B give {A=2, B=1}. A requested phone with no hits
        // is absent from the map rather than mapped to 0.
        return msgList.stream()
                .collect(Collectors.groupingBy(p -> p, Collectors.counting()));
    }

    @Override
    public Map<String, List<FollowRecordMsg>> searchFollowRecordMap(List<String> mobiles, Long userId, Long bizId) {
        // Same query, size limit and failure handling as searchFollowRecord, but returns the full
        // records.
        log.info("searchFollowRecord: mobiles:{}, userId:{}, bizId:{}", mobiles, userId, bizId);
        // Empty input gives an empty map with no query sent.
        if (CollectionUtils.isEmpty(mobiles)) {
            log.warn("searchFollowRecord: 输入参数错误, mobiles:{}, userId:{},bizId:{}", mobiles, userId, bizId);
            return Maps.newHashMap();
        }

        // 关键字查询
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId))
                .must(QueryBuilders.termsQuery("customerPhone.keyword", mobiles));
        if (userId != null) {
            queryBuilder.must(QueryBuilders.termQuery("userId", userId));
        }


        // 查询请求
        SearchRequest searchRequest = new SearchRequest(index);
        // The "doc" type matches the type used by writeMsg when indexing.
        searchRequest.types("doc");

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.size(10000);
        searchRequest.source(searchSourceBuilder);

        log.info("searchFollowRecord: searchSourceBuilder:{}", searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            // As in searchFollowRecord, every exception becomes a null response and then an empty
            // map.
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("searchFollowRecord: Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        } catch (Exception e) {
            log.error("searchFollowRecord: Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }

        if (searchResponse == null) {
            log.info("searchFollowRecord: searchResponse is null, mobiles:{}, userId:{}, bizId:{}",
                    mobiles, userId, bizId);
            return Maps.newHashMap();
        }

        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        if (searchHits.length == 0) {
            log.info("searchFollowRecord: searchHits.length == 0, mobiles:{}, userId:{},bizId:{}",
                    mobiles, userId, bizId);
            return Maps.newHashMap();
        }

        // Records are collected in hit order, and that order is kept inside each phone's list.
        List<FollowRecordMsg> msgList = Lists.newArrayList();
        for (SearchHit searchHit : searchHits) {
            String sourceAsString = searchHit.getSourceAsString();
            FollowRecordMsg msg = JSON.parseObject(sourceAsString, FollowRecordMsg.class);
            msgList.add(msg);
        }

        // Groups by customerPhone, so two records for phone A and one for B give {A=[r1, r2],
        // B=[r3]}.
        return msgList.stream()
                .collect(Collectors.groupingBy(msg -> msg.getCustomerPhone()));
    }

    /**
     * Updates the lead that matches the phone, and its binding row for this user, after a counted
     * follow-up.
     */
    private void refreshFollowRecord(Long bizId, Long userId, String mobile) {
        log.info("refreshFollowRecord: bizId:{},userId:{}, mobile:{}", bizId, userId, mobile);
        // Missing business or phone, or a user ID below 1, skips the database work. Call and SMS
        // messages reach here with whatever userId they carried.
        if (bizId == null || userId == null || userId < 1 || StringUtils.isBlank(mobile)) {
            log.warn("refreshFollowRecord: 参数错误，bizId:{}, userId:{}, mobile:{}", bizId, userId, mobile);
            return;
        }
        // 是否是线索绑定人
        CustomerLib customer = customerLibMapper.selectByMobile(bizId, mobile);
        if (customer == null) {
            log.warn("refreshFollowRecord: customer not found, bizId={}, mobile={}", bizId, mobile);
            return;
        }
        String cutomerNum = customer.getCustomerNum();
        if (StringUtils.isBlank(cutomerNum)) {
            log.warn("refreshFollowRecord: customerNum not found, bizId={}, mobile={}", bizId, mobile);
            return;
        }
        LeadsLib leadsLib = leadsLibMapper.getByCustomerNum(bizId, cutomerNum, null);
        if (leadsLib == null) {
            log.warn("refreshFollowRecord: leadsLib not found, bizId={}, mobile={}, cutomerNum:{}", bizId, mobile, cutomerNum);
            return;
        }
        // 更新是否跟进
        leadsLibMapper.updateIsFollowedById(leadsLib.getId());

        // The query filters on business, lead and bound user; MyBatis-Plus selectOne expects at
        // most one matching row.
        LeadsBindingInfo bindInfo = leadsBindingInfoMapper.selectOne(Wrappers.<LeadsBindingInfo>query()
                .eq("biz_id", bizId)
                .eq("leads_id", leadsLib.getId())
                .eq("binding_user_id", userId));

        if (bindInfo == null) {
            log.warn("refreshFollowRecord: bindInfo not found, bizId={}, mobile={}, userId:{}, leadsId:{}",
                    bizId, mobile, userId, leadsLib.getId());
            return;
        }

        // Confirms the row's bound user is this user before the rate fields are changed.
        if (!userId.equals(bindInfo.getBindingUserId())) {
            log.warn("refreshFollowRecord: 不是线索绑定人, bizId={}, mobile={}, userId:{}, leadsId:{}",
                    bizId, mobile, userId, leadsLib.getId());
            return;
        }
        Date latestFollowTime = bindInfo.getLatestFollowTime();
        // Limits the refresh to once per calendar day per binding. If the latest follow time was
        // earlier today, the call returns here; if it was yesterday or null, the refresh goes
        // ahead.
        if (latestFollowTime != null && DateUtil.isTheSameDay(latestFollowTime, new Date())) {
            log.info("refreshFollowRecord: 当天已经刷新过, userId:{}, leadsLib.id={}", userId, leadsLib.getId());
            return;
        }
        log.info("refreshFollowRecord: 刷新跟进记录频次, userId:{}, leadsLib.id={}", userId, leadsLib.getId());
        // 刷新跟进记录
        leadsBindingInfoMapper.updateFollowRateRemainDays(leadsLib.getBizId(), leadsLib.getId(), userId);
        // 更新表中是否跟进 字段
        leadsLibMapper.updateIsFollowedById(leadsLib.getId());
    }
}
