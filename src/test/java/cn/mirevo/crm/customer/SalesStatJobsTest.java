/*
 * Tests the sales statistics job end to end: a follow-up and an order are recorded for a fresh
 * lead, the stat job is run for the current time, and the stored rows, the monthly ranking and the
 * workbench preview are checked. Rows are read straight from crm_1.sales_stat by year, month, day,
 * user and type; type 2 is polled until non-zero before type 7 is checked. A second test runs
 * doSalesStat for all users (empty userIds) and for user 3 only, then counts follow-up rows with
 * `follows`, which separates per-user rows from per-department rows.
 */
package cn.mirevo.crm.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * 销售统计（定时统计 stat，工作台预览，排行）
 */
class SalesStatJobsTest extends CustomerCallSupport {

    private static final String STAT = "cn.mirevo.crm.sal.stat.service.SalesStatService";
    /** 管理员角色（范围：总部及下级） */
    private static final String ADMIN = "{\"id\": 1, \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"张经理\", \"curRole\": {\"roleId\": 1}}";
    /**
     * Member session carrying userNodeId 2, so the follow-up is attributed to that user (id 4) and
     * department 2.
     */
    private static final String ZHAO = "{\"id\": 4, \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"赵六\", \"userNodeId\": 2}";

    @Test
    void statIsSavedThenPreviewedAndRanked() throws Exception {
        Map<String, Object> lead = newLead();
        result(MANAGER, CUSTOMER_INFO, "follow", "[{\"customerNum\": \"" + lead.get("customerNum")
            + "\", \"followContent\": \"统计\", \"followType\": 1, \"stageId\": 1}]");
        // 客户中心的订单（外部系统的数据，测试的输入）：今天由张经理成交
        jdbcTemplate.update("insert into customer_center.customer_order (biz_id, order_no, customer_num, user_id, order_amount,"
            + " paid_amount, order_time) values (1, ?, ?, 1, 500, 500, now())", "OD" + lead.get("mobile"), lead.get("customerNum"));

        result(MANAGER, STAT, "stat", "[1, " + System.currentTimeMillis() + "]");
        LocalDate today = LocalDate.now();
        // Sums `total` for user 1 on today's date and one stat type; coalesce makes a missing row
        // count as 0 instead of null.
        String saved = "select coalesce(sum(total), 0) from crm_1.sales_stat where biz_id = 1 and year = ? and month = ? and day = ?"
            + " and user_id = 1 and type = ?";
        // Waits at most 60 × 500 ms = 30 s for the type 2 (follow-up) total to become non-zero,
        // then checks type 7.
        for (int i = 0; i < 60 && jdbcTemplate.queryForObject(saved, Long.class, today.getYear(), today.getMonthValue(),
            today.getDayOfMonth(), 2) == 0; i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
        // Type 7 must include at least the 500 from the inserted order; ">=" allows for earlier
        // runs on the same day.
        assertTrue(jdbcTemplate.queryForObject(saved, Long.class, today.getYear(), today.getMonthValue(), today.getDayOfMonth(), 7) >= 500);

        JsonNode rank = result(MANAGER, STAT, "rank", "[1, 10, " + today.getMonthValue() + "]");
        long amount = 0;
        for (JsonNode item : rank) {
            // Adds up only the ranking entries whose user id is "U0001"; other users contribute 0.
            amount += "U0001".equals(item.path("user").path("id").asText()) ? item.path("amount").asLong() : 0;
        }
        assertTrue(amount >= 500, rank.toString());
        // The preview is an object keyed by stat type; key "2" must count at least the follow-up
        // made above.
        assertTrue(result(ADMIN, STAT, "salesPreview", "[1, {\"timeType\": 1}]").path("2").asLong() >= 1);
        assertEquals("不合法的时间类型", refusal(ADMIN, STAT, "salesPreview", "[1, {\"timeType\": 9}]"));
    }

    @Test
    void statCoversAllUsersOrOneDepartment() throws Exception {
        Map<String, Object> lead = newLead();
        result(ZHAO, CUSTOMER_INFO, "follow", "[{\"customerNum\": \"" + lead.get("customerNum")
            + "\", \"followContent\": \"部门统计\", \"followType\": 1, \"stageId\": 1}]");
        // `%s` takes the userIds list; an empty list covers every member.
        String req = "[{\"bizId\": 1, \"date\": " + System.currentTimeMillis() + ", \"userIds\": %s}]";

        // 空的成员集合即全部成员：赵六和他的部门（电销一部）都有跟进客户
        JsonNode all = result(MANAGER, STAT, "doSalesStat", String.format(req, "[]"));
        assertTrue(follows(all, "userId", 4) >= 1, all.toString());
        assertTrue(follows(all, "deptId", 2) >= 1, all.toString());
        // 只统计电销二部的成员时没有赵六
        JsonNode second = result(MANAGER, STAT, "doSalesStat", String.format(req, "[3]"));
        assertEquals(0, follows(second, "userId", 4));
        assertEquals(0, follows(second, "deptId", 2));
        // The preview can be narrowed to one department by its node id.
        assertTrue(result(ADMIN, STAT, "salesPreview", "[1, {\"timeType\": 1, \"deptId\": \"N0002\"}]").path("2").asLong() >= 1);
    }

    /** 跟进客户数（StatType 2）：某成员或某部门一行 */
    private static long follows(JsonNode stats, String field, long id) {
        long total = 0;
        for (JsonNode stat : stats) {
            // A row with a null userId is a department row; a field of "userId" matches only user
            // rows and "deptId" only department rows, so department 2 is not also counted through
            // user rows that carry deptId 2. Example: rows {type 2, userId 4, deptId 2, total 1}
            // and {type 2, userId null, deptId 2, total 1} give follows(.., "deptId", 2) = 1.
            boolean userRow = !stat.path("userId").isNull();
            if (stat.path("type").asInt() == 2 && stat.path(field).asLong() == id && userRow == "userId".equals(field)) {
                total += stat.path("total").asLong();
            }
        }
        return total;
    }
}
