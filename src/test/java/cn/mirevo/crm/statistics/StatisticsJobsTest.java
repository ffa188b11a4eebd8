package cn.mirevo.crm.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.crm.CrmCallSupport;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * J33：通话记录消息、binlog 的充值/退款/上课，统计与列组刷新
 */
class StatisticsJobsTest extends CrmCallSupport {

    private static final String USER_STATISTIC = "cn.mirevo.crm.statistics.service.UserStatisticService";

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    @Autowired
    private RestHighLevelClient esClient;
    @Value("${kafka.topic.scrm_common_msg}")
    private String commonMsgTopic;

    /** 等消息处理完：直到 value 给出 expected（至多 60 秒） */
    private <T> T await(T expected, Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 120 && !expected.equals(value.get()); i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
        return value.get();
    }

    /** 录入一条绑定给 user 的线索（J5），返回线索 id */
    private long addLead(String user, String mobile) throws Exception {
        String productLine = jdbcTemplate.queryForObject("select num from crm_1.product_line where id = 1", String.class);
        result(user, "cn.mirevo.crm.sal.imports.service.RawLeadsAddService", "add", String.format(
            "[{\"mobile\": \"%s\", \"name\": \"统计%s\", \"productLineId\": \"%s\"}]", mobile, mobile, productLine));
        return jdbcTemplate.queryForObject("select id from crm_1.leads_lib where mobile = ?", Long.class, mobile);
    }

    /** SCRM 的一条通话记录：写进它的 ES 索引，再发到消息里 */
    private void call(long userId, String mobile, String num, int status, int duration) throws Exception {
        long now = System.currentTimeMillis();
        esClient.index(new IndexRequest("call_record_1", "doc", num).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
            .source(Map.of("num", num, "bizId", 1, "userId", userId, "customerPhone", mobile, "status", status,
                "callDuration", duration, "startTime", now, "createTime", now)), RequestOptions.DEFAULT);
        String data = String.format("{\\\"num\\\": \\\"%s\\\", \\\"bizId\\\": 1, \\\"userId\\\": %d, \\\"nodeId\\\": 1,"
            + " \\\"customerPhone\\\": \\\"%s\\\", \\\"status\\\": %d, \\\"startTime\\\": %d, \\\"callDuration\\\": %d,"
            + " \\\"createTime\\\": %d}", num, userId, mobile, status, now, duration, now);
        kafkaTemplate.send(commonMsgTopic, String.format(
            "{\"sys\": \"scrm\", \"type\": \"call_record\", \"bizId\": 1, \"key\": \"%s\", \"data\": \"%s\"}", num, data));
    }

    @Test
    void callRecordsCountConnectedAndMissedCallsApart() throws Exception {
        long n = System.nanoTime() % 100000000L;
        long userId = 900000000L + n;
        String mobile = "136" + String.format("%08d", n);
        long leadsId = addLead(MANAGER, mobile);

        // 本系统自己的消息类型被略过；接通一次、未接通一次
        kafkaTemplate.send(commonMsgTopic, "{\"sys\": \"crm\", \"type\": \"base_info_edit_callback\", \"bizId\": 1,"
            + " \"key\": \"k" + n + "\", \"data\": \"{}\"}");
        call(userId, mobile, "c" + n + "a", 1, 30);
        call(userId, mobile, "c" + n + "b", 0, 0);
        Supplier<Map<String, Object>> ext = () -> jdbcTemplate.queryForMap(
            "select call_count, call_success_count from crm_1.leads_ext_info where leads_id = ?", leadsId);
        assertEquals(Map.of("call_count", 2, "call_success_count", 1),
            await(Map.of("call_count", 2, "call_success_count", 1), ext));
        Supplier<Long> marked = () -> jdbcTemplate.queryForObject(
            "select count(*) from crm_1.user_statistic where user_id = ? and need_update = 1", Long.class, userId);
        assertEquals(1L, await(1L, marked));

        // 定时刷新（进程内调用）：从 SCRM 的通话索引重算这天的通话统计；20 秒内更新过的先不刷
        jdbcTemplate.update("update crm_1.user_statistic set update_time = now() - interval 1 minute where user_id = ?", userId);
        result(MANAGER, USER_STATISTIC, "freshNeedUpdate", "[]");
        assertEquals(Map.of("total_call_count", 2, "call_success_count", 1, "call_customer_count", 1,
                "call_customer_success_count", 1, "call_duration", 30, "need_update", 0),
            jdbcTemplate.queryForMap("select total_call_count, call_success_count, call_customer_count,"
                + " call_customer_success_count, call_duration, need_update from crm_1.user_statistic where user_id = ?", userId));
    }
}
