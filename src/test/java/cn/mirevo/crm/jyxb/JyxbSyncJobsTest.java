package cn.mirevo.crm.jyxb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.crm.CrmCallSupport;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * J26：家有学霸 binlog（canal 消息）同步家长、学霸、分发记录
 */
class JyxbSyncJobsTest extends CrmCallSupport {

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    @Value("${kafka.topic.jyxb.binlog}")
    private String binlogTopic;

    private void send(String table, String type, String rows) {
        kafkaTemplate.send(binlogTopic, String.format(
            "{\"database\": \"jiayouxueba\", \"table\": \"%s\", \"type\": \"%s\", \"isDdl\": false, \"data\": [%s]}",
            table, type, rows));
    }

    /** 等消息处理完：直到 value 给出 expected（至多 60 秒） */
    private <T> T await(T expected, Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 120 && !expected.equals(value.get()); i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
        return value.get();
    }

    @Test
    void parentInsertAndUpdateGiveOneLead() throws Exception {
        long n = System.nanoTime() % 100000000L;
        String mobile = "139" + String.format("%08d", n);
        String row = "{\"id\": \"%d\", \"name\": \"%s\", \"mobile\": \"" + mobile + "\", \"grade_id\": \"3\","
            + " \"gmt_register\": \"1700000000\", \"gender\": \"1\"}";
        send("user_parent_basic_info", "INSERT", String.format(row, n, "家长" + n));
        Supplier<Long> leads = () -> jdbcTemplate.queryForObject(
            "select count(*) from crm_1.leads_lib where mobile = ?", Long.class, mobile);
        assertEquals(1L, await(1L, leads));

        send("user_parent_basic_info", "UPDATE", String.format(row, n, "改名" + n));
        Supplier<String> name = () -> jdbcTemplate.queryForObject(
            "select max(name) from crm_1.leads_lib where mobile = ?", String.class, mobile);
        assertEquals("改名" + n, await("改名" + n, name));
        Map<String, Object> lead = jdbcTemplate.queryForMap(
            "select count(*) c, max(ext_value) ext, max(p20) grade from crm_1.leads_lib where mobile = ?", mobile);
        assertEquals(Map.of("c", 1L, "ext", String.valueOf(n), "grade", "3"), lead);
    }
}
