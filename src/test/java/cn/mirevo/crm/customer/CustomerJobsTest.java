/*
 * Drives one lead through customer edits, a follow, tag changes and a new contact mobile, then
 * checks the stored base info, business tags, table heads and the Kafka callback. A second test
 * checks stage changes through the customer_trend rows. Every test starts from newLead, so leads
 * never overlap between tests. stageTrend and texts are static so other tests in the package can
 * reuse them.
 */
package cn.mirevo.crm.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/**
 * 客户详情、编辑、跟进、阶段、标签、联系手机号（消息发到 scrm_common_msg）
 */
class CustomerJobsTest extends CustomerCallSupport {

    /**
     * Topic name read from configuration. editCallback listens on it.
     */
    @Value("${kafka.topic.scrm_common_msg}")
    private String commonMsgTopic;

    @Test
    void customerIsEditedFollowedTaggedAndGetsANewMobile() throws Exception {
        Map<String, Object> lead = newLead();
        // Left unclosed on purpose: each call appends its own fields and the closing brace.
        String customer = "{\"customerNum\": \"" + lead.get("customerNum") + "\"";
        result(MANAGER, CUSTOMER_INFO, "businessMod", "[" + customer + ", \"name\": \"改名" + lead.get("mobile")
            + "\", \"qq\": \"10001\"}]");
        result(MANAGER, CUSTOMER_INFO, "follow", "[" + customer + ", \"followContent\": \"电话沟通\", \"followType\": 1,"
            + " \"stageId\": 1, \"tagIds\": [\"et0000000001\"]}]");
        result(MANAGER, CUSTOMER_INFO, "modTags", "[" + customer + ", \"addWeworkTagIds\": [\"et0000000002\"], \"rmWeworkTagIds\": []}]");
        // The new mobile uses prefix 134, so it cannot equal the lead's original 135 mobile.
        String mobile = "134" + String.format("%08d", System.nanoTime() % 100000000L);
        // modContactMobile returns the customer num it changed.
        assertEquals(lead.get("customerNum"), result(MANAGER, CUSTOMER_INFO, "modContactMobile", "[" + customer
            + ", \"mobile1\": \"" + mobile + "\", \"name\": \"改名" + lead.get("mobile") + "\", \"gender\": 1}]").asText());

        JsonNode base = result(MANAGER, LEADS_INFO, "baseInfo", "[{\"leadsNum\": \"" + lead.get("num") + "\"}]");
        assertEquals("改名" + lead.get("mobile"), base.path("name").asText());
        assertEquals("10001", base.path("qq").asText());
        assertEquals(mobile, base.path("mobile").asText());
        // The follow's tag and the tag added by modTags are expected in this order.
        assertEquals("[\"高意向\",\"低意向\"]", texts(result(MANAGER, CUSTOMER_INFO, "businessInfo",
            "[" + customer + ", \"source\": \"crm\"}]").path("tags"), "name"));
        // 表头：编号与名称（StrIdAndNameDto）不作表头单元
        JsonNode heads = result(MANAGER, LEADS_INFO, "baseHeads", "[1]");
        // The heads must be non-empty and must not include a "名称" head.
        assertTrue(heads.size() > 0 && !heads.toString().contains("\"名称\""), heads.toString());
        // The callback must carry the lead's original mobile as oldMobile1.
        assertTrue(editCallback(mobile).contains("\"oldMobile1\":\"" + lead.get("mobile") + "\""));

        // An unknown customer num is refused with this message.
        assertEquals("线索不存在", refusal(MANAGER, CUSTOMER_INFO, "modStage",
            "[\"CC_NONE\", null, 2, \"\", null, 4, null, null]"));
    }

    @Test
    void stageTrendShowsBeforeThenAfter() throws Exception {
        Map<String, Object> lead = newLead();
        // Moves the stage, then reads the newest stage trend row for its before and after names.
        result(MANAGER, CUSTOMER_INFO, "modStage", "[\"" + lead.get("customerNum") + "\", null, 2, \"\", null, 4, null, null]");
        assertEquals("{\"before\":\"待跟进\",\"after\":\"跟进中\"}", stageTrend(jdbcTemplate, lead.get("id")));

        // 跟进时改阶段：客户中心的跟进记录也是先前、后改
        result(MANAGER, CUSTOMER_INFO, "follow", "[{\"customerNum\": \"" + lead.get("customerNum")
            + "\", \"followContent\": \"回访\", \"followType\": 1, \"stageId\": 1}]");
        JsonNode follows = result(MANAGER, CUSTOMER_INFO, "followList", "[{\"customerNum\": \"" + lead.get("customerNum")
            + "\", \"pageDto\": {\"pageNum\": 1, \"pageSize\": 10}}]");
        // The first entry is expected to be the follow just recorded.
        assertEquals("跟进中", follows.get(0).path("stageBefore").path("stageName").asText());
        assertEquals("新客户", follows.get(0).path("stageAfter").path("stageName").asText());
    }

    /** 线索最近一条阶段轨迹的先前、后改 */
    static String stageTrend(org.springframework.jdbc.core.JdbcTemplate jdbcTemplate, Object leadsId) throws Exception {
        // Takes the newest trend row containing stageName, by id descending. queryForObject fails
        // if there is none.
        String json = jdbcTemplate.queryForObject("select json_content from crm_1.customer_trend where leads_id = ?"
            + " and json_content like '%stageName%' order by id desc limit 1", String.class, leadsId);
        JsonNode trend = new com.fasterxml.jackson.databind.ObjectMapper().readTree(json);
        // Rebuilds a compact JSON string with only the two stage names, so callers compare a
        // single string.
        return "{\"before\":\"" + trend.path("before").path("stageName").asText() + "\",\"after\":\""
            + trend.path("after").path("stageName").asText() + "\"}";
    }

    /**
     * Joins each item's field as quoted text, with no escaping. Two items a and b give ["a","b"];
     * a length above 1 means something follows the "[".
     */
    static String texts(JsonNode array, String field) {
        StringBuilder texts = new StringBuilder("[");
        array.forEach(item -> texts.append(texts.length() > 1 ? "," : "").append('"').append(item.path(field).asText()).append('"'));
        return texts.append(']').toString();
    }

    /** scrm_common_msg 上带这个新手机号的 base_info_edit_callback 消息 */
    private String editCallback(String mobile) {
        // A new group id on each call, with earliest reset, makes the consumer read the topic from
        // the start rather than only new messages.
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("group.id", "crm-test-" + System.nanoTime());
        props.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList(commonMsgTopic));
            // Polls for up to 30 seconds, one second per poll, and returns the first record
            // mentioning both the callback type and the mobile.
            for (int i = 0; i < 30; i++) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    if (record.value().contains("base_info_edit_callback") && record.value().contains(mobile)) {
                        // Unescapes \" so the caller can match a plain JSON fragment.
                        return record.value().replace("\\\"", "\"");
                    }
                }
            }
        }
        // Reached only when no matching record arrived within the polls.
        throw new AssertionError("no base_info_edit_callback for " + mobile);
    }
}
