/*
 * Tests lead-allocation setup in three parts. A rule with an area and field conditions is matched
 * against sample leads. The Redis round-robin list behind allocation is filled and then read one
 * pick at a time. Several config services are sent inputs they must refuse. Service calls go
 * through result and refusal with a JSON argument array, while the Redis part uses
 * LeadsAllocRedisSupport directly under the test-only rule id. Each test makes its own product
 * line or unique name, so the tests do not rely on each other's order.
 */
package cn.mirevo.crm.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import cn.mirevo.crm.common.enums.AllocMode;
import cn.mirevo.crm.sal.conf.service.impl.LeadsAllocRedisSupport;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 设置作业所依赖的规则：规则表达式匹配线索、轮流分配的 Redis 列表、作业拒绝的输入
 */
class RuleFaultsTest extends ConfCallSupport {

    /** 只给本测试用的规则 id（Redis 键） */
    private static final long TEST_RULE_ID = -1L;

    @Autowired
    private LeadsAllocRedisSupport allocRedis;

    /**
     * Builds one rule with an area list and three conditions. Each later call changes one input of
     * the matching lead, so a single cause decides whether the rule or the default rule 0 comes
     * back.
     */
    @Test
    void allocRuleMatchesALeadOnlyInItsAreaWithAllItsConditions() throws Exception {
        String line = newProductLine("匹配");
        long lineId = productLineId(line);
        result(MANAGER, LEADS_FIELDS, "add", "[1, {\"name\": \"意向课程\", \"type\": 4, \"configType\": 1, \"isEnable\": 1,"
            + " \"productLineNum\": \"" + line + "\", \"details\": [{\"name\": \"数学\"}, {\"name\": \"语文\"}]}]");
        // 广东省内，意向课程（p20）含“数学”、渠道为 C0001、推广人（系统字段 market_user_id，租户初始化时建）为张经理的线索，分给李四
        result(MANAGER, ALLOC_RULES, "add", "[1, {\"productLineNum\": \"" + line + "\", \"areaCodes\": [\"440000\"],"
            + " \"logic\": 0, \"memberIds\": [{\"userIds\": [\"U0002\"]}], \"expressionList\": ["
            + "{\"fieldName\": \"p20\", \"type\": 4, \"op\": 8, \"values\": [\"数学\"]},"
            + " {\"fieldName\": \"channelId\", \"op\": 8, \"values\": [\"C0001\"]},"
            + " {\"fieldName\": \"market_user_id\", \"op\": 0, \"value\": \"U0001\"}]}]");

        // The two %s slots take areaId and the p20 value. The area is passed already quoted, so
        // the bare text null becomes a JSON null rather than the string "null".
        String lead = "{\"bizId\": 1, \"productLineId\": " + lineId
            + ", \"channelId\": 1, \"marketUserId\": 1, \"areaId\": %s, \"p20\": \"%s\"}";
        JsonNode matched = match(String.format(lead, "\"440100\"", "数学"));
        assertNotEquals(0L, matched.path("ruleId").asLong());
        // Member U0002 named in the rule comes back in userIds as the numeric id 2.
        assertEquals("[2]", matched.path("userIds").toString());
        // 条件不满足、没有地区：都落到默认规则（ruleId 0）
        assertEquals(0L, match(String.format(lead, "\"440100\"", "语文")).path("ruleId").asLong());
        assertEquals(0L, match(String.format(lead, "null", "数学")).path("ruleId").asLong());
        // 列出全部可用规则时同样只在地区内：省外的线索只剩默认规则
        assertEquals("[0]", result(MANAGER, RULE_MATCH, "allMatchAllocRules", "[1, " + String.format(lead, "\"110100\"", "数学")
            + ", []]").findValuesAsText("ruleId").toString());
    }

    private JsonNode match(String lead) throws Exception {
        return result(MANAGER, RULE_MATCH, "matchAllocRules", "[1, " + lead + ", [], null]");
    }

    /**
     * Each pick reads the list size again before asking nextIndex for a position and index for the
     * member there. A list rewritten by setRedisAllocKey is therefore seen on the very next pick.
     */
    private List<Long> picks(int count) {
        List<Long> picks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Long size = allocRedis.size(1L, TEST_RULE_ID);
            picks.add(allocRedis.index(1L, TEST_RULE_ID, allocRedis.nextIndex(1L, TEST_RULE_ID, size)));
        }
        return picks;
    }

    @Test
    void roundRobinListHandsOutByWeightAndStartsOverAfterARound() {
        allocRedis.setRedisAllocKey(1L, TEST_RULE_ID, Lists.newArrayList(2L, 3L), AllocMode.RATIO.getValue(),
            Lists.newArrayList(3, 1));
        // Weights 3 and 1 make a round of 4 picks: three for member 2 and one for member 3. Eight
        // picks are two rounds, and the second round must repeat the first exactly.
        List<Long> picks = picks(8);
        assertEquals(picks.subList(0, 4), picks.subList(4, 8));
        assertEquals(3, Collections.frequency(picks.subList(0, 4), 2L));
        assertEquals(1, Collections.frequency(picks.subList(0, 4), 3L));

        // 少给的权重按 0：王五分不到
        allocRedis.setRedisAllocKey(1L, TEST_RULE_ID, Lists.newArrayList(2L, 3L), AllocMode.RATIO.getValue(),
            Lists.newArrayList(2));
        // Only member 2 is given a weight, so all three picks go to member 2.
        assertEquals(Lists.newArrayList(2L, 2L, 2L), picks(3));

        // 平均分配：每人一次，与权重无关
        allocRedis.setRedisAllocKey(1L, TEST_RULE_ID, Lists.newArrayList(2L, 3L), AllocMode.AVERAGE.getValue(),
            Lists.newArrayList(5, 1));
        List<Long> round = picks(2);
        // Sorted because only one appearance per member in a round of two is checked, not their
        // order.
        Collections.sort(round);
        assertEquals(Lists.newArrayList(2L, 3L), round);
    }

    @Test
    void refusedInputsGiveTheirMessages() throws Exception {
        // The nanoTime suffix makes the name new on every run, so only the second add of it is a
        // duplicate.
        String name = "重名" + System.nanoTime();
        result(MANAGER, PRODUCT_LINES, "add", "[{\"name\": \"" + name + "\"}]");
        assertEquals("名称重复", refusal(PRODUCT_LINES, "add", "[{\"name\": \"" + name + "\"}]"));

        String line = newProductLine("拒绝");
        // The same field JSON is sent twice for one product line, and the second add hits the
        // existing name.
        String field = "[1, {\"name\": \"年级\", \"type\": 0, \"configType\": 1, \"productLineNum\": \"" + line + "\"}]";
        result(MANAGER, LEADS_FIELDS, "add", field);
        assertEquals("字段名已存在", refusal(LEADS_FIELDS, "add", field));

        assertEquals("字段”nosuch“未找到", refusal(ALLOC_RULES, "add", "[1, {\"productLineNum\": \"" + line + "\","
            + " \"memberIds\": [{\"userIds\": [\"U0002\"]}],"
            + " \"expressionList\": [{\"fieldName\": \"nosuch\", \"op\": 0, \"value\": 1}]}]"));
        assertEquals("配置部门和配置人员不能同时为空", refusal(TRANSFER_RULES, "add", "[1, {\"recycleHandleType\": 1}]"));
    }
}
