/*
 * Takes one batch of three system-allocated leads through lookup, release and claim, then tagging.
 * Exact search and binding search run before any refresh, while global search runs after the ES
 * refresh; the wildcard search on the batch prefix must return all three numbers. Tag rows are
 * checked in crm_1.leads_tag through tagged.
 */
package cn.mirevo.crm.sal.leads;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * 查询、全局搜索（ES）、认领、释放、打标签（单条与全选）
 */
class LeadsOperateJobsTest extends LeadsCallSupport {

    /**
     * Returns the ids of the given leads that carry the tag, so assertions compare against exactly
     * this batch.
     */
    private Set<Long> tagged(List<JsonNode> leads, String tag) {
        Set<Long> ids = new TreeSet<>();
        for (JsonNode lead : leads) {
            if (jdbc.queryForObject("select count(*) from crm_1.leads_tag where leads_id = ? and tag_id = ?", Long.class,
                lead.path("id").asLong(), tag) > 0) {
                ids.add(lead.path("id").asLong());
            }
        }
        return ids;
    }

    @Test
    void leadsAreFoundReleasedClaimedAndTagged() throws Exception {
        newLine();
        List<JsonNode> leads = newLeads(3);
        systemAlloc();
        JsonNode lead = leads.get(0);
        String mobile = lead.path("mobile").asText();
        String prefix = mobile.substring(0, mobile.length() - 1);
        assertEquals(lead.path("num").asText(), result(MANAGER, OPERATE, "search", "[1, {\"mobile\": \"" + mobile + "\"}]")
            .get(0).path("leadsNum").asText());
        assertEquals(lead.path("num").asText(), result(MANAGER, OPERATE, "searchBindings", "[1, \"" + mobile + "\"]")
            .get(0).path("leadsNum").asText());
        esRefresh();
        assertEquals(lead.path("num").asText(), result(MANAGER, OPERATE, "globalSearch", "[1, 1, {\"query\": \"" + mobile
            + "\", \"pageDto\": " + PAGE + "}]").get(0).path("leadsNum").asText());
        Set<String> found = new TreeSet<>();
        // The prefix is the mobile minus its last digit, which all three leads of the batch share.
        result(MANAGER, OPERATE, "globalSearchWild", "[1, 1, {\"query\": \"" + prefix + "\", \"pageDto\": " + PAGE + "}]")
            .forEach(item -> found.add(item.path("leadsNum").asText()));
        Set<String> made = new TreeSet<>();
        leads.forEach(item -> made.add(item.path("num").asText()));
        assertEquals(made, found);

        // 绑定人释放到公海，另一人从公海认领
        Map<String, Object> bound = binding(lead);
        // The release is made as the current binder and the claim as the other user, found as 5
        // minus the binder's id.
        String owner = user(bound.get("binding_user_id"));
        long other = 5 - (Long) bound.get("binding_user_id");
        result(owner, OPERATE, "release", "[1, {\"bindingIds\": [\"" + bound.get("num") + "\"], \"fromLeadsType\": 5,"
            + " \"toLeadsType\": 2, \"reason\": \"无意向\"}]");
        assertEquals(Collections.singletonList("public_lib"), libs(lead));
        // Releasing creates a public_lib row with its own number, which the claim must reference
        // instead of the old binding number.
        String publicNum = jdbc.queryForObject("select num from crm_1.public_lib where leads_id = ?", String.class,
            lead.path("id").asLong());
        result(user(other), OPERATE, "bind", "[1, {\"bindingIds\": [\"" + publicNum + "\"], \"fromLeadsType\": 2,"
            + " \"toLeadsType\": 5, \"bindingUserId\": \"U000" + other + "\"}]");
        assertEquals(other, binding(lead).get("binding_user_id"));

        // 单条打标签；全局搜索结果全选打标签
        result(MANAGER, OPERATE, "attachTags", "[1, 1, {\"nums\": [\"" + leads.get(1).path("num").asText() + "\"],"
            + " \"tags\": [\"et0000000001\"], \"type\": 1, \"isSelectAll\": 0}]");
        assertEquals(Collections.singleton(leads.get(1).path("id").asLong()), tagged(leads, "et0000000001"));
        esRefresh();
        // selectParams is a JSON string inside the JSON request, so its quotes are escaped twice:
        // the Java text \\\" yields \" in the request, which decodes to a plain quote. It carries
        // the same query and page as the wildcard search.
        String selectAll = "{\\\"query\\\": \\\"" + prefix + "\\\", \\\"pageDto\\\": {\\\"pageNum\\\": 1, \\\"pageSize\\\": 100}}";
        result(MANAGER, OPERATE, "attachTags", "[1, 1, {\"isSelectAll\": 1, \"selectParams\": \"" + selectAll + "\","
            + " \"tags\": [\"et0000000002\"], \"type\": 6}]");
        // All three leads match the prefix, so select-all must tag each of them.
        assertEquals(3, tagged(leads, "et0000000002").size());

        // Type 99 is rejected as an unknown page source.
        assertEquals("页面来源类型不正确", refusal(MANAGER, OPERATE, "attachTags", "[1, 1, {\"isSelectAll\": 1,"
            + " \"selectParams\": \"{}\", \"tags\": [\"et0000000002\"], \"type\": 99}]"));
    }
}
