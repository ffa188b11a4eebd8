package cn.mirevo.crm.statistics.service;

import com.kuaike.scrm.common.dto.CommonKafkaMsg;

/**
 * <p>
 * 通话记录数据统计
 * </p>
 *
 */
public interface CallRecordStatisticService {

    /**
     * 处理通话记录
     * @param commonKafkaMsg
     */
    void handleCallRecord(CommonKafkaMsg commonKafkaMsg);
}
