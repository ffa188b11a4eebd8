/*
 * Feeds synthetic source-system row changes through binlog and checks the performance records they
 * produce. jyxbRow stores a row in the jiayouxueba schema and returns the string-valued JSON that
 * binlog sends. details and completed read the results back from crm_1. The single test runs in a
 * fixed order: bind a typed-in lead to user 2, sync the parent onto it, load the rate cache, post
 * two charges, post a partial refund, then check the monthly report, the export and a change of
 * owner. Each step waits for its result through await.
 */
package cn.mirevo.crm.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.CrmCallSupport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 家有学霸的充值、退款 binlog（canal 消息）生成业绩明细，并改动成员当月的完成业绩
 */
class OrderPerformanceJobsTest extends CrmCallSupport {

    /**
     * Session of user 2; the completed amount and the detail owners are checked against user id 2.
     */
    private static final String LISI = "{\"id\": 2, \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"李四\"}";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * nanoTime cut to 8 digits keys the mobile and every inserted row, so repeated runs do not
     * collide. now is in epoch seconds and feeds the gmt and create_time columns.
     */
    private final long n = System.nanoTime() % 100000000L;
    private final long now = System.currentTimeMillis() / 1000;

    /** 家有学霸的一行：写入 jiayouxueba 库，返回 canal 消息中这一行的 JSON（值都是字符串） */
    private String jyxbRow(String table, Map<String, Object> row) throws Exception {
        // Column names and placeholders come from the map's keySet and the values from values() of
        // the same map. They line up even though Map.of has no fixed order.
        jdbcTemplate.update("insert into jiayouxueba." + table + " (" + String.join(", ", row.keySet()) + ") values ("
            + row.keySet().stream().map(k -> "?").collect(Collectors.joining(", ")) + ")", row.values().toArray());
        Map<String, String> data = new LinkedHashMap<>();
        // Every value is turned into text for the returned JSON.
        row.forEach((k, v) -> data.put(k, String.valueOf(v)));
        return new ObjectMapper().writeValueAsString(data);
    }

    /** 李四当月的完成业绩 */
    private long completed() {
        LocalDate today = LocalDate.now();
        List<Long> amounts = jdbcTemplate.queryForList("select completed_amount from crm_1.person_performance_statistic"
            + " where biz_id = 1 and user_id = 2 and year = ? and month = ?", Long.class, today.getYear(), today.getMonthValue());
        // With no statistics row yet, the amount counts as 0, so before also works in a fresh
        // month.
        return amounts.isEmpty() ? 0L : amounts.get(0);
    }

    private List<Map<String, Object>> details(int extType, long extId) {
        // Charges are read with ext_type 1 and the trade id, and the refund with ext_type 2 and
        // refund id n.
        return jdbcTemplate.queryForList("select charge_type, real_performance_amount, belong_user_id, is_valid"
            + " from crm_1.order_performance_detail where ext_type = ? and ext_id = ? order by ext_id2", extType, extId);
    }

    @Test
    void rechargesAndRefundBecomeLisisPerformance() throws Exception {
        // 李四录入的客户（绑定李四），家有学霸的同名家长同步到这条线索上
        String mobile = "135" + String.format("%08d", n);
        String productLine = jdbcTemplate.queryForObject("select num from crm_1.product_line where id = 1", String.class);
        result(LISI, "cn.mirevo.crm.sal.imports.service.RawLeadsAddService", "add",
            "[{\"mobile\": \"" + mobile + "\", \"name\": \"家长" + n + "\", \"productLineId\": \"" + productLine + "\"}]");
        // 业绩按 leads_lib 上的绑定人归属，那里的绑定由家有学霸线索操作写入；录入的绑定只在 leads_binding_info，
        // 这里把本线索自己的绑定带到线索上
        jdbcTemplate.update("update crm_1.leads_lib ll join crm_1.leads_binding_info b on b.leads_id = ll.id"
            + " set ll.binding_user_id = b.binding_user_id, ll.binding_dept_id = b.binding_dept_id,"
            + " ll.customer_type = b.customer_type where ll.mobile = ?", mobile);
        // The parent row shares the lead's mobile. The sync counts as done once leads_lib carries
        // n as ext_value.
        binlog("user_parent_basic_info", "UPDATE", jyxbRow("user_parent_basic_info",
            Map.of("id", n, "name", "家长" + n, "mobile", mobile, "gmt_register", now - 86400)));
        Supplier<Long> synced = () -> jdbcTemplate.queryForObject(
            "select count(*) from crm_1.leads_lib where mobile = ? and ext_value = ?", Long.class, mobile, String.valueOf(n));
        assertEquals(1L, await(1L, synced));
        // 业绩比例（定时任务的入口）
        result(MANAGER, "cn.mirevo.crm.sal.performance.service.JyxbPerformanceRateCacheService", "initDateRateSplit", "[]");

        // 首充 100 元与之后的一笔 40 元充值：比例 0.75，分别计为首充、续费
        long before = completed();
        // Trade ids n*10+1 and n*10+2 differ from each other and stay unique per run.
        long first = n * 10 + 1;
        long later = n * 10 + 2;
        binlog("v3_parent_account", "INSERT",
            jyxbRow("v3_parent_account", charge(first, 100, now - 60)), jyxbRow("v3_parent_account", charge(later, 40, now - 30)));
        Supplier<Integer> charged = () -> details(1, first).size() + details(1, later).size();
        assertEquals(2, await(2, charged));
        // Amounts scale 1 yuan to 10000 units. 100 × 0.75 = 75 yuan = 750000, and 40 × 0.75 = 30
        // yuan = 300000, which together make 1050000.
        assertEquals(Map.of("charge_type", 1, "real_performance_amount", 750000L, "belong_user_id", 2L, "is_valid", 1),
            details(1, first).get(0));
        assertEquals(Map.of("charge_type", 2, "real_performance_amount", 300000L, "belong_user_id", 2L, "is_valid", 1),
            details(1, later).get(0));
        assertEquals(before + 1050000L, await(before + 1050000L, this::completed));

        // 退回后一笔充值中的 30 元：李四当月业绩减 22.5 元
        jyxbRow("t_third_channel_trade", Map.of("trade_no", later, "amount", 4000, "pay_amount", 4000, "user_id", n,
            "user_type", 0, "status", "success", "biz_id", n, "order_type", "recharge", "gmt_create", now - 30));
        // Only the withdraw record is sent as a binlog. The trade and refund rows are just stored,
        // tied to the later charge by its trade id.
        jyxbRow("t_third_channel_trade_refund_record", Map.of("trade_no", String.valueOf(later), "refund_id", n,
            "amount", 3000, "status", "success", "create_time", now));
        binlog("t_withdraw_record", "UPDATE", jyxbRow("t_withdraw_record", Map.of("id", n, "user_id", n, "user_type", 0,
            "account_id", n, "account_type", "balance", "trade_no", "pay_" + later,
            "amount", 3000, "status", "success", "create_time", now, "exec_time", now)));
        // The refund of 3000 out of the trade's 4000 is 30 of the 40 yuan. 30 × 0.75 = 22.5 yuan =
        // 225000, so the total drops from 1050000 to 825000.
        assertEquals(before + 825000L, await(before + 825000L, this::completed));
        assertEquals(-225000L, details(2, n).get(0).get("real_performance_amount"));

        // 报表：李四本月的目标与完成业绩并列；订单明细导出（其他系统经 Dubbo）看到这些金额
        String yearMonth = "\"year\": " + LocalDate.now().getYear() + ", \"month\": " + LocalDate.now().getMonthValue();
        result(MANAGER, PerformanceJobsTest.PERFORMANCE, "setAdd",
            "[{" + yearMonth + ", \"performances\": [{\"deptId\": 2, \"userId\": 2, \"targetAmount\": 100000000}]}]");
        JsonNode lisi = result(MANAGER, PerformanceJobsTest.PERFORMANCE, "userDimensionList",
            "[{" + yearMonth + ", \"userId\": \"U0002\", \"pageDto\": {\"pageNum\": 1, \"pageSize\": 10}}]").get(0);
        assertEquals(100000000L, lisi.get("targetAmount").asLong());
        assertEquals(completed(), lisi.get("completedAmount").asLong());
        // Made through call with true, and the reply is checked for a result field. The start time
        // is one hour back, in milliseconds.
        JsonNode exported = call(MANAGER, "cn.mirevo.crm.common.service.CrmOrderPerformanceDetailExportService", "exportList",
            "[" + MANAGER + ", {\"tradeTimeStart\": " + (now - 3600) * 1000 + "}]", true);
        assertTrue(exported.has("result"), exported.toString());
        long exportedAmount = 0;
        // Other runs may have rows in the same hour, so only rows with this mobile are summed:
        // 750000 + 300000 − 225000 = 825000.
        for (JsonNode row : exported.get("result")) {
            exportedAmount += mobile.equals(row.get("mobile").asText()) ? row.get("realPerformanceAmount").asLong() : 0;
        }
        assertEquals(825000L, exportedAmount, exported.toString());

        // 改业绩归属：经理把后一笔改给王五；王五不管辖李四，改不回来
        Long laterId = jdbcTemplate.queryForObject("select id from crm_1.order_performance_detail where ext_type = 1 and ext_id = ?",
            Long.class, later);
        String mod = "[{\"ids\": [" + laterId + "], \"userId\": \"%s\"}]";
        result(MANAGER, PerformanceJobsTest.PERFORMANCE, "modBelongUser", String.format(mod, "U0003"));
        String changed = "select changed_user_id from crm_1.order_performance_detail where id = ?";
        // changed_user_id now holds the new owner, user 3.
        assertEquals(3L, jdbcTemplate.queryForObject(changed, Long.class, laterId));
        String wangwu = "{\"id\": 3, \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"王五\"}";
        // User 3's attempt comes back as an error reply, and the check that follows confirms the
        // owner is still 3.
        assertEquals("请求参数不合法", call(wangwu, PerformanceJobsTest.PERFORMANCE, "modBelongUser", String.format(mod, "U0002"))
            .path("error").asText());
        assertEquals(3L, jdbcTemplate.queryForObject(changed, Long.class, laterId));
    }

    /**
     * Builds a charge row for parent n whose trade_no is the id as text, the same text the refund
     * record uses for the later charge.
     */
    private Map<String, Object> charge(long id, int amount, long time) {
        return Map.of("id", id, "parent_id", n, "amount", amount, "status", 3, "gmt_create", time, "reason_id", 2001,
            "title", "充值", "trade_no", String.valueOf(id), "is_course", 0, "ext", "{\"payAmount\": " + amount + "}");
    }
}
