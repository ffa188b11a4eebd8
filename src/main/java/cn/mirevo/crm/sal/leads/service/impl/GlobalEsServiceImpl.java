/*
 * Writes global-leads documents to Elasticsearch in bulk, one index per tenant built from a
 * configurable prefix and the bizId. Each operation turns the whole list into one BulkRequest and
 * sends it in a single client.bulk call. It then logs any per-item failures. A transport
 * IOException is caught and logged, and item failures are only logged, so neither reaches the
 * caller. Insert replaces whole documents, update sends only non-null fields as a partial
 * document, and delete removes documents by id. Every request uses the type "doc" and the
 * element's id as the document id.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.sal.leads.dto.GlobalLeadsEsModel;
import cn.mirevo.crm.sal.leads.service.GlobalEsService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.kuaike.common.utils.JacksonUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GlobalEsServiceImpl implements GlobalEsService {
    private static final Logger log = LoggerFactory.getLogger(GlobalEsServiceImpl.class);

    /**
     * The default applies when the property is unset; the prefix is joined to the bizId with no
     * separator added.
     */
    @Value("${scrm.elasticsearch.globalEsPrefix:wide_table_dev-crm_}")
    private String indexNamePrefix;

    @Autowired
    private RestHighLevelClient client;

    /**
     * With the default prefix and bizId 42 the index name is "wide_table_dev-crm_42_global_leads";
     * a null bizId would put the text "null" into the name.
     */
    private String getIndexName(Long bizId) {
        return indexNamePrefix + bizId + "_global_leads";
    }

    @Override
    public void batchInsert(Long bizId, List<GlobalLeadsEsModel> list) {
        log.info("batchInsert globalEs with bizId={}, list={}", bizId, CollectionUtils.size(list));
        // A null tenant fails with NullPointerException before any work; an empty or null list
        // then returns without contacting Elasticsearch.
        Preconditions.checkNotNull(bizId, "bizId can't be null");
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        long startTime = System.currentTimeMillis();
        BulkRequest bulkRequest = new BulkRequest();
        for (GlobalLeadsEsModel globalLeadsEsModel : list) {
            // Indexing under the element's id replaces any stored document with that id
            // completely. Each element needs a non-null id, or getId().toString() throws before
            // anything is sent.
            Map<String, Object> map = JacksonUtil.toMap(globalLeadsEsModel);
            IndexRequest indexRequest = new IndexRequest(getIndexName(bizId), "doc", globalLeadsEsModel.getId().toString());
            indexRequest.source(map, XContentType.JSON);
            bulkRequest.add(indexRequest);
        }
        log.info("batchInsert globalEs size={}", CollectionUtils.size(list));
        long buildRequestTime = System.currentTimeMillis();
        BulkResponse bulkResponse = null;
        try {
            // The whole list goes in one round trip. On IOException the error is logged and the
            // method returns normally, so the caller cannot tell that nothing was written.
            bulkResponse = client.bulk(bulkRequest);
        } catch (IOException e) {
            log.error("bulk insert globalLeadsEsModel with error", e);
            return;
        }
        long bulkEndTime = System.currentTimeMillis();

        log.info("bulk insert globalLeadsEsModel response:{}", bulkResponse.status());
        Iterator<BulkItemResponse> responseIterator = bulkResponse.iterator();
        while (responseIterator.hasNext()) {
            BulkItemResponse response = responseIterator.next();
            // getFailureMessage is null for successful items, so only failed items are logged; the
            // other items in the same batch still take effect.
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk insert globalLeadsEsModel response.id:{}, error:{}", response.getId(), response.getFailureMessage());
            }
        }
        log.info("insert globalLeadsEs waste totalTime={},  buildRequestTime={}, bulkTime={}, size={}", System.currentTimeMillis() - bulkEndTime, bulkEndTime - buildRequestTime, buildRequestTime - startTime, CollectionUtils.size(list));
    }

    @Override
    public void batchUpdate(Long bizId, List<GlobalLeadsEsModel> list) {
        log.info("batchUpdate globalEs with bizId={}, list={}", bizId, list);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        long startTime = System.currentTimeMillis();
        BulkRequest bulkRequest = new BulkRequest();
        for (GlobalLeadsEsModel globalLeadsEsModel : list) {
            // An update without upsert needs an existing document: an id with no document becomes
            // an item failure logged below, not a new document.
            UpdateRequest updateRequest = new UpdateRequest(getIndexName(bizId), "doc", globalLeadsEsModel.getId().toString());
            Map<String, Object> map = JacksonUtil.toMap(globalLeadsEsModel);
            // Null-valued entries are dropped so the partial document only overwrites fields the
            // model carries; a field left null keeps its stored value and cannot be cleared this
            // way.
            updateRequest.doc(Maps.filterValues(map, value -> (value != null)), XContentType.JSON);
            // On a version conflict with a concurrent writer, Elasticsearch re-reads and reapplies
            // the partial document up to three times before reporting the item as failed.
            updateRequest.retryOnConflict(3);
            bulkRequest.add(updateRequest);
        }

        log.info("batchUpdate globalEs size={}", CollectionUtils.size(list));
        long buildRequestTime = System.currentTimeMillis();
        BulkResponse bulkResponse = null;
        try {
            bulkResponse = client.bulk(bulkRequest);
        } catch (IOException e) {
            log.error("bulk update globalLeadsEsModel with error", e);
            return;
        }
        long bulkEndTime = System.currentTimeMillis();

        log.info("bulk update globalLeadsEsModel response:{}", bulkResponse.status());
        Iterator<BulkItemResponse> responseIterator = bulkResponse.iterator();
        while (responseIterator.hasNext()) {
            BulkItemResponse response = responseIterator.next();
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk update globalLeadsEsModel response.id:{}, error:{}", response.getId(), response.getFailureMessage());
            }
        }
        log.info("update globalLeadsEs waste totalTime={},  buildRequestTime={}, bulkTime={}, size={}", System.currentTimeMillis() - bulkEndTime, bulkEndTime - buildRequestTime, buildRequestTime - startTime, CollectionUtils.size(list));
    }

    @Override
    public void batchDelete(Long bizId, List<Long> globalLeadsIds) {
        log.info("batchDelete globalEs with bizId={}, globalLeadsIds={}", bizId, globalLeadsIds);
        Preconditions.checkNotNull(bizId, "bizId can't be null");
        if (CollectionUtils.isEmpty(globalLeadsIds)) {
            return;
        }
        long startTime = System.currentTimeMillis();
        BulkRequest bulkRequest = new BulkRequest();
        for (Long globalLeadsId : globalLeadsIds) {
            // Each id becomes one delete request in the same tenant index; a null id throws here
            // before anything is sent.
            bulkRequest.add(new DeleteRequest(getIndexName(bizId), "doc", globalLeadsId.toString()));
        }
        log.info("batchDelete globalEs size={}", CollectionUtils.size(globalLeadsIds));
        long buildRequestTime = System.currentTimeMillis();
        BulkResponse bulkResponse = null;
        try {
            // As in the other two methods, a transport IOException is only logged and the method
            // returns.
            bulkResponse = client.bulk(bulkRequest);
        } catch (IOException e) {
            log.error("bulk delete globalLeadsEsModel with error", e);
            return;
        }
        long bulkEndTime = System.currentTimeMillis();

        log.info("bulk delete globalLeadsEsModel response:{}", bulkResponse.status());
        Iterator<BulkItemResponse> responseIterator = bulkResponse.iterator();
        while (responseIterator.hasNext()) {
            BulkItemResponse response = responseIterator.next();
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk delete globalLeadsEsModel response.id:{}, error:{}", response.getId(), response.getFailureMessage());
            }
        }
        log.info("delete globalLeadsEs waste totalTime={},  buildRequestTime={}, bulkTime={}, size={}", System.currentTimeMillis() - bulkEndTime, bulkEndTime - buildRequestTime, buildRequestTime - startTime, CollectionUtils.size(globalLeadsIds));
    }
}
