/*
 * Follows a Jyxb lead from a binlog message on Kafka through system allocation, manual allocation,
 * private, release, public and bind steps, checking customer_type after each step. The first test
 * raises the member capacities for its run and restores the saved settings in finally. The steps
 * in operate depend on their order, because each call is valid only in the library state the
 * previous one left. The second test checks that a lead bound through Jyxb appears in the general
 * private, bound-today and global-search lists.
 */
package cn.mirevo.crm.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * 家有学霸客户的分配、释放（本人 / 主管）、临时转私有、绑定，以及系统自动分配
 */
class JyxbLeadsJobsTest extends CustomerCallSupport {

    /**
     * Fully qualified service names passed to result and refusal.
     */
    private static final String OPERATE = "cn.mirevo.crm.sal.leads.service.JyxbLeadsOperateService";
    private static final String SYS_CONFIG = "cn.mirevo.crm.sal.conf.service.SysConfigService";
    private static final String USER_LEADS = "cn.mirevo.crm.sal.leads.service.UserLeadsService";
    private static final String AUTO = "cn.mirevo.crm.sal.leads.service.JyxbLeadsAutoOperateService";
    /** 电销一部的成员 */
    private static final String ZHAO = "{\"id\": 4, \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"赵六\", \"userNodeId\": 2}";

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    /**
     * Binlog topic the insert message is published to.
     */
    @Value("${kafka.topic.jyxb.binlog}")
    private String binlogTopic;

    @Test
    void leadIsAllocatedMovedReleasedAndBound() throws Exception {
        // 家有学霸分发的家长（binlog）：系统自动分配到部门库
        long n = System.nanoTime() % 100000000L;
        // n serves as the row id, the name suffix and the mobile suffix, so all three are unique
        // to this run.
        String mobile = String.format("133%08d", n);
        kafkaTemplate.send(binlogTopic, String.format("{\"database\": \"jiayouxueba\", \"table\": \"t_customer_distribute\","
            + " \"type\": \"INSERT\", \"isDdl\": false, \"data\": [{\"id\": \"%d\", \"name\": \"分发%d\", \"mobile\": \"%s\","
            + " \"channel\": \"家有学霸注册\", \"gmt_create\": \"1700000000\"}]}", n, n, mobile));
        // Waits up to 60 seconds, in 500 ms steps, for the consumer to create the lead and give it
        // type 4.
        for (int i = 0; i < 120 && customerType(mobile) != 4; i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
        assertEquals(4, customerType(mobile));
        String num = jdbcTemplate.queryForObject("select num from crm_1.leads_lib where mobile = ?", String.class, mobile);
        String leads = "\"leadsIds\": [\"" + num + "\"]";
        // Allocating the same lead again is refused because it is already allocated.
        assertEquals("线索已分配过，放弃分配", refusal(MANAGER, AUTO, "systemAlloc", "[" + leadsId(mobile) + "]"));

        // 成员的临时库、私有库容量（回收设置），用后改回
        JsonNode conf = result(MANAGER, SYS_CONFIG, "getReleaseConf", "[1]");
        // A copy, so conf keeps the original values for the restore.
        ObjectNode capacity = conf.deepCopy();
        // Capacity 1000 keeps the library limits from refusing the moves in operate.
        capacity.put("tmpLibMaxCapacity", 1000).put("privateLibMaxCapacity", 1000);
        result(MANAGER, SYS_CONFIG, "releaseConfSave", "[" + capacity + ", 1]");
        // The original settings are restored even when a step fails.
        try {
            operate(mobile, num, leads);
        } finally {
            result(MANAGER, SYS_CONFIG, "releaseConfSave", "[" + conf + ", 1]");
        }
    }

    /**
     * 家有学霸的操作绑定的线索（跟进频率、阶段更新天数未设，即不限 -1）也在通用列表中：私有库、今日绑定、全局搜索
     */
    @Test
    void aLeadBoundByJyxbIsListedInTheGeneralLists() throws Exception {
        // Prefix 137 keeps this mobile apart from the other test's 133 mobiles.
        String mobile = String.format("137%08d", System.nanoTime() % 100000000L);
        String num = jyxbLeadOfLisi(mobile);
        // The binding num that both user lists are expected to show.
        String binding = jdbcTemplate.queryForObject("select num from crm_1.leads_binding_info where leads_id = ?",
            String.class, leadsId(mobile));
        String list = "[{\"query\": \"" + mobile + "\"}, {\"pageNum\": 1, \"pageSize\": 50}]";
        // Queried as the bound user, since the private and bound-today lists are per user.
        assertEquals(binding, result(LISI, USER_LEADS, "getPrivateList", list).get(0).path("bindingNum").asText());
        assertEquals(binding, result(LISI, USER_LEADS, "bindTodayList", list).get(0).path("bindingNum").asText());
        assertEquals(num, result(MANAGER, "cn.mirevo.crm.sal.leads.service.LeadsOperateService", "globalSearch",
            "[1, 1, {\"query\": \"" + mobile + "\", \"pageDto\": {\"pageNum\": 1, \"pageSize\": 50}}]").get(0)
            .path("leadsNum").asText());
    }

    /**
     * customer_type is expected to go 4, 5, 6, 4, 2, 5 across the calls below.
     */
    private void operate(String mobile, String num, String leads) throws Exception {

        // Allocates to U0004 in library type 4, which moves the lead to type 5.
        result(MANAGER, OPERATE, "alloc", "[{" + leads + ", \"bindingUserIds\": [\"U0004\"], \"libType\": 4, \"allocType\": 1}]");
        assertEquals(5, customerType(mobile));
        result(ZHAO, OPERATE, "tempToPrivate", "[{\"leadsNums\": [\"" + num + "\"]}]");
        assertEquals(6, customerType(mobile));
        // The manager does not hold the lead, so releasing it as their own is refused.
        assertEquals("有客户已被其他人操作，请刷新列表", refusal(MANAGER, OPERATE, "releaseMyLeads",
            "[{" + leads + ", \"libType\": 6, \"toLibType\": 4, \"reason\": \"不合适\"}]"));
        // The holder releases the lead from 6 back to 4.
        result(ZHAO, OPERATE, "releaseMyLeads", "[{" + leads + ", \"libType\": 6, \"toLibType\": 4, \"reason\": \"不合适\"}]");
        assertEquals(4, customerType(mobile));
        // A department-manager release with releaseToPublicLib gives type 2.
        result(MANAGER, OPERATE, "releaseDeptMgrLeads", "[{" + leads + ", \"libType\": 4, \"releaseToPublicLib\": 1}]");
        assertEquals(2, customerType(mobile));
        result(ZHAO, OPERATE, "bind", "[{\"bindingIds\": [\"" + num + "\"]}]");
        assertEquals(5, customerType(mobile));
        // After bind, the binding row names user 4 as the holder.
        assertEquals(4L, jdbcTemplate.queryForObject("select binding_user_id from crm_1.leads_binding_info where leads_id = ?",
            Long.class, leadsId(mobile)));
    }

    /**
     * Returns -1 while no row exists, so the polling loop can run before the lead is created.
     */
    private int customerType(String mobile) {
        List<Integer> types = jdbcTemplate.queryForList("select customer_type from crm_1.leads_lib where mobile = ?",
            Integer.class, mobile);
        return types.isEmpty() ? -1 : types.get(0);
    }

    /**
     * queryForObject fails if no lead has this mobile.
     */
    private long leadsId(String mobile) {
        return jdbcTemplate.queryForObject("select id from crm_1.leads_lib where mobile = ?", Long.class, mobile);
    }
}
