/*
 * Merges two fresh leads of this line. It checks the surviving row in leads_lib, the merge log
 * read from its own ES index, and the refusal when an already-merged customer is checked again. A
 * second test binds each lead to a different user before merging and checks that both bindings end
 * up on the main lead.
 */
package cn.mirevo.crm.sal.leads;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 合并同一客户的两条线索，合并记录列表；已被合并的客户
 */
class LeadsMergeJobsTest extends LeadsCallSupport {

    @Test
    void twoLeadsOfOneCustomerAreMergedAndLogged() throws Exception {
        newLine();
        List<JsonNode> leads = newLeads(2);
        JsonNode main = leads.get(0);
        JsonNode merged = leads.get(1);
        // Before the merge, the check answers 1 for the second lead's customer number; after the
        // merge, the same request is refused at the end of the test.
        assertEquals(1, result(MANAGER, MERGE, "checkLeadsHasMerged", "[{\"isLeadsMerge\": 1, \"customerNum\": \""
            + merged.path("customerNum").asText() + "\"}]").asInt());

        result(MANAGER, MERGE, "mergeLeads", String.format("[{\"productLine\": \"%s\", \"mergeReason\": \"同一客户\","
            + " \"mainLeadsId\": %d, \"toMergeLeadsId\": %d, \"targetLeads\": {\"name\": \"%s\", \"mobile\": \"%s\","
            + " \"mobile1\": \"%s\"}}]", line, main.path("id").asLong(), merged.path("id").asLong(),
            main.path("name").asText(), main.path("mobile").asText(), merged.path("mobile").asText()));

        // The merged lead's mobile is stored in mobile1 of the main row, as passed in targetLeads,
        // and the merged lead's own row is deleted.
        Map<String, Object> row = jdbc.queryForMap("select mobile, mobile1 from crm_1.leads_lib where id = ?", main.path("id").asLong());
        assertEquals(merged.path("mobile").asText(), row.get("mobile1"));
        assertEquals(0L, jdbc.queryForObject("select count(*) from crm_1.leads_lib where id = ?", Long.class,
            merged.path("id").asLong()));
        // The merge log is listed from its own index, so that index is refreshed rather than the
        // global leads index.
        esRefresh("crm_leads_merge_1");
        JsonNode logs = result(MANAGER, MERGE, "list", "[{\"mobile\": \"" + main.path("mobile").asText() + "\", \"pageDto\": "
            + PAGE + "}]");
        assertEquals(1, logs.size());
        // leadsa in the log entry holds the main lead, identified here by its number.
        assertEquals(main.path("num").asText(), logs.get(0).at("/leadsa/leadsNum").asText());

        assertEquals("抱歉，该线索已被合并，如有疑问请咨询管理员。", refusal(MANAGER, MERGE, "checkLeadsHasMerged",
            "[{\"isLeadsMerge\": 1, \"customerNum\": \"" + merged.path("customerNum").asText() + "\"}]"));
    }

    @Test
    void mergingKeepsTheBindingsOfTheTargetUsers() throws Exception {
        newLine();
        List<JsonNode> leads = newLeads(2);
        JsonNode main = leads.get(0);
        JsonNode merged = leads.get(1);
        // 主线索绑给李四，另一条绑给王五
        for (int i = 0; i < 2; i++) {
            // i + 2 binds lead 0 to user 2 and lead 1 to user 3.
            result(MANAGER, TRANSFER, "binding", "[{\"leadsNumList\": [\"" + leads.get(i).path("num").asText() + "\"],"
                + " \"fromLeadsType\": 0, \"toLeadsType\": 5, \"toBindingUserId\": " + (i + 2) + ", \"operatorType\": \"BINDING\"}, "
                + MANAGER + "]");
        }
        // 合并后两人都留作绑定人
        result(MANAGER, MERGE, "mergeLeads", String.format("[{\"productLine\": \"%s\", \"mergeReason\": \"同一客户\","
            + " \"mainLeadsId\": %d, \"toMergeLeadsId\": %d, \"targetLeads\": {\"name\": \"%s\", \"mobile\": \"%s\","
            + " \"mobile1\": \"%s\", \"allocUserIds\": \"2,3\"}}]", line, main.path("id").asLong(), merged.path("id").asLong(),
            main.path("name").asText(), main.path("mobile").asText(), merged.path("mobile").asText()));

        // Both bindings now point at the main lead, one row per user, ordered by user id.
        assertEquals(Arrays.asList(2L, 3L), jdbc.queryForList("select binding_user_id from crm_1.leads_binding_info"
            + " where leads_id = ? order by binding_user_id", Long.class, main.path("id").asLong()));
        // 王五释放他的那份，李四的由测试结束时解绑
        String num = jdbc.queryForObject("select num from crm_1.leads_binding_info where leads_id = ? and binding_user_id = 3",
            String.class, main.path("id").asLong());
        // The release runs as user 3, who is both the caller and the operator argument; the main
        // lead's id is still in the cleanup list, so its remaining binding is unbound after the
        // test.
        result(WANGWU, TRANSFER, "release", "[{\"bindingInfoNumList\": [\"" + num + "\"], \"fromLeadsType\": 5, \"toLeadsType\": 2,"
            + " \"reason\": \"重复\", \"operatorType\": \"RELEASE\"}, " + WANGWU + "]");
    }
}
