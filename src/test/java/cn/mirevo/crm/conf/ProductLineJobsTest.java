package cn.mirevo.crm.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 销售线的增改查删（SCRM 页面，进程内）；销售线查询（RPC，经 Dubbo）
 */
class ProductLineJobsTest extends ConfCallSupport {

    /**
     * Injects its own JdbcTemplate because the base class field is private.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private JsonNode rpc(String method, String args) throws Exception {
        JsonNode printed = call(MANAGER, CRM_PRODUCT_LINES, method, args, true);
        // The message supplier is evaluated only when the assertion fails.
        assertFalse(printed.has("error"), () -> method + ": " + printed.get("error"));
        return printed.get("result");
    }

    @Test
    void productLinesAreAddedModifiedListedAndDeleted() throws Exception {
        String num = newProductLine("小学");
        String name = "初中" + System.nanoTime();
        // mod returns the number of the line it changed.
        assertEquals(num, result(MANAGER, PRODUCT_LINES, "mod",
            "[{\"num\": \"" + num + "\", \"name\": \"" + name + "\", \"remark\": \"改名\"}]").asText());
        JsonNode line = result(MANAGER, PRODUCT_LINES, "get", "[\"" + num + "\"]");
        assertEquals(name, line.path("name").asText());
        assertEquals("改名", line.path("remark").asText());
        assertEquals(name, withNum(result(MANAGER, PRODUCT_LINES, "list", "[]"), "num", num).path("name").asText());

        // After delete, the line is gone from list and get refuses it as not existing.
        result(MANAGER, PRODUCT_LINES, "delete", "[\"" + num + "\"]");
        assertFalse(texts(result(MANAGER, PRODUCT_LINES, "list", "[]"), "num").contains(num));
        assertEquals("销售线不存在", refusal(PRODUCT_LINES, "get", "[\"" + num + "\"]"));
    }

    @Test
    void rpcLooksUpTheProductLinesOfTheTenantDatabase() throws Exception {
        String num = newProductLine("RPC");
        // The RPC methods take the business line id (1) first, then the key.
        JsonNode byNum = rpc("getByNum", "[1, \"" + num + "\"]");
        long id = byNum.path("id").asLong();
        assertEquals(num, rpc("getById", "[1, " + id + "]").path("num").asText());
        assertEquals(byNum.path("name").asText(), withNum(rpc("getListByBizId", "[1]"), "num", num).path("name").asText());
        // validateProductLineNum returns the number it accepted.
        assertEquals(num, rpc("validateProductLineNum", "[1, \"" + num + "\"]").asText());
        // 行只在租户库 crm_1 中，不在目录库 crm 中
        assertEquals(Integer.valueOf(1), jdbcTemplate.queryForObject(
            "select count(*) from crm_1.product_line where num = ?", Integer.class, num));
        assertEquals(Integer.valueOf(0), jdbcTemplate.queryForObject(
            "select count(*) from crm.product_line where num = ?", Integer.class, num));
    }
}
