/*
 * Checks that initializing tenant 2 over the inherited call helper builds database crm_2 with as
 * many tables as crm_1 and seeds its defaults. The crm_2 database is dropped first so the call has
 * to create it. The defaults snapshot is then taken twice, after the first and the second call,
 * and must match, so a repeated call adds nothing. A wrong token comes back as an
 * IllegalArgumentException text in the error field.
 */
package cn.mirevo.crm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.crm.CrmCallSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 其他系统经 Dubbo 初始化一个租户
 */
class CrmInitJobTest extends CrmCallSupport {

    /**
     * Service interface name passed to call for every initialize request.
     */
    private static final String INIT = "cn.mirevo.crm.init.service.CrmInitService";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Returns one row from four scalar subqueries: the count of leads_config rows, then the
     * comma-joined product_line ids, area_ids and transfer dept_ids. group_concat yields null on
     * an empty table, so a missing seed shows up as a null value in the map.
     */
    private List<Map<String, Object>> defaults() {
        return jdbcTemplate.queryForList("select (select count(*) from crm_2.leads_config) configs,"
            + " (select group_concat(id) from crm_2.product_line) product_lines,"
            + " (select group_concat(area_ids) from crm_2.sales_area_rules) areas,"
            + " (select group_concat(dept_id) from crm_2.leads_transfer_rules) transfer_depts");
    }

    @Test
    void newTenantGetsItsDatabaseAndDefaultsOnce() throws Exception {
        // Dropping the schema first means initialize must create it rather than find it left over
        // from an earlier run.
        jdbcTemplate.execute("drop database if exists crm_2");
        // Argument array is the tenant number 2 followed by the token.
        String args = "[2, \"crm-permission-token\"]";
        assertEquals("{\"result\":null}", call("null", INIT, "initialize", args, true).toString());

        // crm_1 serves as the reference schema; crm_2 must end up with exactly its table count.
        int tables = jdbcTemplate.queryForObject("select count(*) from information_schema.tables where table_schema = 'crm_1'", Integer.class);
        assertEquals(tables, jdbcTemplate.queryForObject(
            "select count(*) from information_schema.tables where table_schema = 'crm_2'", Integer.class));
        List<Map<String, Object>> first = defaults();
        // 13 个系统字段、默认销售线、全部省份的销售区域、根部门（scrm 种子中业务线 2 的部门 4）的流转规则
        assertEquals(13L, ((Number) first.get(0).get("configs")).longValue());
        assertEquals("440000", first.get(0).get("areas"));
        assertEquals("4", first.get(0).get("transfer_depts"));

        // A second call on the same tenant must succeed too.
        assertEquals("{\"result\":null}", call("null", INIT, "initialize", args, true).toString());
        // An equal map shows nothing was seeded twice; a repeated seeding would, for example, turn
        // configs from 13 into 26.
        assertEquals(first, defaults());

        // Only the token differs from the good call, so the failure is down to the token check.
        assertEquals("java.lang.IllegalArgumentException: Invalid token",
            call("null", INIT, "initialize", "[2, \"wrong\"]", true).get("error").asText());
    }
}
