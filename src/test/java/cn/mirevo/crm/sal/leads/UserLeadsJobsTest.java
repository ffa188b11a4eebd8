/*
 * Walks one salesperson through their own lead lists. After systemAlloc binds two leads, each list
 * call filters by a lead's mobile. The test checks that the binding num shows up in the temp,
 * today, private, contract and release-record views as the lead moves. The phone and group-send
 * batch calls must return a non-empty batchId. A select-all private batch request is refused once
 * the private list is empty.
 */
package cn.mirevo.crm.sal.leads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 我的线索：临时库、私有库、成交库、今日绑定、释放记录、外呼/群发批次
 */
class UserLeadsJobsTest extends LeadsCallSupport {

    /**
     * Queries one list method as the given user, narrowed by the lead's mobile and paged with
     * PAGE, so the result holds this lead's row first.
     */
    private JsonNode list(String user, String method, JsonNode lead) throws Exception {
        return result(user, USER_LEADS, method, "[{\"query\": \"" + lead.path("mobile").asText() + "\"}, " + PAGE + "]");
    }

    @Test
    void aSalesPersonSeesHisLeadsInEachLibrary() throws Exception {
        newLine();
        List<JsonNode> leads = newLeads(2);
        systemAlloc();
        JsonNode lead = leads.get(0);
        Map<String, Object> bound = binding(lead);
        String owner = user(bound.get("binding_user_id"));
        String num = (String) bound.get("num");

        assertEquals(num, list(owner, "getTempList", lead).get(0).path("bindingNum").asText());
        assertEquals(num, list(owner, "bindTodayList", lead).get(0).path("bindingNum").asText());
        // bindToday counts all of the user's bindings for the day, so it is only required to be at
        // least one.
        assertTrue(result(owner, USER_LEADS, "bindToday", "[1, " + bound.get("binding_user_id") + "]").asInt() >= 1);
        assertFalse(result(owner, USER_LEADS, "getTempPhoneBatchId", "[{\"bindingIds\": [\"" + num + "\"]}]")
            .path("batchId").asText().isEmpty());
        assertFalse(result(owner, USER_LEADS, "getTempGroupSendBatchId", "[{\"bindingIds\": [\"" + num + "\"]}]")
            .path("batchId").asText().isEmpty());

        // 转私有库：临时库中不再有，私有库中有
        result(owner, TRANSFER, "tempToPrivate", "[[\"" + num + "\"], " + owner + ", {}]");
        assertEquals(0, list(owner, "getTempList", lead).size());
        assertEquals(num, list(owner, "getPrivateList", lead).get(0).path("bindingNum").asText());

        // 释放后出现在释放记录中
        result(owner, TRANSFER, "release", "[{\"bindingInfoNumList\": [\"" + num + "\"], \"fromLeadsType\": 6,"
            + " \"toLeadsType\": 2, \"reason\": \"无意向\", \"operatorType\": \"RELEASE\"}, " + owner + "]");
        assertEquals(0, list(owner, "getPrivateList", lead).size());
        // The query object is left open so the same prefix serves both the paged records call and
        // the count call, which takes no page argument.
        String records = "[{\"query\": \"" + lead.path("mobile").asText() + "\"}";
        assertEquals(lead.path("name").asText(), result(owner, USER_LEADS, "releaseRecords", records + ", " + PAGE + "]")
            .get(0).path("name").asText());
        assertEquals(1, result(owner, USER_LEADS, "releaseRecordsCount", records + "]").asInt());

        // 成交库
        JsonNode other = leads.get(1);
        Map<String, Object> b1 = binding(other);
        // The second lead goes straight from temp (customerType 5) to contract. Its list is read
        // as that lead's own owner, who may differ from owner.
        result(MANAGER, TRANSFER, "toContract", String.format("[{\"id\": %d, \"num\": \"%s\", \"bizId\": 1, \"corpId\":"
            + " \"wwcorp0001\", \"leadsId\": %d, \"bindingUserId\": %s, \"customerType\": 5, \"stageId\": 1}, true]",
            jdbc.queryForObject("select id from crm_1.leads_binding_info where num = ?", Long.class, b1.get("num")),
            b1.get("num"), other.path("id").asLong(), b1.get("binding_user_id")));
        assertEquals(b1.get("num"), list(user(b1.get("binding_user_id")), "getContractList", other).get(0)
            .path("bindingNum").asText());

        // The first lead was released, so selecting all private leads that match its mobile finds
        // nothing and the call is refused.
        assertEquals("未查询到符合条件的客户", refusal(owner, USER_LEADS, "getPrivatePhoneBatchId",
            "[{\"isSelectAll\": 1, \"query\": \"" + lead.path("mobile").asText() + "\"}]"));
    }
}
