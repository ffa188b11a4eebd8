/*
 * Checks a manager's team view of this test's line. The SQL list and the ES list must return the
 * same binding numbers for the batch. Then one binding is transferred to the other salesperson,
 * and another is unbound into the public library.
 */
package cn.mirevo.crm.sal.leads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * 主管的客户列表（SQL 与 ES 一致）、转给另一销售、解绑
 */
class LeadsManageJobsTest extends LeadsCallSupport {

    private Set<String> bindingNums(String method, String query) throws Exception {
        Set<String> nums = new TreeSet<>();
        result(MANAGER, MANAGE, method, "[1, {\"productLineNum\": \"" + line + "\", \"query\": \"" + query + "\","
            + " \"pageDto\": " + PAGE + "}]").forEach(item -> nums.add(item.path("id").asText()));
        return nums;
    }

    @Test
    void aManagerListsTransfersAndUnbindsTheLeadsOfHisTeam() throws Exception {
        newLine();
        List<JsonNode> leads = newLeads(3);
        systemAlloc();
        String mobile = leads.get(0).path("mobile").asText();
        String prefix = mobile.substring(0, mobile.length() - 1);
        Set<String> bound = new TreeSet<>();
        leads.forEach(lead -> bound.add((String) binding(lead).get("num")));
        assertEquals(bound, bindingNums("list", prefix));
        esRefresh();
        assertEquals(bound, bindingNums("listFromEs", prefix));

        Map<String, Object> b0 = binding(leads.get(0));
        // Since bindings go only to users 2 and 3, 5 minus the current user gives the other one: 2
        // becomes 3 and 3 becomes 2.
        long other = 5 - (Long) b0.get("binding_user_id");
        result(MANAGER, MANAGE, "transfer", "[1, {\"bindingIds\": [\"" + b0.get("num") + "\"], \"bindingUserIds\": [\"U000"
            + other + "\"], \"allocType\": 1, \"leadsType\": 5, \"fromLeadsType\": 5}]");
        assertEquals(other, binding(leads.get(0)).get("binding_user_id"));

        result(MANAGER, MANAGE, "unbind", "[1, {\"bindingIds\": [\"" + binding(leads.get(1)).get("num") + "\"],"
            + " \"releaseToPublicLib\": 1}]");
        assertNull(binding(leads.get(1)));
        // After unbinding with releaseToPublicLib set, the lead must sit only in public_lib, not
        // also in dept_lib or abandon_lib.
        assertEquals(Collections.singletonList("public_lib"), libs(leads.get(1)));
    }
}
