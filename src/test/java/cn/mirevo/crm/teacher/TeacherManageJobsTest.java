/*
 * Drives the teacher management service through the complaint lifecycle, violation marks, tags,
 * favourites, lists and the daily phone-reveal limit. Each test makes its own teacher from a
 * unique number and asserts on both service results and crm_1 rows. suspend_status moves through 1
 * after sync, 0 once a complaint is filed, 2 after an approved audit, and back to 1 by manual or
 * scheduled unsuspend. Non-manager tests act as a per-run user id, so collections, marks and daily
 * counters do not clash with earlier runs.
 */
package cn.mirevo.crm.teacher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * 老师投诉 → 封号审核 → 解封，违规标记，标签，列表，查看手机号
 */
class TeacherManageJobsTest extends TeacherCallSupport {

    @Test
    void auditedComplaintSuspendsAndUnsuspendLifts() throws Exception {
        long n = unique();
        String mobile = "136" + String.format("%08d", n);
        String teacher = teacher(n, mobile);
        // A freshly synced teacher starts at suspend_status 1.
        assertEquals(1, suspendStatus(mobile));

        // suspendDay 0 is refused with the time error, so a complaint needs a positive number of
        // days.
        assertEquals("建议封号时间不正确", call(MANAGER, TEACHERS, "addComplain",
            "[{\"teacherId\": \"" + teacher + "\", \"suspendDay\": 0, \"suspendReason\": \"旷课\"}]").get("error").asText());
        result(MANAGER, TEACHERS, "addComplain", "[{\"teacherId\": \"" + teacher + "\", \"suspendDay\": 3,"
            + " \"proveUrls\": [\"https://img.example/1.png\"], \"suspendReason\": \"旷课\"}]");
        // Filing the complaint alone moves the status to 0, before any audit.
        assertEquals(0, suspendStatus(mobile));
        JsonNode complaint = result(MANAGER, TEACHERS, "suspendList",
            "[{\"pageDto\": " + PAGE + ", \"teacherMobile\": \"" + mobile + "\"}]").get(0);
        // The new complaint is pending (status 0), and its applicant is the calling manager's
        // name.
        assertEquals(0, complaint.get("status").asInt());
        assertEquals("张经理", complaint.get("applicant").asText());

        // Kept in a variable so the identical audit can be replayed below.
        String audit = "[{\"id\": \"" + complaint.get("id").asText() + "\", \"status\": 1, \"suspendDay\": 3, \"remark\": \"属实\"}]";
        result(MANAGER, TEACHERS, "audit", audit);
        assertEquals(2, suspendStatus(mobile));
        JsonNode suspension = result(MANAGER, TEACHERS, "querySuspendByTeacherId", "[{\"teacherId\": \"" + teacher + "\"}]");
        // A three-day suspension shows a concrete end time rather than the permanent text.
        assertNotEquals("永久", suspension.get("suspendEndTime").asText());
        // Replaying the same audit fails because the complaint is no longer pending, so each
        // complaint is audited once.
        assertEquals("只有待审核状态才能审核", call(MANAGER, TEACHERS, "audit", audit).get("error").asText());

        // Manual unsuspend by mobile returns the teacher to status 1.
        result(MANAGER, TEACHERS, "unsuspend", "[{\"mobile\": \"" + mobile + "\"}]");
        assertEquals(1, suspendStatus(mobile));
    }

    /**
     * 定时解封：封号 1 天的老师（家有学霸同步来封停状态），审核时间过去两天后由定时任务解封
     */
    @Test
    void unsuspendTaskLiftsADueSuspension() throws Exception {
        long n = unique();
        String mobile = "137" + String.format("%08d", n);
        String teacher = teacher(n, mobile);
        result(MANAGER, TEACHERS, "addComplain", "[{\"teacherId\": \"" + teacher + "\", \"suspendDay\": 1, \"suspendReason\": \"旷课\"}]");
        String id = result(MANAGER, TEACHERS, "suspendList", "[{\"pageDto\": " + PAGE + ", \"teacherMobile\": \"" + mobile + "\"}]")
            .get(0).get("id").asText();
        result(MANAGER, TEACHERS, "audit", "[{\"id\": \"" + id + "\", \"status\": 1, \"suspendDay\": 1, \"remark\": \"属实\"}]");
        assertEquals(2, suspendStatus(mobile));

        // 家有学霸封号后发来学霸的 binlog（sys_status 2 已禁止）；审核时间挪到两天前
        binlog("user_scholar_basic_info", "UPDATE", String.format("{\"id\": \"%d\", \"name\": \"老师%d\", \"nick_name\": \"昵称%d\","
            + " \"mobile\": \"%s\", \"prefer_subject_ids\": \"2,3\", \"prefer_grade_ids\": \"7\", \"verify_status\": \"1\","
            + " \"sys_status\": \"2\", \"inner_tea\": \"0\", \"gmt_register\": \"1700000000\"}", n, n, n, mobile));
        // Re-queries on every get, so the wait below sees sys_status change once the UPDATE binlog
        // is applied.
        Supplier<Integer> sysStatus = () -> jdbcTemplate.queryForObject("select sys_status from crm_1.teacher where mobile = ?",
            Integer.class, mobile);
        assertEquals(2, await(2, sysStatus));
        // Moving audit_time back two days makes the one-day suspension overdue, so the task treats
        // it as due without waiting a real day.
        jdbcTemplate.update("update crm_1.teacher_suspend_record r join crm_1.teacher t on t.id = r.teacher_id"
            + " set r.audit_time = now() - interval 2 day where t.mobile = ?", mobile);

        // 定时任务（进程内调用）：到期的老师解封
        result(MANAGER, TEACHERS, "unsuspendTask", "[]");
        // The task has lifted the overdue suspension, back to status 1.
        assertEquals(1, suspendStatus(mobile));
    }

    @Test
    void remarksTagsAndLists() throws Exception {
        long n = unique();
        String mobile = "135" + String.format("%08d", n);
        String teacher = teacher(n, mobile);
        // The user id 100000 + n is unique per run, so this caller starts with no marks, tags or
        // favourites.
        String user = "{\"id\": " + (100000 + n) + ", \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"顾问\"}";

        // Two violation types in one call give two remark rows, as the size check shows.
        result(user, TEACHERS, "illegalRemark", "[{\"teacherId\": \"" + teacher + "\", \"types\": [1, 5]}]");
        String remarks = "[{\"pageDto\": " + PAGE + ", \"teacherMobile\": \"" + mobile + "\", \"remarkStatus\": 1}]";
        JsonNode marked = result(user, TEACHERS, "illegalRemarkList", remarks);
        assertEquals(2, marked.size());
        // Clearing the first remark's status leaves only one row with remarkStatus 1.
        result(user, TEACHERS, "changeRemarkStatus", "[{\"id\": \"" + marked.get(0).get("id").asText() + "\", \"remarkStatus\": 0}]");
        assertEquals(1, result(user, TEACHERS, "illegalRemarkList", remarks).size());

        result(user, TEACHERS, "modTag", "[{\"teacherId\": \"" + teacher + "\", \"addWeworkTagIds\": [\"et0000000001\"]}]");
        // Collecting with type 1 places the teacher in list type 1; list type 2 stays empty for
        // it.
        result(user, TEACHERS, "collect", "[{\"teacherId\": \"" + teacher + "\", \"type\": 1}]");
        JsonNode collected = result(user, TEACHERS, "teacherList",
            "[{\"pageDto\": " + PAGE + ", \"type\": 1, \"mobile\": \"" + mobile + "\"}]");
        assertEquals(teacher, collected.get(0).get("id").asText());
        assertEquals("高意向", collected.get(0).at("/tags/0/name").asText());
        assertEquals(1, collected.get(0).get("isCollect").asInt());
        assertEquals(0, result(user, TEACHERS, "teacherList",
            "[{\"pageDto\": " + PAGE + ", \"type\": 2, \"mobile\": \"" + mobile + "\"}]").size());

        JsonNode found = result(user, TEACHERS, "searchList", "[{\"mobile\": \"" + mobile + "\", \"tagIds\": [\"et0000000001\"]}]");
        assertEquals(1, found.size());
        // The mobile is masked as the first three digits, four stars and the last four, e.g.
        // 13500012345 becomes 135****2345.
        assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), found.get(0).get("mobile").asText());
        assertEquals(1, found.get(0).get("isCollect").asInt());
        // queryMobile with the full number finds the teacher by id.
        assertEquals(teacher, result(user, TEACHERS, "queryMobile", "[{\"mobile\": \"" + mobile + "\"}]").get(0).get("id").asText());
    }

    @Test
    void showMobileStopsAtTheDailyLimit() throws Exception {
        long n = unique();
        String mobile = "134" + String.format("%08d", n);
        String teacher = teacher(n, mobile);
        // The user id 200000 + n means the daily counter starts untouched.
        String user = "{\"id\": " + (200000 + n) + ", \"bizId\": 1, \"corpId\": \"wwcorp0001\"}";
        // The remaining count is read first, so the test follows whatever daily limit is in force.
        int limit = result(user, TEACHERS, "getTodayRemainShowMobileCount", "[]").get("remainCount").asInt();
        // Each reveal uses one count, even for the same teacher.
        for (int i = 0; i < limit; i++) {
            assertEquals(mobile, result(user, TEACHERS, "showMobile", "[{\"teacherId\": \"" + teacher + "\"}]").get("mobile").asText());
        }
        assertEquals(0, result(user, TEACHERS, "getTodayRemainShowMobileCount", "[]").get("remainCount").asInt());
        // With the count at zero, the next reveal returns the daily-limit error instead of the
        // number.
        assertEquals("今日可查看联系方式/收藏已达上限",
            call(user, TEACHERS, "showMobile", "[{\"teacherId\": \"" + teacher + "\"}]").get("error").asText());
    }
}
