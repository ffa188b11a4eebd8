/*
 * Before each test, one student's class and order rows are written straight into the jiayouxueba
 * schema, with ids and mobiles derived from one per-run number. A parent INSERT binlog is then
 * sent to Kafka and the setup polls crm_1.customer_lib until the CRM has created the customer. The
 * tests page through classRecord and orderRecord by type for that customer number, checking the
 * fields each type maps from the seeded rows. A type outside the handled range must give an error
 * naming it. The records helper embeds customerNum; if polling never finds the customer it stays
 * null and is sent as the text null.
 */
package cn.mirevo.crm.jyxb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.CrmCallSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * 家有学霸的上课记录、订单记录（家有学霸的行是输入，客户由家长的 binlog 同步而来）
 */
class JyxbRecordJobsTest extends CrmCallSupport {

    /**
     * Service and method names are resolved by the inherited helpers; classRecord takes types 1 to
     * 5.
     */
    private static final String CLASSES = "cn.mirevo.crm.jyxb.service.ClassService";
    /**
     * orderRecord takes types 1 to 4.
     */
    private static final String ORDERS = "cn.mirevo.crm.jyxb.service.OrderService";

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    @Value("${kafka.topic.jyxb.binlog}")
    private String binlogTopic;

    /** 家长（学生）id，老师（学霸）id，课程 id */
    private long n;
    /**
     * Teacher id, one above the student id.
     */
    private long scholar;
    /**
     * Course plan id, two above the student id; it also keys course_intent and the listen cards.
     */
    private long plan;
    /**
     * Set only by the polling loop; JUnit creates a fresh instance per test, so it starts null
     * each time and the loop runs.
     */
    private String customerNum;

    @BeforeEach
    void studentWithRecords() throws Exception {
        // Taking nanoTime modulo 100000000 keeps n within eight digits, so it fits the %08d mobile
        // format. For example, n = 12345678 gives 13512345678.
        n = System.nanoTime() % 100000000L;
        scholar = n + 1;
        plan = n + 2;
        // Same mobile is sent in the binlog and used to find the customer afterwards.
        String mobile = String.format("135%08d", n);
        String j = "jiayouxueba.";
        jdbcTemplate.update("insert into " + j + "user_parent_basic_info (id, name, mobile, gmt_register) values (?, ?, ?, 1600000000)",
            n, "学生" + n, mobile);
        jdbcTemplate.update("insert into " + j + "user_scholar_basic_info (id, nick_name, mobile) values (?, ?, ?)",
            scholar, "老师" + n, String.format("134%08d", n));
        // 上课：1对1正价课、试听课，直播大班课及其小课，临时小班课，免费公开课
        String course = "insert into " + j + "v3_online_course (scholar_id, parent_id, grade_id, subject_id, gmt_begin, gmt_end,"
            + " price, parent_pay) values (?, ?, 3, 4, 1700000000, 1700003600, ?, ?)";
        // Paid one-to-one class; type 1 must report this 100.0 as 1000000, a factor of 10000.
        jdbcTemplate.update(course, scholar, n, 100.0, 100.0);
        // Zero-price one-to-one class, the single type 2 record.
        jdbcTemplate.update(course, scholar, n, 0.0, 0.0);
        // The live course plan; the type 3 record takes className from this title.
        jdbcTemplate.update("insert into " + j + "course_plan (id, title, course_type, teacher, grade, subject, price, start_time,"
            + " end_time) values (?, ?, 'live-course', ?, 3, 4, 50.0, 1700000000, 1700086400)", plan, "大班课" + n, scholar);
        // Sub lesson id n under the plan, which supplies subClassName for type 3.
        jdbcTemplate.update("insert into " + j + "class_item (id, course_id, title, start_time, end_time, price, `index`)"
            + " values (?, ?, ?, 1700000000, 1700003600, 5, 1)", n, plan, "第一讲" + n);
        String card = "insert into " + j + "course_listen_card (user_id, course_id, course_type, sub_course_id, gmt_create)"
            + " values (?, ?, ?, ?, 1700000000)";
        // Listen card for the live course, pointing at sub lesson n.
        jdbcTemplate.update(card, n, plan, "live-course", n);
        // Public-course card with no sub course, the source of the type 5 record.
        jdbcTemplate.update(card, n, plan, "public-course", null);
        // Team-class record lasting 1700001800 - 1700000000 = 1800 seconds at price 30.0; type 4
        // must report 300000.
        jdbcTemplate.update("insert into " + j + "lesson_listen_record (course_id, student_id, grade_id, subject_id, start_time,"
            + " end_time, price, teacher_id, course_type, sub_course_id) values (?, ?, 3, 4, 1700000000, 1700001800, 30.0, ?,"
            + " 'team-class', ?)", plan, n, scholar, n);
        // 订单：充值（及其三方交易、账户），课程购买，商品购买，退费
        long tradeNo = 900000000000L + n;
        String account = "insert into " + j + "v3_parent_account (parent_id, amount, is_course, gmt_create, title, trade_no,"
            + " reason_id, biz_id, status) values (?, ?, ?, ?, ?, ?, ?, ?, 0)";
        // Recharge of 200.0 with reason 2001, the only type 1 order; it must show 2000000.
        jdbcTemplate.update(account, n, 200.0, 0, 1700000000L, "通用充值", String.valueOf(tradeNo), 2001, null);
        // Course purchase whose trade_no tradeNo + 1 is linked by course_intent to the plan,
        // giving courseName.
        jdbcTemplate.update(account, n, -50.0, 1, 1700000100L, "购买大班课", String.valueOf(tradeNo + 1), 6003, null);
        // Goods purchase with biz_id n, matched to the goods_info row with id n.
        jdbcTemplate.update(account, n, -20.0, 0, 1700000200L, "购买商品", String.valueOf(tradeNo + 2), 6005, n);
        // Third-party trade for the recharge's tradeNo; type 1 asserts realPayAmount 2000000.
        jdbcTemplate.update("insert into " + j + "t_third_channel_trade (trade_no, pay_amount, user_id, user_type, biz_id)"
            + " values (?, 20000, ?, 0, ?)", tradeNo, n, n);
        // Balance account of the student; type 1 expects the account label for general recharge.
        jdbcTemplate.update("insert into " + j + "t_trade_account (account_id, account_type, user_id, user_type) values (?, 'balance', ?, 0)",
            n, n);
        jdbcTemplate.update("insert into " + j + "course_intent (order_id, course_id) values (?, ?)", tradeNo + 1, plan);
        jdbcTemplate.update("insert into jiayouxuebaGoods.goods_info (id, goods_name) values (?, ?)", n, "商品" + n);
        // Withdrawal of 30, the single type 4 order; refundAmount must be 3000 and the reason is
        // read from the ext JSON.
        jdbcTemplate.update("insert into " + j + "t_withdraw_record (user_id, user_type, trade_no, amount, deal_charge, status,"
            + " ext, create_time, exec_time) values (?, 0, ?, 30, 1, 'success', '{\"reason\": \"不想学了\"}', 1700000300, 1700000400)",
            n, "W" + n);

        // 客户：家长的 binlog 同步而来
        kafkaTemplate.send(binlogTopic, String.format("{\"database\": \"jiayouxueba\", \"table\": \"user_parent_basic_info\","
            + " \"type\": \"INSERT\", \"data\": [{\"id\": \"%d\", \"name\": \"学生%d\", \"mobile\": \"%s\"}]}", n, n, mobile));
        // Polls at most 120 times with 500 ms between tries, about 60 seconds, and stops as soon
        // as the customer row exists.
        for (int i = 0; i < 120 && customerNum == null; i++) {
            TimeUnit.MILLISECONDS.sleep(500);
            // The extractor returns null when no row matches yet, which keeps the loop going.
            customerNum = jdbcTemplate.query("select customer_num from crm_1.customer_lib where mobile = ?",
                rs -> rs.next() ? rs.getString(1) : null, mobile);
        }
    }

    /**
     * Arguments ask for page 1 of size 10 for the given type and the customer found in setup, and
     * are sent as MANAGER.
     */
    private JsonNode records(String service, String method, int type) throws Exception {
        return result(MANAGER, service, method, String.format(
            "[{\"pageDto\": {\"pageNum\": 1, \"pageSize\": 10}, \"type\": %d, \"customerNum\": \"%s\"}]", type, customerNum));
    }

    @Test
    void classRecordsOfEachType() throws Exception {
        JsonNode fee = records(CLASSES, "classRecord", 1);
        assertEquals(1, fee.size());
        // The 100.0 course price scaled by 10000.
        assertEquals(1000000L, fee.at("/0/price").asLong());
        assertEquals("老师" + n, fee.at("/0/teacherNickname").asText());
        // Only the zero-price class counts as type 2.
        assertEquals(1, records(CLASSES, "classRecord", 2).size());
        JsonNode live = records(CLASSES, "classRecord", 3);
        assertEquals("大班课" + n, live.at("/0/className").asText());
        assertEquals("第一讲" + n, live.at("/0/subClassName").asText());
        assertEquals(1, live.at("/0/inClass").asInt());
        // Duration equals the 1800 seconds between the seeded listen record's start and end.
        assertEquals(1800, live.at("/0/classDuration").asInt());
        // The 30.0 team-class price scaled by 10000.
        assertEquals(300000L, records(CLASSES, "classRecord", 4).at("/0/price").asLong());
        JsonNode open = records(CLASSES, "classRecord", 5);
        assertEquals(5, open.at("/0/type").asInt());
        assertEquals(1, open.at("/0/inClass").asInt());

        // Uses call rather than result so the error field can be read; an empty pageDto is enough
        // to reach the type check.
        JsonNode unknown = call(MANAGER, CLASSES, "classRecord",
            "[{\"pageDto\": {}, \"type\": 6, \"customerNum\": \"" + customerNum + "\"}]");
        assertTrue(unknown.path("error").asText().contains("type类型不存在"), unknown.toString());
    }

    @Test
    void orderRecordsOfEachType() throws Exception {
        // Only the 200.0 reason-2001 account row must count as a recharge.
        JsonNode recharge = records(ORDERS, "orderRecord", 1);
        assertEquals(1, recharge.size());
        assertEquals("首冲(C类数据)", recharge.at("/0/rechargeType").asText());
        assertEquals(2000000L, recharge.at("/0/rechargeAmount").asLong());
        assertEquals(2000000L, recharge.at("/0/realPayAmount").asLong());
        assertEquals("通用账户", recharge.at("/0/rechargeAccount").asText());
        // Type 2 resolves the course name through course_intent.
        assertEquals("大班课" + n, records(ORDERS, "orderRecord", 2).at("/0/courseName").asText());
        // Type 3 resolves the goods name through biz_id.
        assertEquals("商品" + n, records(ORDERS, "orderRecord", 3).at("/0/courseName").asText());
        JsonNode refund = records(ORDERS, "orderRecord", 4);
        // The withdrawal amount of 30 multiplied by 100.
        assertEquals(3000L, refund.at("/0/refundAmount").asLong());
        assertEquals("不想学了", refund.at("/0/refundReason").asText());

        // For orders, 5 is already out of range, although 5 is a valid class type.
        JsonNode unknown = call(MANAGER, ORDERS, "orderRecord",
            "[{\"pageDto\": {}, \"type\": 5, \"customerNum\": \"" + customerNum + "\"}]");
        assertTrue(unknown.path("error").asText().contains("type类型不存在"), unknown.toString());
    }
}
