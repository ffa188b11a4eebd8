/*
 * Checks lead settings through service calls: tags saved on a new lead, list headers saved and
 * reset per member and per product line, and the status and edits of the channel allocation rule
 * for source type 7. Each test restores the shared settings it changes. Headers go back through
 * reset, the rule's status is restored in finally, and its handleType is restored by a second
 * edit. The database is left as found, so the tests can run again.
 */
package cn.mirevo.crm.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 线索标签、列表表头、渠道分配规则
 */
class LeadsSettingsJobsTest extends CustomerCallSupport {

    /**
     * Fully qualified service names, used as the call target for result and refusal.
     */
    private static final String TAGS = "cn.mirevo.crm.sal.leads.service.LeadsTagService";
    private static final String HEADS = "cn.mirevo.crm.sal.leads.service.THeadNewService";
    private static final String CHANNEL_RULES = "cn.mirevo.crm.sal.leads.service.LeadsChannelAllocRulesService";

    @Test
    void tagsAreSavedAndHeadersSavedAndReset() throws Exception {
        Map<String, Object> lead = newLead();
        // Saves two tags on the new lead; queryTags must return their names in that order.
        result(MANAGER, TAGS, "save", "[1, [" + lead.get("id") + "], [\"et0000000001\", \"et0000000002\"], false]");
        assertEquals("[\"高意向\",\"低意向\"]", CustomerJobsTest.texts(result(MANAGER, TAGS, "queryTags", "[" + lead.get("id") + "]"), "name"));

        // 成员（赵六）自己的“私有库”表头：保存只留一列，重置后回到默认
        String using = "[1, 4, 3, \"privateLib\", null]";
        // The defaults read here are the baseline that reset must bring back at the end.
        JsonNode defaults = result(MANAGER, HEADS, "using", using);
        // deepCopy leaves defaults untouched. Trimming the shared node would also change defaults,
        // and the final equality check would then compare against the trimmed version.
        ObjectNode group = (ObjectNode) defaults.get(0).deepCopy();
        ArrayNode fields = (ArrayNode) group.get("fields");
        // Keeps only the last column. removeAll returns the same array, so add puts that one
        // column back into it.
        JsonNode kept = fields.get(fields.size() - 1);
        fields.removeAll().add(kept);
        result(MANAGER, HEADS, "save", "[1, 3, 4, \"privateLib\", [" + group + "]]");
        assertEquals("[\"" + kept.path("fieldName").asText() + "\"]",
            CustomerJobsTest.texts(result(MANAGER, HEADS, "using", using).get(0).path("fields"), "fieldName"));
        result(MANAGER, HEADS, "reset", "[1, 3, 4, \"privateLib\"]");
        assertEquals(defaults, result(MANAGER, HEADS, "using", using));
        // 每个列表模型都有表头
        for (String key : new String[] { "tempLib", "contractLib", "leadsManage", "publicLib", "deptLib", "globalSearch", "deptSearch" }) {
            assertTrue(result(MANAGER, HEADS, "all", "[1, 1, \"" + key + "\"]").path("groups").size() > 0, key);
        }
        assertEquals("未找到表头对应的模型信息", refusal(MANAGER, HEADS, "using", "[1, 4, 3, \"noSuchList\", null]"));
    }

    @Test
    void eachProductLineReadsItsOwnHeaders() throws Exception {
        // 两条销售线各存一份销售线级的“私有库”表头（各留一列）：各读各的
        String lines = "cn.mirevo.crm.sal.conf.service.ProductLineService";
        String first = jdbcTemplate.queryForObject("select num from crm_1.product_line where id = 1", String.class);
        String second = result(MANAGER, lines, "add", "[{\"name\": \"表头" + System.nanoTime() + "\"}]").asText();
        long secondId = result(MANAGER, lines, "getProductLineId", "[\"" + second + "\"]").asLong();
        ObjectNode group = (ObjectNode) result(MANAGER, HEADS, "using", "[1, 1, 1, \"privateLib\", null]").get(0).deepCopy();
        ArrayNode fields = (ArrayNode) group.get("fields");
        JsonNode head = fields.get(0);
        JsonNode tail = fields.get(fields.size() - 1);
        // Both saves are undone in finally, so a failed assertion still leaves both lines on their
        // default headers.
        try {
            fields.removeAll().add(head);
            result(MANAGER, HEADS, "save", "[1, 2, 1, \"privateLib\", [" + group + "]]");
            fields.removeAll().add(tail);
            result(MANAGER, HEADS, "save", "[1, 2, " + secondId + ", \"privateLib\", [" + group + "]]");
            // Reads the same list, passing each line's number as the last argument. The first line
            // must show only the head column, and the second only the tail column.
            String firstFields = result(MANAGER, HEADS, "using", "[1, 1, 2, \"privateLib\", \"" + first + "\"]").toString();
            String secondFields = result(MANAGER, HEADS, "using", "[1, 1, 2, \"privateLib\", \"" + second + "\"]").toString();
            String headName = "\"fieldName\":" + head.get("fieldName");
            String tailName = "\"fieldName\":" + tail.get("fieldName");
            assertTrue(firstFields.contains(headName) && !firstFields.contains(tailName), firstFields);
            assertTrue(secondFields.contains(tailName) && !secondFields.contains(headName), secondFields);
        } finally {
            result(MANAGER, HEADS, "reset", "[1, 2, 1, \"privateLib\"]");
            result(MANAGER, HEADS, "reset", "[1, 2, " + secondId + ", \"privateLib\"]");
        }
    }

    @Test
    void channelRuleOfALeadFollowsTheTenantsStatus() throws Exception {
        // 直播带货（7）：租户没有自己的规则时用模板规则
        JsonNode rules = result(MANAGER, CHANNEL_RULES, "leadsList", "[1]");
        // Five channel rules are listed before anything is changed.
        assertEquals(5, rules.size());
        // Status goes back to 1 in finally even when an assertion fails, so the rule for source 7
        // stays enabled for later tests.
        try {
            result(MANAGER, CHANNEL_RULES, "status", "[{\"sourceType\": 7, \"status\": 0}]");
            // While disabled, source type 7 yields a JSON null from queryBySourceType.
            assertTrue(result(MANAGER, CHANNEL_RULES, "queryBySourceType", "[1, 7]").isNull());
            assertEquals(0, statusOf(result(MANAGER, CHANNEL_RULES, "leadsList", "[1]"), 7));
        } finally {
            result(MANAGER, CHANNEL_RULES, "status", "[{\"sourceType\": 7, \"status\": 1}]");
        }
        // After re-enabling, source 7 resolves to a rule with bizId 1 and handleType 4.
        JsonNode rule = result(MANAGER, CHANNEL_RULES, "queryBySourceType", "[1, 7]");
        assertEquals(1L, rule.path("bizId").asLong());
        assertEquals(4, rule.path("handleType").asInt());

        // 编辑：按来源类型改租户自己的规则，再改回
        String edit = "[{\"sourceType\": 7, \"handleType\": %d, \"allocTargetCustomerType\": 2, \"fullAmountCustomerType\": 1,"
            + " \"libCapacityLimited\": 1, \"status\": 1}]";
        result(MANAGER, CHANNEL_RULES, "edit", String.format(edit, 3));
        assertEquals(3, result(MANAGER, CHANNEL_RULES, "queryBySourceType", "[1, 7]").path("handleType").asInt());
        // Editing back to 4 restores the handleType asserted above, so the test can be run again.
        result(MANAGER, CHANNEL_RULES, "edit", String.format(edit, 4));
        assertEquals("状态参数不对", refusal(MANAGER, CHANNEL_RULES, "status", "[{\"sourceType\": 7, \"status\": 2}]"));
    }

    /**
     * Scans the list for the first rule with the given sourceType and returns its status. A
     * missing type fails the test with the whole list in the message.
     */
    private static int statusOf(JsonNode rules, int sourceType) {
        for (JsonNode rule : rules) {
            if (rule.path("sourceType").asInt() == sourceType) {
                return rule.path("status").asInt();
            }
        }
        throw new AssertionError(sourceType + " not in " + rules);
    }
}
