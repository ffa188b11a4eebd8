/*
 * Drives lead import in-process. excel downloads the import template, fills name and mobile rows
 * and saves a temp file. importAndWait submits that file as a task and polls progress until the
 * task is done. whereIs then reports which lib each number landed in. Calls made as IMPORTER carry
 * a department node, and the others run as MANAGER. The tests cover the allocation rules, blank
 * rows, a lead imported twice and then shuffled, and a single typed-in lead.
 */
package cn.mirevo.crm.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * SCRM 页面（进程内）：按导入模板填写的 Excel 导入线索、查进度，手动录入一条线索，查线索在哪个库
 */
class LeadsImportJobTest extends LeadsCallSupport {

    /** 会话带上所在部门，分配给部门时按它判断权限 */
    private static final String IMPORTER = "{\"id\": 1, \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"张经理\", \"userNodeId\": 1}";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * 下载默认销售线的导入模板，从第 4 行起每行填姓名、手机号（null 处留一个空行）
     */
    private File excel(String... mobiles) throws Exception {
        // The default line's template is fetched by its URL and opened with POI's WorkbookFactory.
        String url = result(IMPORTER, TEMPLATES, "getTemplate", "[1, 1, 0, null]").path("fileUrl").asText();
        // Each call gets its own temp .xlsx, which is deleted when the JVM exits.
        File file = File.createTempFile("leads-", ".xlsx");
        file.deleteOnExit();
        // All three resources close after write, so the file is complete before its path goes to
        // addTask.
        try (InputStream in = new URL(url).openStream(); Workbook workbook = WorkbookFactory.create(in);
             OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (int i = 0; i < mobiles.length; i++) {
                if (mobiles[i] == null) {
                    continue;
                }
                // The row index follows the argument position, so a null leaves its row empty. For
                // example, excel(a, null, b) writes zero-based rows 3 and 5 and leaves row 4
                // blank.
                Row row = sheet.createRow(3 + i);
                row.createCell(0).setCellValue("导入" + mobiles[i]);
                row.createCell(1).setCellValue(mobiles[i]);
            }
            workbook.write(out);
        }
        return file;
    }

    /**
     * 提交导入任务，等到处理完，返回完成时的进度
     */
    private JsonNode importAndWait(String rule, File file) throws Exception {
        // rule is a raw JSON fragment spliced into the task object, such as allocRule with its
        // user or node ids. The file is passed by its absolute path.
        String taskId = result(IMPORTER, IMPORTS, "addTask", "[{\"name\": \"导入" + System.nanoTime()
            + "\", \"channelId\": \"C0001\", \"productLineId\": \"" + defaultLine() + "\", " + rule + "}, \""
            + file.getAbsolutePath() + "\"]").asText();
        // Polls up to 100 times at 200 ms, about 20 seconds, and treats state 2 as finished. A
        // task still running after that fails the test.
        for (int i = 0; i < 100; i++) {
            JsonNode progress = result(IMPORTER, IMPORTS, "getTaskProgress", "[{\"id\": \"" + taskId + "\"}]");
            if (progress.path("state").asInt() == 2) {
                return progress;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("import " + taskId + " did not finish");
    }

    /** 默认销售线（id 1）的编号 */
    private String defaultLine() throws Exception {
        return rpc("cn.mirevo.crm.common.service.CrmProductLineService", "getById", "[1, 1]").path("num").asText();
    }

    @Test
    void importedRowsLandWhereTheAllocationRuleSays() throws Exception {
        String a = mobile("158");
        String b = mobile("157");
        // Three filled rows, one with a malformed number, give total 3, success 2 and failed 1.
        JsonNode progress = importAndWait("\"allocRule\": 3", excel(a, b, "12345"));
        assertEquals(3, progress.path("totalCount").asInt());
        assertEquals(2, progress.path("successCount").asInt());
        // 手机号不对的一行进失败数，失败记录文件在 OSS 上
        assertEquals(1, progress.path("failedCount").asInt());
        assertTrue(progress.path("errorUrl").asText().endsWith(".xlsx"), progress::toString);
        assertEquals("PUBLIC_LIB", whereIs(a));
        assertEquals("PUBLIC_LIB", whereIs(b));

        String c = mobile("156");
        // allocRule 1 with a user sends the lead to PRIVATE_LIB and allocRule 2 with a node sends
        // it to DEPT_LIB, while rule 3 above gave PUBLIC_LIB.
        importAndWait("\"allocRule\": 1, \"allocUserIds\": [\"U0001\"]", excel(c));
        assertEquals("PRIVATE_LIB", whereIs(c));
        String d = mobile("155");
        importAndWait("\"allocRule\": 2, \"allocNodeId\": \"N0002\"", excel(d));
        assertEquals("DEPT_LIB", whereIs(d));

        // allocRule 9 is refused when the task is submitted, and refusal returns the message to
        // check.
        assertTrue(refusal(IMPORTS, "addTask", "[{\"name\": \"坏规则\", \"channelId\": \"C0001\", \"productLineId\": \""
            + defaultLine() + "\", \"allocRule\": 9}, \"" + excel(mobile("153")).getAbsolutePath() + "\"]", false)
            .contains("无效的分配规则"));
    }

    @Test
    void rowsAfterABlankRowAreImportedToo() throws Exception {
        // 两行数据之间空一行：空行不计，其后的行照样导入
        String a = mobile("151");
        String b = mobile("150");
        JsonNode progress = importAndWait("\"allocRule\": 3", excel(a, null, b));
        // The blank row is not counted, so the total is 2 rather than 3.
        assertEquals(2, progress.path("totalCount").asInt(), progress::toString);
        assertEquals(2, progress.path("successCount").asInt(), progress::toString);
        assertEquals("PUBLIC_LIB", whereIs(a));
        assertEquals("PUBLIC_LIB", whereIs(b));
    }

    @Test
    void aLeadImportedTwiceIsShuffledWithEachOfItsRawRecords() throws Exception {
        // 导入公海，再导入给自己（允许公海排重的客户再分配）后解绑回公海：一条线索、两条原始记录；
        // 洗公海后全局库里每条原始记录各有一行
        String a = mobile("149");
        importAndWait("\"allocRule\": 3", excel(a));
        // A second import of the same number, allowed to re-allocate from the public lib, gives
        // the one lead a second raw record.
        importAndWait("\"allocRule\": 1, \"allocUserIds\": [\"U0001\"], \"isAllowReallocPublic\": 1", excel(a));
        long leadsId = result(MANAGER, WHERE, "whereIs", "[1, \"" + a + "\", 1]").path("leads").path("id").asLong();
        // queryForObject requires exactly one binding row for the lead; zero rows or several make
        // JdbcTemplate throw.
        result(MANAGER, "cn.mirevo.crm.sal.transfer.service.TransferService", "unbinding", "[{\"bindingInfoNumList\": [\""
            + jdbcTemplate.queryForObject("select num from crm_1.leads_binding_info where leads_id = ?", String.class, leadsId)
            + "\"], \"operatorType\": \"UNBINDING\"}, " + MANAGER + "]");
        // The lead's first public_lib row is the one that gets shuffled.
        String publicNum = jdbcTemplate.queryForList("select num from crm_1.public_lib where leads_id = ?", String.class, leadsId).get(0);
        result(MANAGER, "cn.mirevo.crm.sal.leads.service.PublicLeadsService", "shuffleAndAlloc", "[1, {\"bindingIds\": [\""
            + publicNum + "\"], \"handleType\": 1, \"allocType\": 1, \"userIds\": [\"U0002\"]}]");
        // Both lists are sorted by num. Equal lists mean each raw record of the lead has exactly
        // one global_lib row.
        assertEquals(jdbcTemplate.queryForList("select num from crm_1.raw_leads_lib where leads_lib_id = ? order by num", String.class, leadsId),
            jdbcTemplate.queryForList("select g.num from crm_1.global_lib g join crm_1.raw_leads_lib r on r.num = g.num"
                + " where r.leads_lib_id = ? order by g.num", String.class, leadsId));
    }

    @Test
    void oneLeadIsTypedInAndBoundToTheUser() throws Exception {
        String a = mobile("152");
        // Before the add, the number is unknown to the system, which whereIs reports as NEW_LEADS.
        assertEquals("NEW_LEADS", whereIs(a));
        String add = "[{\"mobile\": \"" + a + "\", \"name\": \"录入" + a + "\", \"productLineId\": \"" + defaultLine() + "\"}]";
        JsonNode raw = result(IMPORTER, RAW_ADD, "add", add);
        // The lead is assigned to the caller, user 1 in IMPORTER.
        assertEquals(1L, raw.path("allocToUserId").asLong());
        assertEquals("PRIVATE_LIB", whereIs(a));
        assertEquals("PRIVATE_LIB", result(IMPORTER, WHERE, "whereIsName", "[1, \"录入" + a + "\", 1]").path("whereIs").asText());
        assertEquals(raw.path("leadsLibId").asLong(), result(IMPORTER, WHERE, "whereIs", "[1, \"" + a + "\", 1]")
            .path("leads").path("id").asLong());
        // A second add with the same mobile is refused.
        assertTrue(refusal(RAW_ADD, "add", add, false).contains("已存在"));
    }
}
