/*
 * Consumes a call-record Kafka message: it stores the message's biz id in BizTableContext, parses
 * the JSON payload into a CallRecord, then hands that record first to LeadsExtInfoService to
 * update the lead's call info and then to UserStatisticService for user-level call statistics. A
 * payload that fails to parse is logged with its key and dropped, so neither update runs.
 */
package cn.mirevo.crm.statistics.service.impl;

import cn.mirevo.crm.common.dto.call.CallRecord;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.leads.service.LeadsExtInfoService;
import cn.mirevo.crm.statistics.service.CallRecordStatisticService;
import cn.mirevo.crm.statistics.service.UserStatisticService;

import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CommonKafkaMsg;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 通话记录数据统计
 * </p>
 *
 */
@Service
public class CallRecordStatisticServiceImpl implements CallRecordStatisticService {

    private static final Logger log = LoggerFactory.getLogger(CallRecordStatisticServiceImpl.class);

    @Autowired
    private LeadsLibMapper leadsLibMapper;

    @Autowired
    private LeadsExtInfoMapper leadsExtInfoMapper;

    @Autowired
    private LeadsExtInfoService leadsExtInfoService;

    /**
     * With required set to false, Spring leaves this field null when no UserStatisticService bean
     * exists.
     */
    @Autowired(required = false)
    private UserStatisticService userStatisticService;


    @Override
    public void handleCallRecord(CommonKafkaMsg commonKafkaMsg) {
        log.info("handleCallRecord with key={}, data={}", commonKafkaMsg.getKey(), commonKafkaMsg.getData());
        // Set before parsing and both service calls, so every later step runs with this message's
        // biz id in BizTableContext.
        BizTableContext.putBizId(commonKafkaMsg.getBizId());
        CallRecord record = null;
        try {
            record = JacksonUtil.str2Obj(commonKafkaMsg.getData(), CallRecord.class);
        } catch (IOException e) {
            log.error("handleCallRecord parse data failed, key={}", commonKafkaMsg.getKey(), e);
            return;
        }
        // The lead-side update runs before the user statistic update, and both receive the same
        // parsed record.
        leadsExtInfoService.updateLeadExtInfoCallInfo(record);
        //更新通话信息
        userStatisticService.handleCallRecord(record);
    }

}
