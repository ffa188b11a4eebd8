/*
 * Runs allocation, shuffle, transfer and sales-area rules and the system allocation log end to end
 * through ConfCallSupport's result calls, checking each job's effect by reading back lists or
 * per-user maps. Rules are identified by the num text that add returns, except for the allocation
 * rule's Redis list, which is keyed by the numeric ruleId from getAllocRuleList. The transfer test
 * first deletes rows that earlier runs left in leads_transfer_rules, so its inheritance assertions
 * see only the rules added here. The log test polls because a written log is not searchable
 * straight away.
 */
package cn.mirevo.crm.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.crm.sal.conf.service.impl.LeadsAllocRedisSupport;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 分配、清洗、流转、销售区域规则，系统分配日志
 */
class RuleJobsTest extends ConfCallSupport {

    @Autowired
    private LeadsAllocRedisSupport allocRedis;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * A TreeSet makes the comparison ignore order and duplicates in the returned id array.
     */
    private static Set<Long> ids(JsonNode array) {
        Set<Long> ids = new TreeSet<>();
        array.forEach(id -> ids.add(id.asLong()));
        return ids;
    }

    /**
     * Builds the arguments for both add and mod. A null num leaves the "num" key out, so the
     * service creates a rule; with a num, the same text edits that rule. members and ratio are
     * inserted as raw JSON.
     */
    private static String allocRule(String num, String line, String members, String ratio) {
        return String.format("[1, {%s\"productLineNum\": \"%s\", \"allocMode\": 2, \"memberType\": 0,"
            + " \"memberIds\": [%s], \"ratio\": %s}]", num == null ? "" : "\"num\": \"" + num + "\", ", line, members, ratio);
    }

    @Test
    void allocRuleWithWeightsAndADepartmentRebuildsItsRedisListWhenItsMembersChange() throws Exception {
        String line = newProductLine("分配");
        // add returns the new rule's num as text, and later list, mod and unEnable calls locate
        // the rule by it.
        String rule = result(MANAGER, ALLOC_RULES, "add",
            allocRule(null, line, "{\"userIds\": [\"U0002\"], \"deptIds\": [\"N0003\"]}", "[3, 1]")).asText();
        JsonNode listed = withNum(result(MANAGER, ALLOC_RULES, "list", "[1]"), "num", rule);
        // Members are listed with the user first, then the department by its path. The weights are
        // echoed unchanged as [3,1].
        assertEquals(Arrays.asList("李四", "总部/电销二部"), texts(listed.path("memberList"), "name"));
        assertEquals("[3,1]", listed.path("ratio").toString());

        // 规则的分配对象：李四，以及电销二部的王五
        JsonNode target = result(MANAGER, RULE_MATCH, "getAllocRuleList", "[1, " + productLineId(line) + "]").get(0);
        // The numeric ruleId, not the num, is the Redis key for this rule's allocation list.
        long ruleId = target.path("ruleId").asLong();
        // The department member is expanded to its user (3), alongside the directly named user 2.
        assertEquals(Set.of(2L, 3L), ids(target.path("userIds")));

        // 像分配时（TransferServiceImpl）那样建好该规则的 Redis 分配列表；改了成员和权重后，列表按新权重重建
        allocRedis.setRedisAllocKey(1L, ruleId, Lists.newArrayList(2L, 3L), 2, Lists.newArrayList(3, 1));
        // After mod, the members are users 2 and 3 with weights 1 and 2, so the rebuilt list holds
        // one 2 and two 3s: [2, 3, 3] once sorted.
        result(MANAGER, ALLOC_RULES, "mod", allocRule(rule, line, "{\"userIds\": [\"U0002\", \"U0003\"]}", "[1, 2]"));
        List<Long> list = allocRedis.getAllocTargetIds(1L, ruleId);
        Collections.sort(list);
        assertEquals(Arrays.asList(2L, 3L, 3L), list);

        // unEnable leaves the rule in the list but with enable 0.
        result(MANAGER, ALLOC_RULES, "unEnable", "[1, \"" + rule + "\"]");
        assertEquals(0, withNum(result(MANAGER, ALLOC_RULES, "list", "[1]"), "num", rule).path("enable").asInt());
    }

    @Test
    void shuffleRulesAreAddedDisabledAndSorted() throws Exception {
        String line = newProductLine("清洗");
        // One aim covering days 1 to 7, with a user and a department, is shared by both shuffle
        // rules.
        String aim = "\"aims\": [{\"days\": [1, 2, 3, 4, 5, 6, 7], \"userIds\": [\"U0002\"], \"deptIds\": [\"N0003\"]}]";
        String first = result(MANAGER, SHUFFLE_RULES, "add", "[1, {\"productLineNum\": \"" + line + "\", " + aim + "}]").asText();
        // The second rule differs only by its province, which the listing later resolves to a
        // name.
        String second = result(MANAGER, SHUFFLE_RULES, "add",
            "[1, {\"productLineNum\": \"" + line + "\", \"provinceId\": \"440000\", " + aim + "}]").asText();
        result(MANAGER, SHUFFLE_RULES, "unEnable", "[1, \"" + second + "\"]");

        // Reverses the current order and sends it back through sort. The next listing must return
        // exactly that reversed order.
        List<String> reversed = texts(result(MANAGER, SHUFFLE_RULES, "list", "[1]"), "num");
        Collections.reverse(reversed);
        result(MANAGER, SHUFFLE_RULES, "sort", "[1, {\"ruleNums\": " + "[\"" + String.join("\", \"", reversed) + "\"]" + "}]");

        JsonNode rules = result(MANAGER, SHUFFLE_RULES, "list", "[1]");
        assertEquals(reversed, texts(rules, "num"));
        // Only the rule explicitly disabled reads enable 0. The first rule keeps 1.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(withNum(rules, "num", second).path("enable").asInt(),
            withNum(rules, "num", first).path("enable").asInt()));
        assertEquals("广东省", withNum(rules, "num", second).path("provinceName").asText());
        // The aim's user codes are resolved into user objects with names in the listing.
        assertEquals("李四", withNum(rules, "num", first).at("/aims/0/users/0/name").asText());
    }

    @Test
    void transferRulesOfADepartmentAreInheritedByItsMembers() throws Exception {
        // 前次运行留下的电销一部、王五的规则
        jdbcTemplate.update("delete from crm_1.leads_transfer_rules where (dept_id = 2 and user_id < 0) or user_id = 3");
        // The template varies only tempLibCapacity. Periods whose switch is 0 are expected to come
        // back as -1 in getUserRuleMap.
        String periods = "\"tempLibCapacity\": %d, \"tempLibFollowPeriod\": 3, \"tempLibFollowPeriodSwitch\": 1,"
            + " \"tempLibStagePeriod\": 5, \"tempLibStagePeriodSwitch\": 0, \"tempLibContractPeriod\": 7,"
            + " \"tempLibContractPeriodSwitch\": 1, \"privateLibCapacity\": 100, \"privateLibFollowPeriod\": 10,"
            + " \"privateLibFollowPeriodSwitch\": 1, \"privateLibStagePeriod\": 10, \"privateLibStagePeriodSwitch\": 1,"
            + " \"privateLibContractPeriod\": 30, \"privateLibContractPeriodSwitch\": 1, \"contractLibFollowPeriod\": 60,"
            + " \"contractLibFollowPeriodSwitch\": 0, \"contractLibStagePeriod\": 60, \"contractLibStagePeriodSwitch\": 0,"
            + " \"contractLibContractPeriod\": 90, \"contractLibContractPeriodSwitch\": 0, \"recycleHandleType\": 1";
        // The department rule starts with capacity 20 and the user rule (U0003) with 30.
        result(MANAGER, TRANSFER_RULES, "add", "[1, {\"deptIds\": [\"N0002\"], " + String.format(periods, 20) + "}]");
        result(MANAGER, TRANSFER_RULES, "add", "[1, {\"userIds\": [\"U0003\"], " + String.format(periods, 30) + "}]");

        JsonNode deptRule = result(MANAGER, TRANSFER_RULES, "list", "[1, {\"deptId\": \"N0002\"}]").get(0);
        assertEquals("电销一部", deptRule.at("/dept/name").asText());
        // The department rule is raised to 25. The later read for user 2 shows 25, which proves
        // both the mod and the inheritance.
        result(MANAGER, TRANSFER_RULES, "mod",
            "[1, {\"id\": \"" + deptRule.path("id").asText() + "\", " + String.format(periods, 25) + "}]");

        // 李四没有自己的规则，取最近的部门（电销一部）的；王五用自己的；张经理取根部门的（租户初始化建的）；关着的期限为 -1
        JsonNode byUser = result(MANAGER, TRANSFER_RULES, "getUserRuleMap", "[1, [1, 2, 3]]");
        // User 2 has no own rule and gets the department's modified capacity 25 and follow period
        // 3.
        assertEquals(25, byUser.at("/2/tempLibCapacity").asInt());
        assertEquals(3, byUser.at("/2/tempLibFollowPeriod").asInt());
        // tempLibStagePeriodSwitch is 0 in the template, so the period reads -1 instead of 5.
        assertEquals(-1, byUser.at("/2/tempLibStagePeriod").asInt());
        // User 3's own capacity 30 wins over any department rule.
        assertEquals(30, byUser.at("/3/tempLibCapacity").asInt());
        // User 1 falls back to the rule of department 1, whose closed private-library stage period
        // reads -1.
        assertEquals(1, byUser.at("/1/deptId").asLong());
        assertEquals(-1, byUser.at("/1/privateLibStagePeriod").asInt());
    }

    @Test
    void salesAreasOfADepartmentAreInheritedByItsMembers() throws Exception {
        String line = newProductLine("区域");
        long lineId = productLineId(line);
        String add = "[1, {\"productLineNum\": \"" + line + "\", %s, \"areaIds\": [\"%s\"]}]";
        // User U0002 gets area 440100 and department N0003 gets 440300, both in the same product
        // line.
        result(MANAGER, AREA_RULES, "add", String.format(add, "\"userIds\": [\"U0002\"]", "440100"));
        result(MANAGER, AREA_RULES, "add", String.format(add, "\"deptIds\": [\"N0003\"]", "440300"));

        String list = "[1, {\"productLineNum\": \"" + line + "\"%s}]";
        assertEquals(2, result(MANAGER, AREA_RULES, "list", String.format(list, "")).size());
        // Filtering by userId returns only the user's rule, whose id is needed for mod and delete.
        String userRule = result(MANAGER, AREA_RULES, "list", String.format(list, ", \"userId\": \"U0002\""))
            .get(0).path("id").asText();
        result(MANAGER, AREA_RULES, "mod", "[1, {\"id\": \"" + userRule + "\", \"areaIds\": [\"440100\", \"440300\"]}]");

        // The result is keyed by user id as text. User 2 now has both areas from its modified
        // rule, and user 3 has only the department's 440300.
        JsonNode areas = result(MANAGER, AREA_RULES, "getUserPLineManageAreaList", "[1, " + lineId + ", [2, 3]]");
        assertEquals(Set.of("440100", "440300"), new TreeSet<>(texts(areas.path("2"), null)));
        assertEquals(Arrays.asList("440300"), texts(areas.path("3"), null));

        // Deleting the user rule leaves the department rule as the only one in the line.
        result(MANAGER, AREA_RULES, "delete", "[1, [\"" + userRule + "\"]]");
        assertEquals(1, result(MANAGER, AREA_RULES, "list", String.format(list, "")).size());
    }

    @Test
    void systemAllocLogIsWrittenToElasticsearchAndFound() throws Exception {
        // One nanoTime stamp makes the name, log num and customer num unique, so the search by
        // name can expect exactly one hit.
        long stamp = System.nanoTime();
        String name = "日志" + stamp;
        String num = "L" + stamp;
        result(MANAGER, ALLOC_LOG, "add", "[{\"num\": \"" + num + "\", \"bizId\": 1, \"customerNum\": \"C" + stamp
            + "\", \"userId\": 2, \"userNum\": \"U0002\", \"ruleId\": \"0\", \"allocTime\": " + System.currentTimeMillis()
            + ", \"name\": \"" + name + "\", \"mobile\": \"13800000009\","
            + " \"leadsLib\": {\"bizId\": 1, \"name\": \"" + name + "\"}}]");

        JsonNode found = result(MANAGER, ALLOC_LOG, "list", "[{\"query\": \"" + name + "\"}]");
        // Re-queries once a second for up to 30 seconds while the new log is not yet searchable.
        // An empty result after that fails the size assertion.
        for (int i = 0; i < 30 && found.size() == 0; i++) {
            TimeUnit.SECONDS.sleep(1);
            found = result(MANAGER, ALLOC_LOG, "list", "[{\"query\": \"" + name + "\"}]");
        }
        assertEquals(1, found.size());
        // The stored userId 2 is resolved to a user name in the search result.
        assertEquals("李四", found.get(0).path("userName").asText());
        assertEquals("C" + stamp,
            result(MANAGER, ALLOC_LOG, "detail", "[{\"num\": \"" + num + "\"}]").path("customerNum").asText());
    }
}
