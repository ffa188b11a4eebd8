/*
 * Feeds the statistics jobs their input the way it arrives in production and checks what they
 * write in crm_1. SCRM call records are indexed in Elasticsearch and announced on the common Kafka
 * topic. JYXB account, withdrawal, course and user changes are inserted into the jiayouxueba
 * tables and then replayed through binlog. Asynchronous results are polled with await, while the
 * scheduled refreshes and repair entries are called directly through result. Each test builds its
 * ids, mobiles and trade numbers from System.nanoTime, which keeps rows from earlier runs apart.
 */
package cn.mirevo.crm.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.CrmCallSupport;

import java.util.Map;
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
 * 通话记录消息、binlog 的充值/退款/上课，统计与列组刷新
 */
class StatisticsJobsTest extends CrmCallSupport {

    /**
     * Fully qualified service names, passed to result as the target of in-process calls.
     */
    private static final String USER_STATISTIC = "cn.mirevo.crm.statistics.service.UserStatisticService";
    private static final String COLUMN_GROUPS = "cn.mirevo.crm.statistics.service.LeadsExtInfoColumnGroupService";
    private static final String REPAIR = "cn.mirevo.crm.statistics.service.RepairService";

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    @Autowired
    private RestHighLevelClient esClient;
    /**
     * Both the call helper and the skipped crm message in the first test publish to this topic.
     */
    @Value("${kafka.topic.scrm_common_msg}")
    private String commonMsgTopic;

    /** 家有学霸的一条账户流水：写进表，再发它的 binlog */
    private void account(long parentId, int reasonId, int amount, String tradeNo, long time) {
        // Status is 0 and gmt_create and gmt_execute both take time. The same values are repeated
        // in the binlog, so the table row and the event agree.
        jdbcTemplate.update("insert into jiayouxueba.v3_parent_account (parent_id, reason_id, amount, status, trade_no,"
            + " gmt_create, gmt_execute) values (?, ?, ?, 0, ?, ?, ?)", parentId, reasonId, amount, tradeNo, time, time);
        // The generated id is read back by trade_no, which every caller makes unique with the
        // run's n and a letter suffix.
        Long id = jdbcTemplate.queryForObject("select id from jiayouxueba.v3_parent_account where trade_no = ?", Long.class, tradeNo);
        // Every binlog value is sent as a quoted string, numbers included.
        binlog("v3_parent_account", "INSERT", String.format("{\"id\": \"%d\", \"parent_id\": \"%d\", \"reason_id\": \"%d\","
            + " \"amount\": \"%d\", \"status\": \"0\", \"trade_no\": \"%s\", \"gmt_create\": \"%d\"}",
            id, parentId, reasonId, amount, tradeNo, time));
    }

    private Map<String, Object> row(String sql, Object... args) {
        return jdbcTemplate.queryForMap(sql, args);
    }

    /** 录入一条绑定给 user 的线索，返回线索 id */
    private long addLead(String user, String mobile) throws Exception {
        String productLine = jdbcTemplate.queryForObject("select num from crm_1.product_line where id = 1", String.class);
        result(user, "cn.mirevo.crm.sal.imports.service.RawLeadsAddService", "add", String.format(
            "[{\"mobile\": \"%s\", \"name\": \"统计%s\", \"productLineId\": \"%s\"}]", mobile, mobile, productLine));
        // The lead is found again by mobile, so each caller must pass a mobile that no other lead
        // uses.
        return jdbcTemplate.queryForObject("select id from crm_1.leads_lib where mobile = ?", Long.class, mobile);
    }

    /** SCRM 的一条通话记录：写进它的 ES 索引，再发到消息里 */
    private void call(long userId, String mobile, String num, int status, int duration) throws Exception {
        long now = System.currentTimeMillis();
        // The IMMEDIATE refresh makes the document searchable at once, so a refresh that
        // recomputes from the call index, such as freshNeedUpdate, can see it.
        esClient.index(new IndexRequest("call_record_1", "doc", num).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
            .source(Map.of("num", num, "bizId", 1, "userId", userId, "customerPhone", mobile, "status", status,
                "callDuration", duration, "startTime", now, "createTime", now)), RequestOptions.DEFAULT);
        // The payload is a JSON object carried as a string inside the message, so its quotes are
        // escaped twice. The Java \\\" yields \" in the outer JSON.
        String data = String.format("{\\\"num\\\": \\\"%s\\\", \\\"bizId\\\": 1, \\\"userId\\\": %d, \\\"nodeId\\\": 1,"
            + " \\\"customerPhone\\\": \\\"%s\\\", \\\"status\\\": %d, \\\"startTime\\\": %d, \\\"callDuration\\\": %d,"
            + " \\\"createTime\\\": %d}", num, userId, mobile, status, now, duration, now);
        // The call num serves as both the message key and the ES document id.
        kafkaTemplate.send(commonMsgTopic, String.format(
            "{\"sys\": \"scrm\", \"type\": \"call_record\", \"bizId\": 1, \"key\": \"%s\", \"data\": \"%s\"}", num, data));
    }

    @Test
    void callRecordsCountConnectedAndMissedCallsApart() throws Exception {
        // n has at most eight digits, so padding it to eight gives an 11-digit mobile: n = 42
        // yields 13600000042. The 900000000 offset keeps each run's user id distinct.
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
        // Status 1 counts as connected, so two calls give call_count 2 and call_success_count 1.
        assertEquals(Map.of("call_count", 2, "call_success_count", 1),
            await(Map.of("call_count", 2, "call_success_count", 1), ext));
        Supplier<Long> marked = () -> jdbcTemplate.queryForObject(
            "select count(*) from crm_1.user_statistic where user_id = ? and need_update = 1", Long.class, userId);
        // The two calls on one day leave exactly one row for the user flagged with need_update =
        // 1.
        assertEquals(1L, await(1L, marked));

        // 定时刷新（进程内调用）：从 SCRM 的通话索引重算这天的通话统计；20 秒内更新过的先不刷
        jdbcTemplate.update("update crm_1.user_statistic set update_time = now() - interval 1 minute where user_id = ?", userId);
        result(MANAGER, USER_STATISTIC, "freshNeedUpdate", "[]");
        // Both calls share one customer, so call_customer_count is 1. Duration sums 30 + 0, and
        // need_update returns to 0 after the refresh.
        assertEquals(Map.of("total_call_count", 2, "call_success_count", 1, "call_customer_count", 1,
                "call_customer_success_count", 1, "call_duration", 30, "need_update", 0),
            jdbcTemplate.queryForMap("select total_call_count, call_success_count, call_customer_count,"
                + " call_customer_success_count, call_duration, need_update from crm_1.user_statistic where user_id = ?", userId));
    }

    /**
     * 家有学霸同步的线索只有一行扩展信息：通话记录按客户找到同步时写的那一行，我的学员中只列一次
     */
    @Test
    void aJyxbLeadKeepsItsOneExtRowThroughACallRecord() throws Exception {
        long n = System.nanoTime() % 100000000L;
        String mobile = "137" + String.format("%08d", n);
        // jyxbLeadOfLisi creates the lead through the JYXB sync and returns its num; the call is
        // then made as user 2 on the lead's mobile.
        String num = jyxbLeadOfLisi(mobile);
        long leadsId = jdbcTemplate.queryForObject("select id from crm_1.leads_lib where num = ?", Long.class, num);
        call(2L, mobile, "c" + n + "j", 1, 30);
        Supplier<Long> counted = () -> jdbcTemplate.queryForObject(
            "select count(*) from crm_1.leads_ext_info where leads_id = ? and call_count = 1", Long.class, leadsId);
        assertEquals(1L, await(1L, counted));
        // A second ext row would make this count 2, so the call must update the row the sync
        // created instead of adding one.
        assertEquals(1L, jdbcTemplate.queryForObject("select count(*) from crm_1.leads_ext_info where leads_id = ?",
            Long.class, leadsId));
        // myStudentList, filtered by the mobile, must list the lead exactly once.
        assertEquals(1, result(LISI, "cn.mirevo.crm.sal.leads.service.LeadsStatisticsService", "myStudentList",
            "[{\"query\": \"" + mobile + "\", \"pageDto\": {\"pageNum\": 1, \"pageSize\": 50}}]").size());
    }

    @Test
    void callsToATeacherRelateTheConsultant() throws Exception {
        long n = System.nanoTime() % 100000000L;
        long userId = 900000000L + n;
        String teacherMobile = "133" + String.format("%08d", n);
        // The teacher exists only through the binlog, so the test waits until crm_1.teacher holds
        // the mobile before calling it.
        binlog("user_scholar_basic_info", "INSERT", String.format(
            "{\"id\": \"%d\", \"name\": \"老师%d\", \"mobile\": \"%s\"}", n, n, teacherMobile));
        Supplier<Long> teacher = () -> jdbcTemplate.queryForObject(
            "select count(*) from crm_1.teacher where mobile = ?", Long.class, teacherMobile);
        assertEquals(1L, await(1L, teacher));

        // 先未接通（建关系），再接通（累加）
        call(userId, teacherMobile, "c" + n + "t", 0, 0);
        call(userId, teacherMobile, "c" + n + "u", 1, 20);
        String relation = "select r.is_call, r.total_call_count, r.total_call_success_count from crm_1.consultant_teacher_relation r"
            + " join crm_1.teacher t on t.id = r.teacher_id where t.mobile = ? and r.user_id = ?";
        Map<String, Object> expected = Map.of("is_call", 1, "total_call_count", 2, "total_call_success_count", 1);
        // queryForList with findFirst makes the supplier return an empty map instead of throwing
        // while the relation row is still missing.
        assertEquals(expected, await(expected, () -> jdbcTemplate.queryForList(relation, teacherMobile, userId).stream()
            .findFirst().orElse(Map.of())));
    }

    @Test
    void chargesRefundsAndLessonsByBinlogThenColumnGroups() throws Exception {
        long n = System.nanoTime() % 100000000L;
        long userId = 900000000L + n;
        // Seconds, as the JYXB rows and binlogs in this test use.
        long now = System.currentTimeMillis() / 1000;
        String mobile = "135" + String.format("%08d", n);
        String teacherMobile = "134" + String.format("%08d", n);
        // 家长、学霸（binlog 同步出线索和老师）；线索由 JYXB 的私有库流程绑定给员工（待跟进阶段）
        jdbcTemplate.update("insert into jiayouxueba.user_parent_basic_info (id, name, mobile) values (?, ?, ?)", n, "家长" + n, mobile);
        jdbcTemplate.update("insert into jiayouxueba.user_scholar_basic_info (id, name, mobile) values (?, ?, ?)", n, "老师" + n, teacherMobile);
        binlog("user_parent_basic_info", "INSERT", String.format("{\"id\": \"%d\", \"name\": \"家长%d\", \"mobile\": \"%s\"}", n, n, mobile));
        binlog("user_scholar_basic_info", "INSERT", String.format("{\"id\": \"%d\", \"name\": \"老师%d\", \"mobile\": \"%s\"}", n, n, teacherMobile));
        Supplier<Long> synced = () -> jdbcTemplate.queryForObject("select (select count(*) from crm_1.leads_lib where mobile = ?)"
            + " + (select count(*) from crm_1.teacher where mobile = ?)", Long.class, mobile, teacherMobile);
        // Summing both counts waits in one poll for the parent to become a lead and the scholar to
        // become a teacher.
        assertEquals(2L, await(2L, synced));
        long leadsId = jdbcTemplate.queryForObject("select id from crm_1.leads_lib where mobile = ?", Long.class, mobile);
        // The lead is bound directly to userId with customer_type 6 and stage 4, so the statistics
        // below land on this user.
        jdbcTemplate.update("update crm_1.leads_lib set binding_user_id = ?, binding_dept_id = 1, customer_type = 6, stage_id = 4 where id = ?",
            userId, leadsId);

        // 首充、续充、退款流水，提现退款，一节免费一对一课
        account(n, 2001, 1000, "t" + n + "a", now - 30);
        account(n, 2001, 800, "t" + n + "b", now - 20);
        account(n, 5001, -300, "t" + n + "c", now - 10);
        // The withdrawal arrives only as a binlog, with user_type 0 and status success, and counts
        // as the second refund.
        binlog("t_withdraw_record", "UPDATE", String.format("{\"id\": \"%d\", \"user_id\": \"%d\", \"user_type\": \"0\","
            + " \"status\": \"success\", \"amount\": \"20\", \"exec_time\": \"%d\"}", n, n, now));
        // The course row and its binlog share gmt_begin now - 1800 and gmt_end now, which gives
        // the 1800-second duration checked below.
        jdbcTemplate.update("insert into jiayouxueba.v3_online_course (id, scholar_id, parent_id, status, price, gmt_begin, gmt_end,"
            + " gmt_create) values (?, ?, ?, 4, 0, ?, ?, ?)", n, n, n, now - 1800, now, now - 60);
        binlog("v3_online_course", "UPDATE", String.format("{\"id\": \"%d\", \"scholar_id\": \"%d\", \"parent_id\": \"%d\","
            + " \"status\": \"4\", \"price\": \"0\", \"gmt_begin\": \"%d\", \"gmt_end\": \"%d\", \"gmt_create\": \"%d\"}",
            n, n, n, now - 1800, now, now - 60));
        String statistic = "select student_first_charge_count, student_first_charge_amount, recharge_count, recharge_amount,"
            + " refund_count, refund_amount from crm_1.user_statistic where user_id = " + userId;
        // Account amounts are scaled by 10000 and the withdrawal by 100. That gives 1000 × 10000 =
        // 10000000, 800 × 10000 = 8000000, and refunds of 300 × 10000 + 20 × 100 = 3002000 over
        // two entries.
        Map<String, Object> expected = Map.of("student_first_charge_count", 1, "student_first_charge_amount", 10000000L,
            "recharge_count", 1, "recharge_amount", 8000000L, "refund_count", 2, "refund_amount", 3002000L);
        assertEquals(expected, await(expected, () -> jdbcTemplate.queryForList(statistic).stream().findFirst().orElse(Map.of())));
        Supplier<Long> courseTime = () -> jdbcTemplate.queryForObject(
            "select count(*) from crm_1.student_course_time where leads_id = ? and duration = 1800", Long.class, leadsId);
        assertEquals(1L, await(1L, courseTime));

        // 课时统计的定时刷新：今天的一对一课按绑定员工计
        result(MANAGER, USER_STATISTIC, "freshLessonStatistic", "[]");
        assertEquals(Map.of("trail_lesson_count", 1, "student_trail_lesson_count", 1, "teacher_trail_lesson_count", 1),
            row("select trail_lesson_count, student_trail_lesson_count, teacher_trail_lesson_count from crm_1.user_statistic"
                + " where user_id = ?", userId));

        // 列组刷新：充值（奖励金外）、消费、余额（专属账户另计）、退款
        account(n, 3001, -200, "t" + n + "d", now - 5);
        // The balance row and the relation row feed remain_amount and exclusive_remain_amount
        // separately.
        jdbcTemplate.update("insert into jiayouxueba.t_trade_account (account_type, user_id, user_type, balance)"
            + " values ('balance', ?, 0, 1500), ('relation', ?, 0, 100)", n, n);
        String leads = "[" + leadsId + "]";
        result(MANAGER, COLUMN_GROUPS, "refreshCharge", "[" + leads + ", true, true, true]");
        result(MANAGER, COLUMN_GROUPS, "refreshConsume", "[" + leads + ", true, true, true, true]");
        result(MANAGER, COLUMN_GROUPS, "refreshRemainAmount", "[" + leads + "]");
        result(MANAGER, COLUMN_GROUPS, "refreshRefundAmount", "[" + leads + "]");
        String ext = "select total_recharge_count, total_charge_amount, total_consum_amount, consume3, remain_amount,"
            + " exclusive_remain_amount, total_refund_amount from crm_1.leads_ext_info where leads_id = ?";
        // Ext amounts use a factor of 100. Charges give (1000 + 800) × 100 = 180000 and
        // consumption 200 × 100 = 20000. The balance gives 1500 → 150000 and the relation row 100
        // → 10000. Refunds give 300 × 100 = 30000, without the withdrawal.
        assertEquals(Map.of("total_recharge_count", 2, "total_charge_amount", 180000L, "total_consum_amount", 20000L,
            "consume3", 20000L, "remain_amount", 150000L, "exclusive_remain_amount", 10000L, "total_refund_amount", 30000L),
            row(ext, leadsId));

        // 再退一笔：余额随之减少，退款累计
        account(n, 5001, -500, "t" + n + "e", now);
        // The refund entry does not touch t_trade_account, so the balance is set to 1000 here to
        // match it.
        jdbcTemplate.update("update jiayouxueba.t_trade_account set balance = 1000 where user_id = ? and account_type = 'balance'", n);
        result(MANAGER, COLUMN_GROUPS, "refreshRemainAmount", "[" + leads + "]");
        result(MANAGER, COLUMN_GROUPS, "refreshRefundAmount", "[" + leads + "]");
        // 1000 × 100 = 100000 remaining; refunds total (300 + 500) × 100 = 80000.
        assertEquals(Map.of("remain_amount", 100000L, "total_refund_amount", 80000L),
            row("select remain_amount, total_refund_amount from crm_1.leads_ext_info where leads_id = ?", leadsId));
    }

    /**
     * 按天修复充值统计：同一员工名下两个学员同一天首充，员工的首充按两人合计；之后的奖励金流水不算续充
     */
    @Test
    void repairChargeSumsTheStudentsOfOneUser() throws Exception {
        long n = System.nanoTime() % 100000000L;
        long userId = 900000000L + n;
        long now = System.currentTimeMillis() / 1000;
        // The second parent id is offset by 100000000, above any n, so the two ids never clash.
        long[] parentIds = {n, n + 100000000L};
        for (long parentId : parentIds) {
            // The mobiles differ only in the prefix, 138 for the first parent and 139 for the
            // second, with the same padded n.
            String mobile = (parentId == n ? "138" : "139") + String.format("%08d", n);
            jdbcTemplate.update("insert into jiayouxueba.user_parent_basic_info (id, name, mobile, gmt_register) values (?, ?, ?, ?)",
                parentId, "家长" + parentId, mobile, now - 86400);
            binlog("user_parent_basic_info", "INSERT", String.format("{\"id\": \"%d\", \"name\": \"家长%d\", \"mobile\": \"%s\"}",
                parentId, parentId, mobile));
            Supplier<Long> synced = () -> jdbcTemplate.queryForObject("select count(*) from crm_1.leads_lib where mobile = ?", Long.class, mobile);
            assertEquals(1L, await(1L, synced));
            // Both leads are bound to the same userId, so their charges add up on one user row.
            jdbcTemplate.update("update crm_1.leads_lib set binding_user_id = ?, binding_dept_id = 1, customer_type = 6, stage_id = 4"
                + " where mobile = ?", userId, mobile);
        }

        // 两人当天首充 1000 元、500 元（没有 binlog 到达）：按天修复充值统计
        String charge = "insert into jiayouxueba.v3_parent_account (parent_id, reason_id, amount, status, trade_no, gmt_create,"
            + " gmt_execute) values (?, 2001, ?, 0, ?, ?, ?)";
        jdbcTemplate.update(charge, parentIds[0], 1000, "t" + n + "f", now, now);
        jdbcTemplate.update(charge, parentIds[1], 500, "t" + n + "g", now, now);
        // The day range is given in milliseconds, with both ends at now. The rows were inserted
        // without binlogs, so only the repair can produce the counts.
        result(MANAGER, REPAIR, "repairUserStatistic", String.format("[%d, %d, false, true, false]", now * 1000, now * 1000));
        String statistic = "select student_first_charge_count, student_first_charge_amount, recharge_count, recharge_amount"
            + " from crm_1.user_statistic where user_id = ?";
        // Two first charges: (1000 + 500) × 10000 = 15000000, with no recharges yet.
        assertEquals(Map.of("student_first_charge_count", 2, "student_first_charge_amount", 15000000L, "recharge_count", 0,
            "recharge_amount", 0L), row(statistic, userId));

        // 之后的 binlog：奖励金（1001）不计，续充 200 元计一次
        account(parentIds[0], 1001, 50, "t" + n + "h", now);
        account(parentIds[1], 2001, 200, "t" + n + "i", now);
        // Reason 1001 is left out. The second parent's 200 charge counts as one recharge: 200 ×
        // 10000 = 2000000.
        Map<String, Object> expected = Map.of("student_first_charge_count", 2, "student_first_charge_amount", 15000000L,
            "recharge_count", 1, "recharge_amount", 2000000L);
        assertEquals(expected, await(expected, () -> row(statistic, userId)));
    }

    @Test
    void repairEntriesRecomputeFromJyxbRows() throws Exception {
        long n = System.nanoTime() % 100000000L;
        long userId = 900000000L + n;
        long now = System.currentTimeMillis() / 1000;
        String mobile = "132" + String.format("%08d", n);
        binlog("user_parent_basic_info", "INSERT", String.format("{\"id\": \"%d\", \"name\": \"家长%d\", \"mobile\": \"%s\"}", n, n, mobile));
        Supplier<Long> synced = () -> jdbcTemplate.queryForObject("select count(*) from crm_1.leads_lib where mobile = ?", Long.class, mobile);
        assertEquals(1L, await(1L, synced));
        long leadsId = jdbcTemplate.queryForObject("select id from crm_1.leads_lib where mobile = ?", Long.class, mobile);
        jdbcTemplate.update("update crm_1.leads_lib set binding_user_id = ?, binding_dept_id = 1, customer_type = 6, stage_id = 4 where id = ?",
            userId, leadsId);

        // 家长申请退款（没有 binlog 到达）：修复退款中阶段
        String withdraw = "insert into jiayouxueba.t_withdraw_record (user_id, user_type, amount, status, create_time, exec_time) values (?, 0, 20, ?, ?, ?)";
        // An apply withdrawal arrives with no binlog. The repair, given the parent id, moves the
        // lead to the stage whose name is read from scrm.stage.
        jdbcTemplate.update(withdraw, n, "apply", now, now);
        result(MANAGER, REPAIR, "manualRepairLeadsLibRefundingStage", "[[" + n + "]]");
        assertEquals("申请退费中", jdbcTemplate.queryForObject("select s.stage_name from crm_1.leads_lib l join scrm.stage s"
            + " on s.id = l.stage_id where l.id = ?", String.class, leadsId));

        // 退款成功：按天重算员工的退款统计；线索的余额列组
        jdbcTemplate.update(withdraw, n, "success", now, now);
        // After the success row, repairUserStatistic recounts the day's refunds: one entry of 20 ×
        // 100 = 2000.
        result(MANAGER, REPAIR, "repairUserStatistic", String.format("[%d, %d, false, false, true]", now * 1000, now * 1000));
        assertEquals(Map.of("refund_count", 1, "refund_amount", 2000L),
            row("select refund_count, refund_amount from crm_1.user_statistic where user_id = ?", userId));
        jdbcTemplate.update("insert into jiayouxueba.t_trade_account (account_type, user_id, user_type, balance) values ('balance', ?, 0, 700)", n);
        // Recomputes the lead's ext columns from the JYXB rows; the balance gives 700 × 100 =
        // 70000.
        result(MANAGER, REPAIR, "repairFixParentIdsExtInfo", "[[" + leadsId + "], true, true, true, true, true, true, true, true, true]");
        assertEquals(70000L, jdbcTemplate.queryForObject("select remain_amount from crm_1.leads_ext_info where leads_id = ?", Long.class, leadsId));

        // 渠道关键字修复：家长邀请家长的分享人（姓名、手机号）
        jdbcTemplate.update("insert into jiayouxueba.user_parent_basic_info (id, name, mobile) values (?, ?, ?)", n + 1, "分享" + n, "131" + n);
        // The distribute row's keyword is the sharer's parent id, n + 1. The repair is expected to
        // turn it into the sharer's name and mobile in p18.
        jdbcTemplate.update("insert into jiayouxueba.t_customer_distribute (name, mobile, channel, keyword) values (?, ?, '家长邀请家长', ?)",
            "家长" + n, mobile, String.valueOf(n + 1));
        result(MANAGER, REPAIR, "fixLeadsLibKeywordsByChannelName", "[\"家长邀请家长\"]");
        String keywords = jdbcTemplate.queryForObject("select p18 from crm_1.leads_lib where id = ?", String.class, leadsId);
        assertTrue(keywords.contains("分享" + n) && keywords.contains("131" + n), keywords);
    }
}
