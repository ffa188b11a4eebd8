/*
 * Drives the performance-target service end to end for one month of a per-run year. Targets are
 * set through setAdd and then read back through the overall detail, the per-department set list,
 * the department report and statistic, and both export dimensions; the first test ends with a
 * refused month. A second test sets a target for the current month and has the cross-system
 * department update rewrite that row, which is checked directly in crm_1.performance_setting.
 * setTargets always writes month 5 of the run's year, so the first test's totals include only its
 * own targets.
 */
package cn.mirevo.crm.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.CrmCallSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.time.LocalDate;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 业绩目标的设定、列表、报表与导出；其他系统经 Dubbo 更新业绩中的部门
 */
class PerformanceJobsTest extends CrmCallSupport {

    static final String PERFORMANCE = "cn.mirevo.crm.sal.performance.service.PerformanceService";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /** 本次运行独有的年份：目标只属于本次运行 */
    private final int year = 3000 + (int) (System.nanoTime() % 5000);

    private void setTargets(String targets) throws Exception {
        // The targets string is spliced raw into the performances array, so callers pass
        // comma-separated JSON objects; the request is a one-element JSON array.
        result(MANAGER, PERFORMANCE, "setAdd", "[{\"year\": " + year + ", \"month\": 5, \"performances\": [" + targets + "]}]");
    }

    @Test
    void targetsSetListedReportedAndExported() throws Exception {
        // 李四、赵六在电销一部（2），王五在电销二部（3）；再设一次李四的目标：每人每月只有一条
        setTargets("{\"deptId\": 2, \"userId\": 2, \"targetAmount\": 1000000}, {\"deptId\": 2, \"userId\": 4, \"targetAmount\": 300000},"
            + " {\"deptId\": 3, \"userId\": 3, \"targetAmount\": 500000}");
        setTargets("{\"deptId\": 2, \"userId\": 2, \"targetAmount\": 2000000}");
        String query = "[{\"year\": " + year + ", \"month\": 5, \"pageDto\": {\"pageNum\": 1, \"pageSize\": 10}}]";

        // The expected total of 2,800,000 is user 2's replacing target of 2,000,000 plus 300,000
        // and 500,000; if the first 1,000,000 had been kept as well, the total would be 3,800,000.
        assertEquals(2800000L, result(MANAGER, PERFORMANCE, "detail", query).get("totalTargetAmount").asLong());
        JsonNode setList = result(MANAGER, PERFORMANCE, "setList",
            "[{\"deptId\": \"N0002\", \"year\": " + year + ", \"month\": 5}]");
        // targetOf returns -1 when the name is absent, so a missing row fails here just as a wrong
        // amount does.
        assertEquals(2000000L, targetOf(setList, "李四"));

        // 部门报表：部门的目标是其成员目标之和
        JsonNode depts = result(MANAGER, PERFORMANCE, "deptDimensionList", query);
        for (JsonNode dept : depts) {
            // Department 2 holds users 2 and 4, so 2,000,000 + 300,000 = 2,300,000; department 3
            // has only user 3's 500,000; any other department listed must report 0.
            long expected = dept.get("deptId").asLong() == 2 ? 2300000L : dept.get("deptId").asLong() == 3 ? 500000L : 0L;
            assertEquals(expected, dept.get("targetAmount").asLong(), dept.toString());
        }
        assertEquals(2800000L, result(MANAGER, PERFORMANCE, "deptDimensionStatistic", query).get("totalTargetAmount").asLong());

        // 两个维度的导出：表头之外每个成员 / 部门一行
        for (int dimension = 1; dimension <= 2; dimension++) {
            JsonNode exported = call(MANAGER, PERFORMANCE, "reportExport",
                "[{\"dimensionType\": " + dimension + ", \"year\": " + year + ", \"month\": 5}, null]");
            // The reply's file field is a path on local disk, read back with POI;
            // try-with-resources closes the workbook.
            try (XSSFWorkbook workbook = new XSSFWorkbook(new File(exported.get("file").asText()))) {
                // 成员：至少张经理、李四、王五；部门：总部、电销一部、电销二部
                int rows = workbook.getSheetAt(0).getLastRowNum();
                // getLastRowNum is zero-based, so with the header in row 0 it equals the number of
                // data rows: at least 3 members for dimension 1 and exactly 3 departments for
                // dimension 2.
                assertTrue(dimension == 1 ? rows >= 3 : rows == 3, exported + " rows " + rows);
            }
        }

        assertEquals("月份不合法", call(MANAGER, PERFORMANCE, "setAdd",
            "[{\"year\": " + year + ", \"month\": 13, \"performances\": []}]").get("error").asText());
    }

    private static long targetOf(JsonNode list, String userName) {
        for (JsonNode row : list) {
            if (userName.equals(row.get("userName").asText())) {
                return row.get("curMonthTargetAmount").asLong();
            }
        }
        return -1;
    }

    @Test
    void otherSystemMovesTheMonthsTargetToTheNewDept() throws Exception {
        // 赵六（已离职）当月的目标记在电销二部；其他系统告知其部门为电销一部
        LocalDate today = LocalDate.now();
        // Uses today's year and month because the query below reads the row by those keys; user
        // 4's target row starts under department 3.
        result(MANAGER, PERFORMANCE, "setAdd", "[{\"year\": " + today.getYear() + ", \"month\": " + today.getMonthValue()
            + ", \"performances\": [{\"deptId\": 3, \"userId\": 4, \"targetAmount\": 100}]}]");
        JsonNode moved = call(MANAGER, "cn.mirevo.crm.common.service.CrmPerformanceService", "updatePerformanceUserDeptId",
            "[[{\"bizId\": 1, \"userId\": 4, \"nodeId\": 2}]]", true);
        // Unlike result, call returns the raw reply, so success is checked by the presence of a
        // result field, and the reply is printed on failure.
        assertTrue(moved.has("result"), moved.toString());
        // The row for business 1, user 4 and this month must now carry department 2, the nodeId
        // passed above.
        assertEquals(2L, jdbcTemplate.queryForObject("select dept_id from crm_1.performance_setting"
            + " where biz_id = 1 and user_id = 4 and year = ? and month = ?", Long.class, today.getYear(), today.getMonthValue()));
    }
}
