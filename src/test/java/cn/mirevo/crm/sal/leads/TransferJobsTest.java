/*
 * Drives the lead binding engine end to end and checks the results in the crm_1 tables. Each test
 * creates a line with newLine and fresh leads with newLeads. It then moves the leads with service
 * calls, made either as MANAGER or as the bound salesperson. binding and libs read back the
 * binding row and the library membership. The tests cover rule allocation, moves between the
 * temporary, private, contract, public, department and abandoned libraries, and the daily
 * countdown that releases bindings. They also check refusals for a bad target type, a batch
 * holding an already bound lead, and a full temporary library.
 */
package cn.mirevo.crm.sal.leads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 绑定引擎：系统分配、临时转私有、转成交、释放、公海绑定、转移、解绑、部门库、废弃与成交库绑定；系统释放；库容
 */
class TransferJobsTest extends LeadsCallSupport {

    @Test
    void leadsMoveBetweenTheLibrariesThroughTheBindingEngine() throws Exception {
        newLine();
        List<JsonNode> leads = newLeads(6);
        // 废弃一条，其余由规则分给李四、王五的临时库
        result(MANAGER, TRANSFER, "leadsDiscard", "[[\"" + leads.get(5).path("num").asText() + "\"], \"重复\", " + MANAGER + "]");
        systemAlloc();
        assertEquals(Collections.singletonList("abandon_lib"), libs(leads.get(5)));
        for (JsonNode lead : leads.subList(0, 5)) {
            // Every allocated lead arrives as customer_type 5. The later steps expect 6 after
            // tempToPrivate and 7 after toContract, so in this test the three values follow the
            // temp, private and contract libraries.
            assertEquals(5, binding(lead).get("customer_type"));
        }

        Map<String, Object> b0 = binding(leads.get(0));
        // user turns the numeric binding_user_id into a caller, so tempToPrivate runs as the
        // lead's own owner rather than as the manager.
        String owner = user(b0.get("binding_user_id"));
        result(owner, TRANSFER, "tempToPrivate", "[[\"" + b0.get("num") + "\"], " + owner + ", {}]");
        assertEquals(6, binding(leads.get(0)).get("customer_type"));
        // The binding row's id is read from leads_binding_info by its num, so the record handed to
        // toContract matches the existing binding.
        result(MANAGER, TRANSFER, "toContract", String.format("[{\"id\": %d, \"num\": \"%s\", \"bizId\": 1, \"corpId\":"
            + " \"wwcorp0001\", \"leadsId\": %d, \"bindingUserId\": %s, \"customerType\": 6, \"stageId\": 1}, true]",
            jdbc.queryForObject("select id from crm_1.leads_binding_info where num = ?", Long.class, b0.get("num")),
            b0.get("num"), leads.get(0).path("id").asLong(), b0.get("binding_user_id")));
        assertEquals(7, binding(leads.get(0)).get("customer_type"));

        // 释放到公海，再从公海绑定
        Map<String, Object> b1 = binding(leads.get(1));
        // Release runs as the bound user and moves the lead from type 5 to type 2. Afterwards no
        // binding remains and the lead sits only in public_lib.
        result(user(b1.get("binding_user_id")), TRANSFER, "release", "[{\"bindingInfoNumList\": [\"" + b1.get("num")
            + "\"], \"fromLeadsType\": 5, \"toLeadsType\": 2, \"reason\": \"无意向\", \"operatorType\": \"RELEASE\"}, "
            + user(b1.get("binding_user_id")) + "]");
        assertNull(binding(leads.get(1)));
        assertEquals(Collections.singletonList("public_lib"), libs(leads.get(1)));
        // 绑定给另一人（设置可限制释放者若干天内再次绑定）
        long binder = 5 - (Long) b1.get("binding_user_id");
        result(MANAGER, TRANSFER, "binding", "[{\"leadsNumList\": [\"" + leads.get(1).path("num").asText() + "\"],"
            + " \"fromLeadsType\": 2, \"toLeadsType\": 5, \"toBindingUserId\": " + binder + ", \"operatorType\": \"BINDING\"}, " + MANAGER + "]");
        assertEquals(binder, binding(leads.get(1)).get("binding_user_id"));
        // Once the lead is bound again from the public sea, it leaves every library, so libs
        // returns an empty list.
        assertEquals(Collections.emptyList(), libs(leads.get(1)));

        // 转移给另一人
        Map<String, Object> b2 = binding(leads.get(2));
        // The same swap as above, so the transfer always targets the salesperson who does not hold
        // the lead.
        long other = 5 - (Long) b2.get("binding_user_id");
        result(MANAGER, TRANSFER, "transfer", "[{\"bindingInfoNumList\": [\"" + b2.get("num") + "\"], \"toBindingUserId\": "
            + other + ", \"operatorType\": \"TRANSFER_BINDING\", \"leadsType\": 5}, " + MANAGER + "]");
        assertEquals(other, binding(leads.get(2)).get("binding_user_id"));

        // 解绑进公海；置入电销一部的部门库；从部门库绑定给李四
        result(MANAGER, TRANSFER, "unbinding", "[{\"bindingInfoNumList\": [\"" + binding(leads.get(3)).get("num")
            + "\"], \"operatorType\": \"UNBINDING\"}, " + MANAGER + "]");
        assertNull(binding(leads.get(3)));
        assertEquals(Collections.singletonList("public_lib"), libs(leads.get(3)));
        // bindToDeptLib takes the lead's numeric id rather than its num, with department 2 as the
        // target.
        call(MANAGER, TRANSFER, "bindToDeptLib", "[{\"leadsIds\": [" + leads.get(3).path("id").asLong() + "], \"toDeptId\": 2,"
            + " \"bizId\": 1, \"fromLeadsType\": 2}, " + MANAGER + "]");
        assertEquals(Collections.singletonList("dept_lib"), libs(leads.get(3)));
        // The department library entry has its own num, which deptLibBinding needs, so it is read
        // from crm_1.dept_lib by lead id.
        String deptNum = jdbc.queryForObject("select num from crm_1.dept_lib where leads_id = ?", String.class,
            leads.get(3).path("id").asLong());
        result(MANAGER, TRANSFER, "deptLibBinding", "[{\"deptLibNumList\": [\"" + deptNum + "\"], \"toLeadsType\": 5,"
            + " \"toBindingUserIdList\": [2], \"operatorType\": \"BINDING\"}, " + MANAGER + "]");
        assertEquals(2L, binding(leads.get(3)).get("binding_user_id"));
        assertEquals(Collections.emptyList(), libs(leads.get(3)));

        // 废弃的线索直接绑进王五的成交库：成交库没有库容
        result(MANAGER, TRANSFER, "binding", "[{\"leadsNumList\": [\"" + leads.get(5).path("num").asText() + "\"],"
            + " \"fromLeadsType\": 3, \"toLeadsType\": 7, \"toBindingUserId\": 3, \"operatorType\": \"BINDING\"}, " + MANAGER + "]");
        assertEquals(7, binding(leads.get(5)).get("customer_type"));

        // Binding from type 2 back to type 2 is refused, and refusal returns the engine's message
        // text for comparison.
        assertEquals("绑定后的线索类型不合法", refusal(MANAGER, TRANSFER, "binding", "[{\"leadsNumList\": [\""
            + leads.get(4).path("num").asText() + "\"], \"fromLeadsType\": 2, \"toLeadsType\": 2, \"toBindingUserId\": 2,"
            + " \"operatorType\": \"BINDING\"}, " + MANAGER + "]"));
    }

    @Test
    void systemAllocationFollowsTheRuleWeights() throws Exception {
        newLine();
        List<JsonNode> leads = newLeads(3);
        systemAlloc();
        // Both counts call binding for every lead, so a lead left without a binding row would fail
        // on the cast and unboxing rather than be skipped.
        long lisi = leads.stream().filter(lead -> (Long) binding(lead).get("binding_user_id") == 2L).count();
        long wangwu = leads.stream().filter(lead -> (Long) binding(lead).get("binding_user_id") == 3L).count();
        // With three leads, the test expects one to go to user 2 and two to user 3.
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(lisi, wangwu));
    }

    @Test
    void aBindingIsReleasedToThePublicSeaWhenItsDaysRunOut() throws Exception {
        newLine();
        List<JsonNode> leads = newLeads(2);
        systemAlloc();
        // Lead 1's day count is captured before anything runs, so its decrement can be checked
        // afterwards.
        int days = (Integer) binding(leads.get(1)).get("remain_binding_days");
        // 第一条只剩最后一天
        jdbc.update("update crm_1.leads_binding_info set remain_binding_days = 1 where leads_id = ?", leads.get(0).path("id").asLong());
        // The test expects this pass to lower each count by one. Lead 1 ends at days - 1, and lead
        // 0, left with one day, is released by systemRelease to public_lib.
        result(MANAGER, TRANSFER, "updateRemainReleaseDays", "[1]");
        result(MANAGER, TRANSFER, "systemRelease", "[{\"id\": 1, \"corpId\": \"wwcorp0001\"}]");

        assertNull(binding(leads.get(0)));
        assertEquals(Collections.singletonList("public_lib"), libs(leads.get(0)));
        assertEquals(days - 1, binding(leads.get(1)).get("remain_binding_days"));
    }

    @Test
    void bindingSeveralLeadsIsRefusedWhenOneIsAlreadyBoundToTheUser() throws Exception {
        newLine();
        List<JsonNode> leads = newLeads(2);
        // The single %s takes the quoted, comma-joined nums. The source type 0 and target user 2
        // are the same for both calls.
        String bind = "[{\"leadsNumList\": [%s], \"fromLeadsType\": 0, \"toLeadsType\": 5, \"toBindingUserId\": 2,"
            + " \"operatorType\": \"BINDING\"}, " + MANAGER + "]";
        result(MANAGER, TRANSFER, "binding", String.format(bind, "\"" + leads.get(0).path("num").asText() + "\""));
        // 两条一起再绑给李四：其中一条已是他的，整批拒绝（不是静默返回、另一条没绑上）
        assertEquals("有客户已被绑定，请刷新后再绑定", refusal(MANAGER, TRANSFER, "binding", String.format(bind, "\""
            + leads.get(0).path("num").asText() + "\", \"" + leads.get(1).path("num").asText() + "\"")));
        // The batch is all-or-nothing: lead 1 must still be unbound after the refusal.
        assertNull(binding(leads.get(1)));
    }

    @Test
    void bindingIsRefusedAtTheCapacityLimit() throws Exception {
        // 赵六（已离职，别人不用）自己的规则：临时库容量 = 现有 + 1
        jdbc.update("delete from crm_1.leads_transfer_rules where user_id = 4");
        // Counting user 4's current type-5 bindings makes the limit relative. With 3 existing,
        // capacity becomes 4; one more binding fills it and the remainder drops to 0.
        long bound = jdbc.queryForObject("select count(*) from crm_1.leads_binding_info where binding_user_id = 4"
            + " and customer_type = 5", Long.class);
        result(MANAGER, "cn.mirevo.crm.sal.conf.service.LeadsTransferRulesService", "add", "[1, {\"userIds\": [\"U0004\"],"
            + " \"tempLibCapacity\": " + (bound + 1) + ", \"tempLibFollowPeriod\": 3, \"tempLibFollowPeriodSwitch\": 1,"
            + " \"tempLibStagePeriod\": 5, \"tempLibStagePeriodSwitch\": 0, \"tempLibContractPeriod\": 7,"
            + " \"tempLibContractPeriodSwitch\": 1, \"privateLibCapacity\": 100, \"privateLibFollowPeriod\": 10,"
            + " \"privateLibFollowPeriodSwitch\": 1, \"privateLibStagePeriod\": 10, \"privateLibStagePeriodSwitch\": 1,"
            + " \"privateLibContractPeriod\": 30, \"privateLibContractPeriodSwitch\": 1, \"contractLibFollowPeriod\": 60,"
            + " \"contractLibFollowPeriodSwitch\": 0, \"contractLibStagePeriod\": 60, \"contractLibStagePeriodSwitch\": 0,"
            + " \"contractLibContractPeriod\": 90, \"contractLibContractPeriodSwitch\": 0, \"recycleHandleType\": 1}]");
        newLine();
        List<JsonNode> leads = newLeads(2);
        String bind = "[{\"leadsNumList\": [\"%s\"], \"fromLeadsType\": 0, \"toLeadsType\": 5, \"toBindingUserId\": 4,"
            + " \"operatorType\": \"BINDING\"}, " + MANAGER + "]";
        result(MANAGER, TRANSFER, "binding", String.format(bind, leads.get(0).path("num").asText()));
        // getRemainLibCapacity returns a map keyed by user id, so /4/tempLibRemainCapacity reads
        // user 4's remaining temp space.
        assertEquals(0, result(MANAGER, OPERATE, "getRemainLibCapacity", "[1, [4]]").at("/4/tempLibRemainCapacity").asInt());
        String refused = refusal(MANAGER, TRANSFER, "binding", String.format(bind, leads.get(1).path("num").asText()));
        // The refusal text includes the remaining count, and the full message is passed as the
        // failure description.
        assertTrue(refused.contains("剩余库容量0个"), refused);
        assertNull(binding(leads.get(1)));
    }
}
