/*
 * Reads common messages from a Kafka topic, parses each into CommonKafkaMsg and logs it. It acts
 * only on call records, which update call statistics and then the consultant-teacher relation.
 */
package cn.mirevo.crm.common.listener;

import cn.mirevo.crm.statistics.service.CallRecordStatisticService;
import cn.mirevo.crm.teacher.service.TeacherManageService;

import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CommonKafkaMsg;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

/**
 * SCRM 通用消息（CommonKafkaMsg）：通话记录交给通话统计和顾问老师关系，其他类型（如本系统的 base_info_edit_callback）略过
 */
@Component
public class ScrmCommonMsgListener {

    private static final Logger log = LoggerFactory.getLogger(ScrmCommonMsgListener.class);

    /**
     * 通话记录
     */
    public static final String CALL_RECORD = "call_record";

    @Autowired
    private CallRecordStatisticService callRecordStatisticService;

    @Autowired
    private TeacherManageService teacherManageService;

    @KafkaListener(topics = "${kafka.topic.scrm_common_msg}")
    public void onMessage(String message) throws IOException {
        CommonKafkaMsg msg = JacksonUtil.str2Obj(message, CommonKafkaMsg.class);
        log.info("scrm common msg sys:{}, type:{}, key:{}", msg.getSys(), msg.getType(), msg.getKey());
        // Calling equals on the constant is null-safe, so a message with no type is only logged.
        // The two services run in sequence with no catch: if the statistics call throws, the
        // relation update is skipped and the exception leaves onMessage.
        if (CALL_RECORD.equals(msg.getType())) {
            callRecordStatisticService.handleCallRecord(msg);
            teacherManageService.handleConsultantTeacherRelationByCallRecord(msg);
        }
    }
}
