/*
 * Writes lead binding records into an Elasticsearch index, reads them back, and stamps an end time
 * on records that are still open. Single and batch inserts both build their requests through
 * newIndexRequest, which turns the DTO into a map and takes the document id from idGen rather than
 * from the record. syncBindingRecord rebuilds records for the caller's business from four lead
 * tables. It runs one thread per table, and each thread pages through its table and hands every
 * page to batchAdd. The caller then waits on a latch until all four threads have counted down.
 * Index errors in add and batchAdd are logged and not rethrown, so callers get no failure signal.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.leads.dto.LeadsSimpleDto;
import cn.mirevo.crm.dal.leads.mapper.AbandonLibMapper;
import cn.mirevo.crm.dal.leads.mapper.DeptLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.PublicLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.leads.dto.BindingRecordDto;
import cn.mirevo.crm.sal.leads.service.LeadsBindingRecordEsService;

import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LeadsBindingRecordEsServiceImpl implements LeadsBindingRecordEsService {

    private static final Logger log = LoggerFactory.getLogger(LeadsBindingRecordEsServiceImpl.class);

    /**
     * Index name from configuration; every read, write and update in this class targets it.
     */
    @Value("${crm.elasticsearch.customerBindingRecord}")
    private String index;

    /**
     * Compared with the token passed to syncBindingRecord, which refuses to run unless the two
     * match exactly.
     */
    @Value("${permission.token}")
    private String permissionToken;

    @javax.annotation.Resource
    private RestHighLevelClient restHighLevelClient;

    @Resource
    private IdGen idGen;

    @Resource
    private DeptLibMapper deptLibMapper;

    @Resource
    private AbandonLibMapper abandonLibMapper;

    @Resource
    private PublicLibMapper publicLibMapper;

    @Resource
    private LeadsBindingInfoMapper leadsBindingInfoMapper;

    /**
     * Rows read per page from each lead table during sync; each page becomes a single bulk request
     * of at most this many documents.
     */
    private static final int PAGE_SIZE = 3000;

    /**
     * Indexes one record in a blocking call; an IOException is logged with the params and
     * swallowed.
     */
    @Override
    public void add(BindingRecordDto params) {
        IndexRequest indexRequest = newIndexRequest(params);
        try {
            restHighLevelClient.index(indexRequest, new Header[0]);
        } catch (IOException e) {
            log.error("add,params:{},es插入异常", params, e);
        }
    }

    /**
     * Sends the whole list as one bulk request without chunking, so the caller sets the batch
     * size; sync passes pages of at most PAGE_SIZE. Only the overall response status is logged.
     */
    @Override
    public void batchAdd(List<BindingRecordDto> bindingRecords) {
        BulkRequest bulkRequest = new BulkRequest();
        for (BindingRecordDto it : bindingRecords) {
            bulkRequest.add(newIndexRequest(it));
        }

        try {
            BulkResponse bulkResponse = restHighLevelClient.bulk(bulkRequest, new Header[0]);
            log.info("bulk response:{}", bulkResponse.status());
        } catch (Exception ex) {
            log.error("batchAdd, 批量插入绑定记录失败", ex);
        }
    }

    /**
     * Closes open bindings by setting bindingEndTime, in epoch milliseconds, on every record of
     * the given leads in bizId that has no end time yet. An empty id list or a null time logs a
     * warning and does nothing.
     */
    @Override
    public void updateBindingEndTime(Long bizId, List<Long> leadsIds, Date bindingEndTime) {
        if (CollectionUtils.isEmpty(leadsIds)) {
            log.warn("updateBindingEndTime,leadsId为空");
            return;
        }
        if (bindingEndTime == null) {
            log.warn("updateBindingEndTime,bindingEndTime为空");
            return;
        }

        // Ids are handled in chunks of 500 to keep each terms query bounded; for example, 1200 ids
        // give three searches of 500, 500 and 200 ids.
        Lists.partition(leadsIds, 500).forEach(partitionLeadsIds -> {
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            // The mustNot exists clause keeps only records without an end time, so records that
            // are already closed keep their first end time.
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                    .must(QueryBuilders.termsQuery("leadsId", partitionLeadsIds))
                    .must(QueryBuilders.termQuery("bizId", bizId))
                    .mustNot(QueryBuilders.existsQuery("bindingEndTime"));
            searchSourceBuilder.query(queryBuilder);
            // Each search returns at most as many hits as the chunk has ids, which is one per lead
            // when each lead has a single open record.
            searchSourceBuilder.size(partitionLeadsIds.size());

            SearchRequest searchRequest = new SearchRequest(index);
            searchRequest.source(searchSourceBuilder);

            try {
                SearchResponse searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
                SearchHits hits = searchResponse.getHits();
                if (hits == null) {
                    // Returning here leaves only the current lambda call, so the remaining chunks
                    // are still processed.
                    return;
                }
                SearchHit[] searchHits = hits.getHits();
                if (searchHits == null) {
                    return;
                }
                BulkRequest bulkRequest = new BulkRequest();
                for (SearchHit searchHit : searchHits) {
                    // Each update is partial: only bindingEndTime is merged into the existing
                    // document, which is addressed by the hit id under type "doc".
                    UpdateRequest updateRequest = new UpdateRequest(index, "doc", searchHit.getId());
                    updateRequest.doc(XContentFactory.jsonBuilder()
                            .startObject()
                            .field("bindingEndTime", bindingEndTime.getTime())
                            .endObject());
                    bulkRequest.add(updateRequest);
                }

                // A chunk with no open records sends no bulk call.
                if (CollectionUtils.isNotEmpty(bulkRequest.requests())) {
                    BulkResponse bulkResponse = restHighLevelClient.bulk(bulkRequest, new Header[0]);
                    log.info("bulkResponse:{}", JsonUtil.toStr(bulkResponse));
                }
            } catch (IOException e) {
                // An IO error stops only the current chunk; the next chunk still runs.
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns at most the 10 newest records for one lead, by createTime descending. Null arguments
     * throw PARAM_ERROR. A failed search returns an empty list. A hit whose source cannot be
     * parsed is logged and skipped, so the list can be shorter than the hit count.
     */
    @Override
    public List<BindingRecordDto> selectBindingRecordsByLeadsIds(Long bizId, Long leadsId) {
        if (bizId == null || leadsId == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("bizId", bizId))
                .must(QueryBuilders.termQuery("leadsId", leadsId));

        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.sort( "createTime", SortOrder.DESC);
        searchSourceBuilder.size(10);

        SearchRequest searchRequest = new SearchRequest(new String[]{index});
        // Limits the search to type "doc", the type that newIndexRequest writes.
        searchRequest.types(new String[]{"doc"});
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);

        } catch (Exception e) {
            log.error("Failed query binding record from es,", e);
            return Collections.emptyList();
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        if (searchHits == null || searchHits.length == 0) {
            return Collections.emptyList();
        }
        List<BindingRecordDto> bindingRecords = Lists.newArrayList();
        for (SearchHit searchHit : searchHits) {
            try {
                String doc = searchHit.getSourceAsString();
                BindingRecordDto msg = JacksonUtil.str2Obj(doc, BindingRecordDto.class);
                bindingRecords.add(msg);
            } catch (IOException e) {
                log.error("解析绑定记录失败：", e);
            }
        }
        return bindingRecords;
    }

    /**
     * Needs a logged-in user, because userInfo.getId() is read before the token is checked. A
     * blank token or one that does not match permissionToken throws PARAM_ERROR before any thread
     * starts. The bizId of the current user is captured once and used by all four threads.
     */
    @Override
    public void syncBindingRecord(String token) {
        Long st = System.currentTimeMillis();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("syncBindingRecord,operatorId:{}", userInfo.getId());
        if (StringUtils.isBlank(token)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不能为空");
        }
        if (!permissionToken.equals(token)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        Long bizId = userInfo.getBizId();
        // The count of 4 matches the four threads. Each thread counts down in a finally block, so
        // await returns even if a thread's paging loop throws.
        CountDownLatch countDownLatch = new CountDownLatch(4);
        new Thread(() -> {
            // 部门库
            BizTableContext.putBizId(bizId);
            Long startTime = System.currentTimeMillis();
            try {
            // Pages by id. The cursor starts at 0 and each next call asks for rows after the last
            // id of the previous page. With ids 1..7000 and PAGE_SIZE 3000, pages end at 3000,
            // 6000 and 7000, and the loop stops when the last id equals maxId or a page comes back
            // empty.
            Long pageMaxId = 0L;
            Long maxId = deptLibMapper.selectMaxId();
            List<LeadsSimpleDto> leadsSimpleDtos = deptLibMapper.selectByMaxIdAndLimit(pageMaxId, PAGE_SIZE);
            while (CollectionUtils.isNotEmpty(leadsSimpleDtos)) {
                List<BindingRecordDto> bindingRecordDtos = Lists.newArrayList();
                for (LeadsSimpleDto leadsSimpleDto : leadsSimpleDtos) {
                    // Department-library records carry the row's binding dept id; the other three
                    // tables pass -1 here.
                    BindingRecordDto bindingRecordDto = BindingRecordDto.buildBindingRecord(
                            bizId,
                            leadsSimpleDto.getLeadsId(),
                            leadsSimpleDto.getBindingDeptId(),
                            leadsSimpleDto.getCreateTime(),
                            LeadsType.DEPT_LIB.getValue());
                    bindingRecordDtos.add(bindingRecordDto);
                }

                batchAdd(bindingRecordDtos);
                // The id of the last row in the page becomes the cursor and is compared with the
                // maxId read before paging began.
                pageMaxId = leadsSimpleDtos.get(leadsSimpleDtos.size() - 1).getId();
                if (pageMaxId.equals(maxId)) {
                    log.info("dept_id,pageMaxId:{}, maxId:{}相等，结束循环", pageMaxId , maxId);
                    break;
                }
                leadsSimpleDtos = deptLibMapper.selectByMaxIdAndLimit(pageMaxId, PAGE_SIZE);
            }

            } finally {
                countDownLatch.countDown();
            }
            // The timing log and context clear sit outside the finally block, so they run only
            // when the loop finishes without throwing.
            log.info("部门库绑定信息同步到es完成,耗时:{}", System.currentTimeMillis() - startTime);
            BizTableContext.clear();
        }).start();


        new Thread(() -> {
            // 废弃库
            BizTableContext.putBizId(bizId);
            Long startTime = System.currentTimeMillis();
            try {
            Long pageMaxId = 0L;
            Long maxId = abandonLibMapper.selectMaxId();
            List<LeadsSimpleDto> leadsSimpleDtos =
                    abandonLibMapper.selectByMaxIdAndLimit(pageMaxId, PAGE_SIZE);
            while (CollectionUtils.isNotEmpty(leadsSimpleDtos)) {
                List<BindingRecordDto> bindingRecordDtos = Lists.newArrayList();
                for (LeadsSimpleDto leadsSimpleDto : leadsSimpleDtos) {
                    // Abandoned-library records get dept -1 and the fixed ABANDON_LIB type.
                    BindingRecordDto bindingRecordDto = BindingRecordDto.buildBindingRecord(
                            bizId,
                            leadsSimpleDto.getLeadsId(),
                            -1L,
                            leadsSimpleDto.getCreateTime(),
                            LeadsType.ABANDON_LIB.getValue());
                    bindingRecordDtos.add(bindingRecordDto);
                }

                batchAdd(bindingRecordDtos);
                pageMaxId = leadsSimpleDtos.get(leadsSimpleDtos.size() - 1).getId();
                if (pageMaxId.equals(maxId)) {
                    log.info("abandon_lib,pageMaxId:{}, maxId:{}相等，结束循环", pageMaxId , maxId);
                    break;
                }
                leadsSimpleDtos = abandonLibMapper.selectByMaxIdAndLimit(pageMaxId, PAGE_SIZE);
            }

            } finally {
                countDownLatch.countDown();
            }
            log.info("废弃库绑定信息同步到es完成,耗时:{}", System.currentTimeMillis() - startTime);
            BizTableContext.clear();
        }).start();

        new Thread(() -> {
            // 公海库
            BizTableContext.putBizId(bizId);
            Long startTime = System.currentTimeMillis();
            try {
            Long pageMaxId = 0L;
            Long maxId = publicLibMapper.selectMaxId();
            List<LeadsSimpleDto> leadsSimpleDtos = publicLibMapper.selectByMaxIdAndLimit(pageMaxId, PAGE_SIZE);
            while (CollectionUtils.isNotEmpty(leadsSimpleDtos)) {
                List<BindingRecordDto> bindingRecordDtos = Lists.newArrayList();
                for (LeadsSimpleDto leadsSimpleDto : leadsSimpleDtos) {
                    // Public-library records get dept -1 and the fixed PUBLIC_LIB type.
                    BindingRecordDto bindingRecordDto = BindingRecordDto.buildBindingRecord(
                            bizId,
                            leadsSimpleDto.getLeadsId(),
                            -1L,
                            leadsSimpleDto.getCreateTime(),
                            LeadsType.PUBLIC_LIB.getValue());
                    bindingRecordDtos.add(bindingRecordDto);
                }
                batchAdd(bindingRecordDtos);
                pageMaxId = leadsSimpleDtos.get(leadsSimpleDtos.size() - 1).getId();
                if (pageMaxId.equals(maxId)) {
                    log.info("public_lib,pageMaxId:{}, maxId:{}相等，结束循环", pageMaxId , maxId);
                    break;
                }
                leadsSimpleDtos = publicLibMapper.selectByMaxIdAndLimit(pageMaxId, PAGE_SIZE);
            }

            } finally {
                countDownLatch.countDown();
            }
            log.info("公海绑定信息同步到es完成,耗时:{}", System.currentTimeMillis() - startTime);
            BizTableContext.clear();
        }).start();

        new Thread(() -> {
            // 个人库
            BizTableContext.putBizId(bizId);
            Long startTime = System.currentTimeMillis();
            try {
            Long pageMaxId = 0L;
            Long maxId = leadsBindingInfoMapper.selectMaxId();
            List<LeadsSimpleDto> leadsSimpleDtos = leadsBindingInfoMapper.selectByMaxIdAndLimit(pageMaxId, PAGE_SIZE);
            while (CollectionUtils.isNotEmpty(leadsSimpleDtos)) {
                List<BindingRecordDto> bindingRecordDtos = Lists.newArrayList();
                for (LeadsSimpleDto leadsSimpleDto : leadsSimpleDtos) {
                    // Unlike the other three tables, the type comes from each row's customer type
                    // rather than from a fixed constant.
                    BindingRecordDto bindingRecordDto = BindingRecordDto.buildBindingRecord(
                            bizId,
                            leadsSimpleDto.getLeadsId(),
                            -1L,
                            leadsSimpleDto.getCreateTime(),
                            leadsSimpleDto.getCustomerType());
                    bindingRecordDtos.add(bindingRecordDto);
                }
                batchAdd(bindingRecordDtos);
                pageMaxId = leadsSimpleDtos.get(leadsSimpleDtos.size() - 1).getId();
                if (pageMaxId.equals(maxId)) {
                    log.info("public_lib,pageMaxId:{}, maxId:{}相等，结束循环", pageMaxId , maxId);
                    break;
                }
                leadsSimpleDtos = leadsBindingInfoMapper.selectByMaxIdAndLimit(pageMaxId, PAGE_SIZE);
            }

            } finally {
                countDownLatch.countDown();
            }
            log.info("个人库绑定信息同步到es完成,耗时:{}", System.currentTimeMillis() - startTime);
            BizTableContext.clear();
        }).start();
        try {
            // Blocks the caller until all four threads have counted down. If interrupted, it logs
            // the error and returns without waiting any longer.
            countDownLatch.await();
        } catch (InterruptedException e) {
            log.error("syncBindingRecord, countDownLatch发生异常:",e);
        }
        // Covers the whole sync, from before the token check until the last thread finished.
        log.info("totalTime:{}", System.currentTimeMillis() - st);
    }

    /**
     * Converts the DTO to a map with JacksonUtil and indexes it under type "doc", with an id taken
     * from idGen.getNum().
     */
    private IndexRequest newIndexRequest(BindingRecordDto params) {
        Map<String, Object> map = JacksonUtil.toMap(params);
        IndexRequest indexRequest = new IndexRequest(index, "doc", idGen.getNum());
        indexRequest.source(map, XContentType.JSON);
        return indexRequest;
    }
}
