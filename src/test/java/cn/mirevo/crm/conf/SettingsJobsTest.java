/*
 * Adds, edits, sorts and lists lead fields in a fresh product line, and saves the follow-action
 * setting and reads it back. Field calls go through one helper that picks add or mod depending on
 * whether a num is given. The order of calls matters: the field rename and disable, then the sort,
 * must happen before listAll so the listing shows the final names, order and enable flags.
 */
package cn.mirevo.crm.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * 线索字段（增、改、排序、列表、启用）与系统设置（保存后读回）
 */
class SettingsJobsTest extends ConfCallSupport {

    /**
     * Returns the num that add or mod gives back. A null num omits the key and calls add;
     * otherwise the same DTO edits that field. details is appended as raw JSON only when given.
     */
    private String field(String line, String num, String name, int type, int enable, String details) throws Exception {
        String dto = String.format("{%s\"name\": \"%s\", \"type\": %d, \"configType\": 1, \"isEnable\": %d,"
                + " \"isRequired\": 0, \"productLineNum\": \"%s\"%s}", num == null ? "" : "\"num\": \"" + num + "\", ",
            name, type, enable, line, details == null ? "" : ", \"details\": " + details);
        return result(MANAGER, LEADS_FIELDS, num == null ? "add" : "mod", "[1, " + dto + "]").asText();
    }

    @Test
    void leadsFieldsAreAddedModifiedSortedAndEnabled() throws Exception {
        String line = newProductLine("字段");
        String course = field(line, null, "意向课程", 4, 1, "[{\"name\": \"数学\"}, {\"name\": \"语文\"}]");
        String grade = field(line, null, "年级", 0, 1, null);
        // Editing the grade field renames it and sets isEnable to 0. That is why it is missing
        // from listEnableExtend later.
        field(line, grade, "在读年级", 0, 0, null);
        // Sends the new order with grade first, ahead of course.
        result(MANAGER, LEADS_FIELDS, "sort", "[1, 1, [\"" + grade + "\", \"" + course + "\"]]");

        ArrayNode lineFields = JsonNodeFactory.instance.arrayNode();
        // Keeps only this line's fields, so the order and column assertions concern just the two
        // fields added here.
        result(MANAGER, LEADS_FIELDS, "listAll", "[1, \"" + line + "\"]").forEach(f -> {
            if (line.equals(f.path("productLineNum").asText())) {
                lineFields.add(f);
            }
        });
        // Names follow the sort order, and the renamed field carries its new name.
        assertEquals(Arrays.asList("在读年级", "意向课程"), texts(lineFields, "name"));
        // 业务字段占用扩展列，从 p20 往前
        assertEquals(Arrays.asList("p19", "p20"), texts(lineFields, "fieldName"));
        // Option details keep their added order.
        assertEquals(Arrays.asList("数学", "语文"), texts(lineFields.get(1).path("details"), "name"));
        // 停用的“在读年级”不在启用列表中
        assertEquals(Arrays.asList("意向课程"),
            texts(result(MANAGER, LEADS_FIELDS, "listEnableExtend", "[1, \"" + line + "\"]"), "name"));
    }

    @Test
    void followActionSettingIsSavedAndReadBack() throws Exception {
        // Saves call 1 with sms 0, then the reverse, so each switch is checked in both states.
        // isCallAsFollowCount must follow call.
        for (int call : new int[] { 1, 0 }) {
            result(MANAGER, SYS_CONFIG, "followActionConfSave",
                "[{\"activeFollow\": 1, \"call\": " + call + ", \"sms\": " + (1 - call) + ", \"weworkChat\": 0}, 1]");
            JsonNode conf = result(MANAGER, SYS_CONFIG, "getFollowActionConf", "[1]");
            assertEquals(call, conf.path("call").asInt());
            assertEquals(1 - call, conf.path("sms").asInt());
            assertEquals(call == 1, result(MANAGER, SYS_CONFIG, "isCallAsFollowCount", "[1]").asBoolean());
        }
    }
}
