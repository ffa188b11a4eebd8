/*
 * Lists the single system-allocated lead of a new line as the bound user's student, then checks
 * its count, phone batch id and amounts, and ends with a refused statistics type.
 */
package cn.mirevo.crm.sal.leads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 我的学员、批次、金额；拒绝的统计类型
 */
class LeadsStatisticsJobsTest extends LeadsCallSupport {

    @Test
    void aSalesPersonListsHisStudentsAndTheirAmounts() throws Exception {
        newLine();
        List<JsonNode> leads = newLeads(1);
        systemAlloc();
        JsonNode lead = leads.get(0);
        Map<String, Object> bound = binding(lead);
        String owner = user(bound.get("binding_user_id"));
        // The query object is left unclosed so that each call can append its own fields before the
        // closing brace.
        String query = "{\"query\": \"" + lead.path("mobile").asText() + "\"";
        assertEquals(bound.get("num"), result(owner, STATISTICS, "myStudentList", "[" + query + ", \"pageDto\": " + PAGE + "}]")
            .get(0).path("id").asText());
        assertEquals(1, result(owner, STATISTICS, "myStudentListPageDto", "[" + query + "}]").asInt());
        assertFalse(result(owner, STATISTICS, "getPhoneBatchId", "[" + query + ", \"isSelectAll\": 1}]")
            .path("batchId").asText().isEmpty());
        // 没有订单的线索：已付与剩余金额都为 0
        String amount = "[{\"leadsNum\": \"" + lead.path("num").asText() + "\", \"type\": 1}]";
        // A lead with no orders reports 0 paid and 0 remaining.
        assertEquals(0, result(owner, STATISTICS, "queryAmount", amount).asLong());
        assertEquals(0, result(owner, STATISTICS, "queryRemainAmount", amount).path("totalRemainAmount").asLong());

        // Only types 1 and 2 are accepted; type 3 is refused with this message.
        assertEquals("type取值范围为[1,2]", refusal(MANAGER, STATISTICS, "leadsStatisticsCount", "[{\"type\": 3}]"));
    }
}
