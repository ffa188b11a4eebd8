package cn.mirevo.crm.common.listener;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.common.service.ConstantService;

import com.google.common.collect.ImmutableSet;
import com.kuaike.common.utils.JacksonUtil;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

/**
 * 家有学霸库的 binlog（canal 投递到 kafka）：按表分发给各处理服务
 */
@Component
public class JyxbBinlogListener {

    private static final Logger log = LoggerFactory.getLogger(JyxbBinlogListener.class);

    /**
     * 常量表
     */
    private static final Set<String> CONSTANT_TABLES = ImmutableSet.of("content_item_list", "t_source_constant", "t_constant");

    @Autowired
    private ConstantService constantService;

    @KafkaListener(topics = "${kafka.topic.jyxb.binlog}")
    public void onMessage(String message) throws IOException {
        CanalKafkaData canalKafkaData = JacksonUtil.str2Obj(message, CanalKafkaData.class);
        log.info("binlog table:{}, type:{}", canalKafkaData.getTable(), canalKafkaData.getType());
        if (CONSTANT_TABLES.contains(canalKafkaData.getTable())) {
            constantService.handleChange(canalKafkaData);
        }
    }
}
