/*
 * Moves five leads through the customer-service pools. After system allocation they are unbound
 * into the public sea and shuffled back as unassigned raw leads of user 2. Each lead is then
 * handled differently by shuffle, batchShuffle and transfer, and the pool lists queried by the
 * batch prefix show where each one landed. Raw leads are addressed by their raw_leads_lib number,
 * which rawNum looks up from the lead id.
 */
package cn.mirevo.crm.sal.leads;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 待清洗、已转交、系统分配、废弃各池；清洗（给人、给系统、废弃）、批量清洗、转给另一客服
 */
class LeadsPoolsJobsTest extends LeadsCallSupport {

    private List<String> leadsNums(String method, String prefix) throws Exception {
        List<String> nums = new ArrayList<>();
        result(MANAGER, POOLS, method, "[1, {\"productLineNum\": \"" + line + "\", \"query\": \"" + prefix + "\"}]")
            .forEach(item -> nums.add(item.path("leadsNum").asText()));
        // Sorted so that the lists compare equal regardless of the order the service returns.
        Collections.sort(nums);
        return nums;
    }

    private String rawNum(JsonNode lead) {
        return jdbc.queryForObject("select num from crm_1.raw_leads_lib where leads_lib_id = ?", String.class,
            lead.path("id").asLong());
    }

    @Test
    void leadsAreShuffledFromTheCustomerServicePool() throws Exception {
        newLine();
        List<JsonNode> leads = newLeads(5);
        systemAlloc();
        // 解绑进公海，再从公海洗回李四的待清洗线索
        List<String> publicNums = new ArrayList<>();
        for (JsonNode lead : leads) {
            result(MANAGER, TRANSFER, "unbinding", "[{\"bindingInfoNumList\": [\"" + binding(lead).get("num")
                + "\"], \"operatorType\": \"UNBINDING\"}, " + MANAGER + "]");
            // Unbinding leaves the lead in public_lib, and shuffleAndAlloc takes that public_lib
            // number.
            publicNums.add(jdbc.queryForObject("select num from crm_1.public_lib where leads_id = ?", String.class,
                lead.path("id").asLong()));
        }
        // handleType 1 with user 2 returns all five leads to the unassigned pool, as the
        // unAllocList assertion shows.
        result(MANAGER, PUBLIC, "shuffleAndAlloc", "[1, {\"bindingIds\": [\"" + String.join("\", \"", publicNums)
            + "\"], \"handleType\": 1, \"allocType\": 1, \"userIds\": [\"U0002\"]}]");
        String mobile = leads.get(0).path("mobile").asText();
        String prefix = mobile.substring(0, mobile.length() - 1);
        List<String> all = new ArrayList<>();
        leads.forEach(lead -> all.add(lead.path("num").asText()));
        Collections.sort(all);
        assertEquals(all, leadsNums("unAllocList", prefix));

        // 清洗给王五、交给系统分配、废弃；批量清洗给王五；转给客服王五
        String shuffle = "[1, {\"id\": \"%s\", \"allocType\": %d, \"allocToId\": \"U0003\", \"abandonedReason\": \"空号\"}]";
        result(MANAGER, POOLS, "shuffle", String.format(shuffle, rawNum(leads.get(0)), 1));
        result(MANAGER, POOLS, "shuffle", String.format(shuffle, rawNum(leads.get(1)), 4));
        result(MANAGER, POOLS, "shuffle", String.format(shuffle, rawNum(leads.get(2)), 5));
        result(MANAGER, POOLS, "batchShuffle", "[1, {\"ids\": [\"" + rawNum(leads.get(3)) + "\"], \"allocType\": 1,"
            + " \"userIds\": [\"U0003\"]}]");
        // transfer records user 3 as allocator with ratio [1] but does not bind, so lead 4 stays
        // in unAllocList with alloc_by_id 3.
        result(MANAGER, POOLS, "transfer", "[1, {\"ids\": [\"" + rawNum(leads.get(4)) + "\"], \"userIds\": [\"U0003\"],"
            + " \"allocRatio\": [1], \"allocType\": 1}]");
        systemAlloc();

        assertEquals(3L, binding(leads.get(0)).get("binding_user_id"));
        assertEquals(3L, binding(leads.get(3)).get("binding_user_id"));
        assertEquals(Collections.singletonList("abandon_lib"), libs(leads.get(2)));
        assertEquals(3, jdbc.queryForObject("select alloc_by_id from crm_1.raw_leads_lib where leads_lib_id = ?", Integer.class,
            leads.get(4).path("id").asLong()));
        // Of the five leads, only lead 4 is still unassigned; leads 0 and 3 are listed as
        // transferred, lead 1 under system allocation and lead 2 as abandoned.
        assertEquals(Collections.singletonList(leads.get(4).path("num").asText()), leadsNums("unAllocList", prefix));
        assertEquals(Collections.singletonList(leads.get(1).path("num").asText()), leadsNums("systemAllocList", prefix));
        assertEquals(Collections.singletonList(leads.get(2).path("num").asText()), leadsNums("abandonedList", prefix));
        List<String> transferred = new ArrayList<>(Arrays.asList(leads.get(0).path("num").asText(), leads.get(3).path("num").asText()));
        Collections.sort(transferred);
        assertEquals(transferred, leadsNums("transferredList", prefix));

        // A raw lead that has already been shuffled is refused a second shuffle.
        assertEquals("线索已经被清洗", refusal(MANAGER, POOLS, "shuffle", String.format(shuffle, rawNum(leads.get(0)), 1)));
    }
}
