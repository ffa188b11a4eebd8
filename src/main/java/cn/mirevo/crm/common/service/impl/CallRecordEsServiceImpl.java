/*
 * Answers call-record statistics for one business by searching an Elasticsearch index whose name
 * is the configured base name, an underscore and the business id. Each public method checks that
 * index with indexExists before searching, and returns zero, an empty response or an empty list
 * when it is missing. Otherwise it builds a bool query plus aggregations, runs a size-zero search
 * through the high-level REST client and reads only the aggregation results. A search IOException
 * is logged and handled like an absent response. The grouped methods warn when a terms aggregation
 * reports left-out or uncertain buckets.
 */
package cn.mirevo.crm.common.service.impl;

import cn.mirevo.crm.common.dto.jyxb.CallStatisticResp;
import cn.mirevo.crm.common.dto.jyxb.CustomerCallStatisticData;
import cn.mirevo.crm.common.dto.jyxb.Mobile2UserId;
import cn.mirevo.crm.common.dto.jyxb.SpecifyBindingUserCallDto;
import cn.mirevo.crm.common.service.CallRecordEsService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.ParsedFilter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.ParsedCardinality;
import org.elasticsearch.search.aggregations.metrics.sum.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.tophits.ParsedTopHits;
import org.elasticsearch.search.aggregations.metrics.valuecount.ParsedValueCount;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CallRecordEsServiceImpl implements CallRecordEsService {

    private static final Logger log = LoggerFactory.getLogger(CallRecordEsServiceImpl.class);

    /**
     * Base index name. Each business has its own index named base_bizId, built the same way by
     * indexExists and getIndex, so the two must stay in step.
     */
    @Value("${scrm.elasticsearch.callRecordIndex}")
    private String index;

    @Autowired
    private RestHighLevelClient client;
    /**
     * Used only for the existence check, separately from the REST client that runs the searches.
     */
    @Autowired
    private IndicesAdminClient indicesAdminClient;

    /**
     * Asks the admin client whether the per-business index exists and blocks on actionGet for the
     * answer. Any exception is logged and reported as a missing index, so a cluster failure here
     * makes callers return their empty result instead of throwing.
     */
    private boolean indexExists(Long bizId) {
        IndicesExistsRequest indicesExistsRequest = new IndicesExistsRequest(index + "_" + bizId);
        try {
            IndicesExistsResponse response = indicesAdminClient.exists(indicesExistsRequest).actionGet();
            return response.isExists();
        } catch (Exception e) {
            log.error("Failed query indexExists from Elastic Search.", e);
            return false;
        }
    }

    /**
     * Counts distinct customer phone numbers this user called in [startTime, endTime), optionally
     * only calls with status 1. The number comes from a cardinality aggregation, so it is an
     * estimate, close to exact below the precision threshold of 10000. Returns 0 when the index is
     * missing, the search fails or the aggregation is absent. A null userId or a bad window throws
     * IllegalArgumentException before any search.
     */
    @Override
    public Long queryCustomerCallCountByTimes(Long bizId, Long userId, Date startTime, Date endTime, boolean ifOnlySuccess) {
        log.info("queryCustomerCallCountByTimes with userId={}, startTime={}, endTime={}, ifOnlySuccess={}", userId, startTime, endTime, ifOnlySuccess);
        Preconditions.checkArgument(Objects.nonNull(userId), "userId 不能为空");
        // before() is strict, so equal times are rejected too: a window from 10:00 to 10:00 throws
        // instead of returning 0.
        Preconditions.checkArgument(Objects.nonNull(startTime) && Objects.nonNull(endTime) && startTime.before(endTime), "startTime,endTime不能为空,且,startTime必须小于endTime");
        if (!indexExists(bizId)) {
            return 0L;
        }

        // createTime is compared in epoch milliseconds; gte and lt make the window half-open, so a
        // call at exactly endTime falls into the next window, not this one.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.rangeQuery("createTime").gte(startTime.getTime()).lt(endTime.getTime()))
                .must(QueryBuilders.termQuery("userId", userId));
        // Status 1 is the value every method here treats as a successful call.
        if (ifOnlySuccess) {
            queryBuilder.must(QueryBuilders.termQuery("status", 1));
        }
        int precisionThreshold = 10000;
        AggregationBuilder aggregationBuilder = AggregationBuilders.cardinality("customer")
                .field("customerPhone.keyword").precisionThreshold(precisionThreshold);
        SearchRequest searchRequest = new SearchRequest(getIndex(bizId));
        searchRequest.types("doc");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.aggregation(aggregationBuilder);
        // Size 0 returns no documents; only the aggregation value is read.
        searchSourceBuilder.size(0);
        searchRequest.source(searchSourceBuilder);
        log.info("queryStr={}", searchSourceBuilder.toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (IOException e) {
            log.error("es search error:", e);
            searchResponse = null;
        }
        // A failed search leaves searchResponse null, so this one check covers both IO errors and
        // responses without aggregations.
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getAggregations())) {
            return 0L;
        }

        ParsedCardinality terms = searchResponse.getAggregations().get("customer");
        if (Objects.isNull(terms)) {
            return 0L;
        }
        return terms.getValue();
    }

    /**
     * Same naming rule as indexExists; changing one without the other would search an index other
     * than the one checked.
     */
    private String getIndex(Long bizId) {
        return index + "_" + bizId;
    }

    /**
     * Same filters, validation and failure handling as queryCustomerCallCountByTimes, but counts
     * distinct num values instead of phones, so several documents sharing one record number count
     * once. The result is again an approximate cardinality with threshold 10000.
     */
    @Override
    public Long queryCallCountByTime(Long bizId, Long userId, Date startTime, Date endTime, boolean ifOnlySuccess) {
        log.info("queryCallCountByTime with userId={}, startTime={}, endTime={}, ifOnlySuccess={}", userId, startTime, endTime, ifOnlySuccess);
        Preconditions.checkArgument(Objects.nonNull(userId), "userId 不能为空");
        Preconditions.checkArgument(Objects.nonNull(startTime) && Objects.nonNull(endTime) && startTime.before(endTime),
                "startTime,endTime不能为空,且,startTime必须小于endTime");
        if (!indexExists(bizId)) {
            return 0L;
        }
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.rangeQuery("createTime").gte(startTime.getTime()).lt(endTime.getTime()))
                .must(QueryBuilders.termQuery("userId", userId));
        if (ifOnlySuccess) {
            queryBuilder.must(QueryBuilders.termQuery("status", 1));
        }
        int precisionThreshold = 10000;
        AggregationBuilder aggregationBuilder = AggregationBuilders
                .cardinality("callCount")
                .field("num.keyword").precisionThreshold(precisionThreshold);

        SearchRequest searchRequest = new SearchRequest(getIndex(bizId));
        searchRequest.types("doc");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.aggregation(aggregationBuilder);
        searchSourceBuilder.size(0);
        searchRequest.source(searchSourceBuilder);

        log.info("queryStr={}", searchSourceBuilder.toString());

        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (IOException e) {
            log.error("es search error:", e);
            searchResponse = null;
        }
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getAggregations())) {
            return 0L;
        }
        ParsedCardinality terms = searchResponse.getAggregations().get("callCount");
        if (Objects.isNull(terms)) {
            return 0L;
        }
        return terms.getValue();
    }

    /**
     * Returns the totals for one user in [startTime, endTime). Unlike the count methods it does
     * not validate its arguments. It returns an empty CallStatisticResp when the index is missing
     * or no aggregations come back, and null when the user has no records in the window.
     */
    @Override
    public CallStatisticResp callStatisticSingleUser(Long bizId, Long userId, Date startTime, Date endTime) {
        log.info("callStatisticSingleUser with bizId={}, userId={}, startTime={}, endTime={}", bizId, userId, startTime, endTime);
        if (!indexExists(bizId)) {
            return new CallStatisticResp();
        }
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.rangeQuery("createTime").gte(startTime.getTime()).lt(endTime.getTime()))
                .must(QueryBuilders.termQuery("userId", userId));
        // The query already limits hits to one userId, so the userId terms aggregation yields at
        // most one bucket; the shape is the same as in callStatistic. value_count on num.keyword
        // counts values, not distinct ones, while the success filter repeats count and cardinality
        // for status 1 only, with a lower precision threshold of 1000.
        TermsAggregationBuilder aggregationBuilder = AggregationBuilders.
                // 先根据userId 分组
                        terms("userIdGroup").field("userId")
                .size(10000)
                .subAggregation(AggregationBuilders.count("totalCallCount").field("num.keyword"))
                // 总呼叫客户
                .subAggregation(AggregationBuilders.cardinality("callCustomerCount")
                        .field("customerPhone.keyword").precisionThreshold(10000L))
                // 总呼叫时长
                .subAggregation(AggregationBuilders.sum("callDuration").field("callDuration"))
                // 总呼叫成功客户
                .subAggregation(AggregationBuilders.filter("successCall", QueryBuilders.termQuery("status", 1))
                        .subAggregation(AggregationBuilders.count("successCallCount").field("num.keyword"))
                        .subAggregation(AggregationBuilders.cardinality("successCallCustomerCount")
                                .field("customerPhone.keyword").precisionThreshold(1000L)));
        SearchRequest searchRequest = new SearchRequest(getIndex(bizId));
        searchRequest.types("doc");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.aggregation(aggregationBuilder);
        searchSourceBuilder.size(0);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (IOException e) {
            log.error("es search error:", e);
            searchResponse = null;
        }
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getAggregations())) {
            return new CallStatisticResp();
        }
        Terms terms = searchResponse.getAggregations().get("userIdGroup");
        // sumOtherDocCount is the number of documents in buckets beyond the 10000 kept;
        // docCountError bounds how far a bucket count may be off. Either being above zero only
        // triggers a warning.
        long sumOtherDocCount = terms.getSumOfOtherDocCounts();
        long docCountError = terms.getDocCountError();
        if (sumOtherDocCount > 0 || docCountError > 0) {
            log.warn("callStatistic imprecise, consider increase userIdGroup size, sumOtherDocCount={},docCountError={}",
                    sumOtherDocCount, docCountError);
        }
        CallStatisticResp resp = new CallStatisticResp();
        // No bucket means no records matched this user in the window.
        if (terms.getBuckets().size() == 0) {
            return null;
        }
        // With a single userId filtered, the first bucket is the only one.
        Terms.Bucket bucket = terms.getBuckets().get(0);
        ParsedValueCount totalCallCountValueCount = bucket.getAggregations().get("totalCallCount");
        ParsedSum callDurationSum = bucket.getAggregations().get("callDuration");
        ParsedCardinality callCustomerCountCardinality = bucket.getAggregations().get("callCustomerCount");
        ParsedFilter filter = bucket.getAggregations().get("successCall");
        ParsedCardinality successCallCustomerCountCardinality = filter.getAggregations().get("successCallCustomerCount");
        ParsedValueCount successCallCountValueCount = filter.getAggregations().get("successCallCount");
        Long totalCallCount = (Long) totalCallCountValueCount.getValue();
        // The sum comes back as a double and the cast drops the fraction, e.g. a total of 125.7
        // becomes 125.
        Long callDuration = (long) callDurationSum.getValue();
        Long callCustomerCount = callCustomerCountCardinality.getValue();
        Long callCustomerSuccessCount = successCallCustomerCountCardinality.getValue();
        Long callSuccessCount = (Long) successCallCountValueCount.getValue();
        resp.setUserId(userId);
        resp.setCallCustomerCount(callCustomerCount);
        resp.setCallCustomerSuccessCount(callCustomerSuccessCount);
        resp.setCallDuration(callDuration);
        resp.setTotalCallCount(totalCallCount);
        resp.setCallSuccessCount(callSuccessCount);
        return resp;
    }

    /**
     * Builds one CallStatisticResp per userId that has records in [startTime, endTime), with no
     * argument checks. At most 10000 users are returned, ordered by record count; beyond that the
     * users with the fewest records are left out and only the warning shows it. Returns an empty
     * list when the index is missing or the search fails.
     */
    @Override
    public List<CallStatisticResp> callStatistic(Long bizId, Date startTime, Date endTime) {
        log.info("callStatistic with bizId={}, startTime={}, endTime={}", bizId, startTime, endTime);
        if (!indexExists(bizId)) {
            return Lists.newArrayList();
        }
        // No userId clause here: every user's records in the window are grouped.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.rangeQuery("createTime").gte(startTime.getTime()).lt(endTime.getTime()));

        TermsAggregationBuilder aggregationBuilder = AggregationBuilders.
                // 先根据userId 分组
                        terms("userIdGroup").field("userId")
                .size(10000)
                .subAggregation(AggregationBuilders.count("totalCallCount").field("num.keyword"))
                // 总呼叫客户
                .subAggregation(AggregationBuilders.cardinality("callCustomerCount")
                        .field("customerPhone.keyword").precisionThreshold(10000L))
                // 总呼叫时长
                .subAggregation(AggregationBuilders.sum("callDuration").field("callDuration"))
                // 总呼叫成功客户
                .subAggregation(AggregationBuilders.filter("successCall", QueryBuilders.termQuery("status", 1))
                        .subAggregation(AggregationBuilders.count("successCallCount").field("num.keyword"))
                        .subAggregation(AggregationBuilders.cardinality("successCallCustomerCount")
                                .field("customerPhone.keyword").precisionThreshold(1000L)));
        SearchRequest searchRequest = new SearchRequest(getIndex(bizId));
        searchRequest.types("doc");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.aggregation(aggregationBuilder);
        searchSourceBuilder.size(0);
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (IOException e) {
            log.error("es search error:", e);
            searchResponse = null;
        }
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getAggregations())) {
            return Lists.newArrayList();
        }
        Terms terms = searchResponse.getAggregations().get("userIdGroup");
        long sumOtherDocCount = terms.getSumOfOtherDocCounts();
        long docCountError = terms.getDocCountError();
        if (sumOtherDocCount > 0 || docCountError > 0) {
            log.warn("callStatistic imprecise, consider increase userIdGroup size, sumOtherDocCount={},docCountError={}",
                    sumOtherDocCount, docCountError);
        }

        List<CallStatisticResp> list = Lists.newArrayList();
        for (Terms.Bucket bucket : terms.getBuckets()) {
            CallStatisticResp resp = new CallStatisticResp();
            // userId is indexed as a number, so the bucket key is read as a Number and widened to
            // long.
            Long userId = bucket.getKeyAsNumber().longValue();
            ParsedValueCount totalCallCountValueCount = (ParsedValueCount) bucket.getAggregations().get("totalCallCount");
            ParsedSum callDurationSum = (ParsedSum) bucket.getAggregations().get("callDuration");
            ParsedCardinality callCustomerCountCardinality = (ParsedCardinality) bucket.getAggregations().get("callCustomerCount");
            ParsedFilter filter = (ParsedFilter) bucket.getAggregations().get("successCall");
            ParsedCardinality successCallCustomerCountCardinality = (ParsedCardinality) filter
                    .getAggregations().get("successCallCustomerCount");
            ParsedValueCount successCallCountValueCount = (ParsedValueCount) filter
                    .getAggregations().get("successCallCount");

            Long totalCallCount = (Long) totalCallCountValueCount.getValue();
            // Fractional durations are truncated the same way as in callStatisticSingleUser.
            Long callDuration = (long) callDurationSum.getValue();
            Long callCustomerCount = callCustomerCountCardinality.getValue();
            Long callCustomerSuccessCount = successCallCustomerCountCardinality.getValue();
            Long callSuccessCount = (Long) successCallCountValueCount.getValue();
            resp.setUserId(userId);
            resp.setCallCustomerCount(callCustomerCount);
            resp.setCallCustomerSuccessCount(callCustomerSuccessCount);
            resp.setCallDuration(callDuration);
            resp.setTotalCallCount(totalCallCount);
            resp.setCallSuccessCount(callSuccessCount);

            list.add(resp);
        }
        return list;
    }

    /**
     * For each given phone number with any records, reports the total record count, the newest
     * record's num, startTime and userId, and the count and newest startTime of status-1 records.
     * No time window applies. Phones without records produce no entry, so the list can be shorter
     * than the input; an empty input returns an empty list before the index is checked.
     */
    @Override
    public List<CustomerCallStatisticData> queryCustomerCallStatistic(Long bizId, Collection<String> mobileList) {
        if (CollectionUtils.isEmpty(mobileList)) {
            return Lists.newArrayList();
        }
        log.info("queryCustomerCallStatistic with mobileSize={}", mobileList.size());

        if (!indexExists(bizId)) {
            return Lists.newArrayList();
        }

        // Matches the keyword sub-field, so each phone string must match exactly.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("customerPhone.keyword", mobileList));
        // Top hits fetch only these source fields, keeping each returned hit small.
        String[] source = new String[]{"num", "userId", "startTime", "createTime"};
        // Bucket size 500 caps the result at 500 phones; with more matching phones, those with the
        // fewest records are left out and the warning fires. Each bucket holds its newest record
        // by createTime, plus a status-1 filter holding its own newest record under the same name
        // latestCall.
        TermsAggregationBuilder aggregationBuilder = AggregationBuilders.
                terms("customerPhoneGroup").field("customerPhone.keyword")
                .size(500)
                .subAggregation(AggregationBuilders.topHits("latestCall").size(1)
                        .fetchSource(source, null).sort("createTime", SortOrder.DESC))
                .subAggregation(AggregationBuilders.filter("successCall", QueryBuilders.termQuery("status", 1))
                        .subAggregation(AggregationBuilders.topHits("latestCall").size(1)
                                .fetchSource(source, null).sort("createTime", SortOrder.DESC)));

        SearchRequest searchRequest = new SearchRequest(getIndex(bizId));
        searchRequest.types("doc");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.aggregation(aggregationBuilder);
        searchSourceBuilder.size(0);
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (IOException e) {
            log.error("es search error:", e);
            searchResponse = null;
        }
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getAggregations())) {
            return Lists.newArrayList();
        }

        Terms terms = searchResponse.getAggregations().get("customerPhoneGroup");
        long sumOtherDocCount = terms.getSumOfOtherDocCounts();
        long docCountError = terms.getDocCountError();
        if (sumOtherDocCount > 0 || docCountError > 0) {
            log.warn("queryCustomerCallStatistic imprecise, consider increase customerPhoneGroup size, sumOtherDocCount={},docCountError={}",
                    sumOtherDocCount, docCountError);
        }

        List<CustomerCallStatisticData> list = Lists.newArrayList();
        for (Terms.Bucket bucket : terms.getBuckets()) {
            CustomerCallStatisticData resp = new CustomerCallStatisticData();
            String customerPhone = bucket.getKeyAsString();
            // The bucket's document count is the number of records for that phone across all
            // statuses.
            long totalCallCount = bucket.getDocCount();
            ParsedTopHits latestCall = bucket.getAggregations().get("latestCall");
            ParsedFilter filter = bucket.getAggregations().get("successCall");

            String latestCallRecordNum = null;
            Date latestCallTime = null;
            Integer latestFollowUserId = null;
            SearchHits latestHits = latestCall.getHits();
            // A bucket always has at least one document, but the check keeps the fields null
            // rather than failing if no hit is returned.
            if (latestHits.getTotalHits() > 0) {
                SearchHit latestCallHit = latestHits.getAt(0);
                latestCallRecordNum = (String) latestCallHit.getSourceAsMap().get("num");
                // The latest call time is read from startTime although the ordering uses
                // createTime; a record without startTime leaves it null.
                Object startTimeObj = latestCallHit.getSourceAsMap().get("startTime");
                if (Objects.nonNull(startTimeObj)) {
                    // Epoch milliseconds exceed the int range, so the parsed source value arrives
                    // as a Long.
                    latestCallTime = new Date(((Long) startTimeObj).longValue());
                }
                Object userIdObj = latestCallHit.getSourceAsMap().get("userId");
                if (Objects.nonNull(userIdObj)) {
                    // The cast requires the parsed userId to be an Integer, which holds while
                    // stored ids fit in an int; it is widened to Long when set on the response.
                    latestFollowUserId = (Integer) userIdObj;
                }
            }

            ParsedTopHits latestSuccessCall = filter.getAggregations().get("latestCall");
            // totalHits of the size-1 top hits is the full number of status-1 records in the
            // bucket, not just the single hit returned, so it doubles as the success count.
            long callSuccessCount = latestSuccessCall.getHits().getTotalHits();

            Date latestCallSuccessTime = null;
            if (callSuccessCount > 0) {
                SearchHit latestSuccessCallHit = latestSuccessCall.getHits().getAt(0);
                // The success time is likewise the startTime of the newest status-1 record ordered
                // by createTime.
                latestCallSuccessTime = new Date(((Long) latestSuccessCallHit.getSourceAsMap().get("startTime")).longValue());
            }
            resp.setMobile(customerPhone);
            // Counts are narrowed to int to fit the DTO fields.
            resp.setTotalCallCount((int) totalCallCount);
            resp.setLatestCallRecordNum(latestCallRecordNum);
            resp.setLatestCallTime(latestCallTime);
            if (Objects.nonNull(latestFollowUserId)) {
                resp.setLatestFollowUserId(new Long(latestFollowUserId.intValue()));
            }
            resp.setCallSuccessCount((int) callSuccessCount);
            resp.setLatestCallSuccessTime(latestCallSuccessTime);

            list.add(resp);
        }
        return list;
    }

    /**
     * For each phone/userId pair, finds the newest successful and newest unsuccessful record
     * between that phone and that user. Each pair costs one search, so time grows linearly with
     * the input size. Pairs with no usable record are left out; empty input returns an empty list
     * before the index check.
     */
    @Override
    public List<SpecifyBindingUserCallDto> querySpecifyBindingUserCallStatistic(Long bizId, Collection<Mobile2UserId> mobile2UserId) {
        if (CollectionUtils.isEmpty(mobile2UserId)) {
            return Lists.newArrayList();
        }
        log.info("querySpecifyBindingUserCallStatistic with size={}", mobile2UserId.size());
        // The index is checked once here, which is why queryBindingUserCall does not check it
        // again.
        if (!indexExists(bizId)) {
            return Lists.newArrayList();
        }
        List<SpecifyBindingUserCallDto> result = Lists.newArrayList();
        for (Mobile2UserId item : mobile2UserId) {
            SpecifyBindingUserCallDto resp = queryBindingUserCall(bizId, item.getMobile(), item.getUserId());
            if (Objects.nonNull(resp)) {
                result.add(resp);
            }
        }
        return result;
    }

    /**
     * Runs one search for a single phone/userId pair over all time. Returns null when the search
     * fails, no record matches or neither branch yields a createTime; otherwise it fills whichever
     * of the two times it found and leaves the other null.
     */
    private SpecifyBindingUserCallDto queryBindingUserCall(Long bizId, String mobile, Long userId) {
        String[] source = new String[]{"createTime"};
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("customerPhone.keyword", mobile))
                .must(QueryBuilders.termQuery("userId", userId));

        // Both query clauses pin one phone, so at most one bucket appears. The unsuccessful filter
        // is must_not status 1, so it also takes records with any other status or with none at
        // all. Both branches sort by createTime and read createTime back.
        TermsAggregationBuilder aggregationBuilder = AggregationBuilders.
                terms("customerPhoneGroup").field("customerPhone.keyword").size(10000)
                // 未成功
                .subAggregation(AggregationBuilders.filter("unsuccessCall",
                        QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery("status", 1)))
                        .subAggregation(AggregationBuilders.topHits("latestCall").size(1)
                                .fetchSource(source, null)
                                .sort("createTime", SortOrder.DESC)))
                // 已成功
                .subAggregation(AggregationBuilders.filter("successCall", QueryBuilders.termQuery("status", 1))
                        .subAggregation(AggregationBuilders.topHits("latestCall").size(1)
                                .fetchSource(source, null).sort("createTime", SortOrder.DESC)));
        SearchRequest searchRequest = new SearchRequest(getIndex(bizId));
        searchRequest.types("doc");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.aggregation(aggregationBuilder);
        searchSourceBuilder.size(0);
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest);
        } catch (IOException e) {
            log.error("es search error:", e);
            searchResponse = null;
        }
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getAggregations())) {
            return null;
        }

        Terms terms = searchResponse.getAggregations().get("customerPhoneGroup");
        long sumOtherDocCount = terms.getSumOfOtherDocCounts();
        long docCountError = terms.getDocCountError();
        if (sumOtherDocCount > 0 || docCountError > 0) {
            log.warn("queryBindingUserCall imprecise, consider increase customerPhoneGroup size, sumOtherDocCount={},docCountError={}",
                    sumOtherDocCount, docCountError);
        }

        // No bucket means this user has no records for this phone.
        if (CollectionUtils.isEmpty(terms.getBuckets())) {
            return null;
        }
        Terms.Bucket bucket = terms.getBuckets().get(0);
        String customerPhone = bucket.getKeyAsString();
        ParsedFilter unsuccessCallFilter = bucket.getAggregations().get("unsuccessCall");
        ParsedFilter successCallFilter = bucket.getAggregations().get("successCall");

        ParsedTopHits unSuccessCall = unsuccessCallFilter.getAggregations().get("latestCall");
        // As in queryCustomerCallStatistic, totalHits is the whole filtered count, not the one hit
        // returned.
        long callUnSuccessCount = unSuccessCall.getHits().getTotalHits();

        Date latestCallUnSuccessTime = null;
        if (callUnSuccessCount > 0) {
            SearchHit latestUnSuccessCallHit = unSuccessCall.getHits().getAt(0);
            Map<String, Object> map = latestUnSuccessCallHit.getSourceAsMap();
            // Guards against a hit whose source is empty or lacks createTime, which would
            // otherwise break the Long cast.
            if (MapUtils.isNotEmpty(map) && Objects.nonNull(map.get("createTime"))) {
                latestCallUnSuccessTime = new Date((Long) map.get("createTime"));
            }
        }
        ParsedTopHits successCall = successCallFilter.getAggregations().get("latestCall");
        long callSuccessCount = successCall.getHits().getTotalHits();

        Date latestCallSuccessTime = null;
        if (callSuccessCount > 0) {
            SearchHit latestSuccessCallHit = successCall.getHits().getAt(0);
            Map<String, Object> map = latestSuccessCallHit.getSourceAsMap();
            if (MapUtils.isNotEmpty(map) && Objects.nonNull(map.get("createTime"))) {
                latestCallSuccessTime = new Date((Long) map.get("createTime"));
            }
        }
        // A pair with no readable time on either side is dropped by the caller rather than
        // reported with two null times.
        if (Objects.isNull(latestCallSuccessTime) && Objects.isNull(latestCallUnSuccessTime)) {
            return null;
        }
        SpecifyBindingUserCallDto resp = new SpecifyBindingUserCallDto();
        resp.setMobile(customerPhone);
        resp.setAssignRecentSuccessCallTime(latestCallSuccessTime);
        resp.setAssignRecentUnSuccessCallTime(latestCallUnSuccessTime);
        return resp;
    }

}
