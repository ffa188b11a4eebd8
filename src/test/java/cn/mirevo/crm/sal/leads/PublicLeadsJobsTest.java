/*
 * Checks the public sea and the department library for one batch. After all three leads are
 * unbound, one is moved to department 2's library, and the SQL and ES lists for both must agree on
 * which numbers they hold. Then one public lead is shuffled back as a raw lead and the other is
 * bound to a new user, after which the ES public list for the batch must be empty.
 */
package cn.mirevo.crm.sal.leads;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * 公海与部门库：SQL 与 ES 两种列表一致；洗公海并分配
 */
class PublicLeadsJobsTest extends LeadsCallSupport {

    private Set<String> leadsNums(String method, String query) throws Exception {
        Set<String> nums = new TreeSet<>();
        result(MANAGER, PUBLIC, method, "[1, {\"productLineNum\": \"" + line + "\", \"query\": \"" + query + "\","
            + " \"pageDto\": " + PAGE + "}]").forEach(item -> nums.add(item.path("leadsNum").asText()));
        return nums;
    }

    @Test
    void publicSeaAndDepartmentLibraryListAgreeInSqlAndEsAndAreShuffled() throws Exception {
        newLine();
        List<JsonNode> leads = newLeads(3);
        systemAlloc();
        // 公海回收后一段时间内原绑定人不能再绑定：分给另一人
        long other = 5 - (Long) binding(leads.get(1)).get("binding_user_id");
        for (JsonNode lead : leads) {
            result(MANAGER, TRANSFER, "unbinding", "[{\"bindingInfoNumList\": [\"" + binding(lead).get("num")
                + "\"], \"operatorType\": \"UNBINDING\"}, " + MANAGER + "]");
        }
        // call leaves the reply unchecked; the list assertions below show where lead 2 ended up.
        call(MANAGER, TRANSFER, "bindToDeptLib", "[{\"leadsIds\": [" + leads.get(2).path("id").asLong() + "], \"toDeptId\": 2,"
            + " \"bizId\": 1, \"fromLeadsType\": 2}, " + MANAGER + "]");
        String mobile = leads.get(0).path("mobile").asText();
        String prefix = mobile.substring(0, mobile.length() - 1);

        esRefresh();
        Set<String> publicSea = new TreeSet<>(Arrays.asList(leads.get(0).path("num").asText(), leads.get(1).path("num").asText()));
        assertEquals(publicSea, leadsNums("getPublicLib", prefix));
        assertEquals(publicSea, leadsNums("getPublicLibByEs", prefix));
        Set<String> dept = new TreeSet<>(Arrays.asList(leads.get(2).path("num").asText()));
        assertEquals(dept, leadsNums("getDeptLib", prefix));
        assertEquals(dept, leadsNums("getDeptLibFromEs", prefix));

        // 洗：回到李四的待清洗线索；分配：绑定给另一人
        String shuffle = "[1, {\"bindingIds\": [\"%s\"], \"handleType\": %d, \"allocType\": 1, \"userIds\": [\"U000%d\"]}]";
        // handleType 1 shuffles lead 0 back into the raw pool, leaving alloc_type 0 on its raw
        // row.
        result(MANAGER, PUBLIC, "shuffleAndAlloc", String.format(shuffle, publicNum(leads.get(0)), 1, 2));
        assertEquals(0, jdbc.queryForObject("select alloc_type from crm_1.raw_leads_lib where leads_lib_id = ?", Integer.class,
            leads.get(0).path("id").asLong()));
        // handleType 2 binds lead 1 to the other user.
        result(MANAGER, PUBLIC, "shuffleAndAlloc", String.format(shuffle, publicNum(leads.get(1)), 2, other));
        assertEquals(other, binding(leads.get(1)).get("binding_user_id"));
        esRefresh();
        // Both public leads have left the public sea, so the refreshed ES list for the prefix is
        // empty.
        assertEquals(Collections.emptySet(), leadsNums("getPublicLibByEs", prefix));
    }

    private String publicNum(JsonNode lead) {
        // queryForObject throws unless exactly one public_lib row exists for the lead.
        return jdbc.queryForObject("select num from crm_1.public_lib where leads_id = ?", String.class, lead.path("id").asLong());
    }
}
