/*
 * Reads refund bookkeeping documents from MongoDB through MongoTemplate, with queries on trade
 * number and refund id. One lookup returns a single trade status. The others return the amount
 * records of a refund, either as a list or as a map keyed by trade number.
 */
package cn.mirevo.crm.sal.performance.service.impl;

import cn.mirevo.crm.sal.performance.dto.resp.RecordTradeNoStatus;
import cn.mirevo.crm.sal.performance.dto.resp.RefundSetAmountRecord;
import cn.mirevo.crm.sal.performance.service.RefundMongoService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class RefundMongoServiceImpl implements RefundMongoService {

    private static final Logger log = LoggerFactory.getLogger(RefundMongoServiceImpl.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public RecordTradeNoStatus queryRecordTradeNoStatusByTradeNo(String tradeNo, Long refundId) {
        Query query = new Query();
        // Both criteria must match. With no sort set, if several documents share the trade number
        // and refund id, the first one in the result order is returned.
        query.addCriteria(Criteria.where("tradeNo").is(tradeNo));
        query.addCriteria(Criteria.where("refundId").is(refundId));
        List<RecordTradeNoStatus> list = mongoTemplate.find(query, RecordTradeNoStatus.class);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list.get(0);
    }

    @Override
    public Map<String, RefundSetAmountRecord> getRefundSetAmountMapByRefundId(Long refundId) {
        List<RefundSetAmountRecord> records = getRefundSetAmountRecordByRefundId(refundId);
        if(CollectionUtils.isEmpty(records)){
            return Collections.emptyMap();
        }
        // Keyed by trade number; the merge function keeps the later record on duplicates. So if
        // two records share trade number T1, the second in the query result wins. With no records,
        // the method returns the immutable Collections.emptyMap().
        return records.stream().collect(Collectors.toMap(RefundSetAmountRecord::getTradeNo,t->t, (f,s)->s));
    }

    @Override
    public List<RefundSetAmountRecord> getRefundSetAmountRecordByRefundId(Long refundId) {
        // Returns every amount record for the refund, in MongoDB's natural result order, with no
        // sort or limit.
        return mongoTemplate.find(new Query(Criteria.where("refundId").is(refundId)), RefundSetAmountRecord.class);
    }
}
