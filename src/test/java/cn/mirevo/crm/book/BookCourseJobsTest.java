/*
 * End-to-end tests of course booking, run through TeacherCallSupport. Each test makes its own
 * teacher and student from unique(): it inserts rows into the source tables, syncs the teacher
 * with teacher(), adds the student as a lead and binds that lead to the consultant. Schedule
 * binlogs are sent to Kafka and the test polls crm_1 until the booking appears. The order is
 * therefore fixed: create the lead, book or send a schedule, await, then act on the booking id.
 * Dubbo calls carry the session, so the provider resolves tenant 1.
 */
package cn.mirevo.crm.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.teacher.TeacherCallSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;

/**
 * 约课（待排课、立即约课）、列表、日历、备注、跟进、审核、取消、导出；其他系统经 Dubbo 约课和查询
 */
class BookCourseJobsTest extends TeacherCallSupport {

    /**
     * Session-facing booking service; RPC_BOOK is the RPC-facing one that the Dubbo test calls.
     */
    private static final String BOOK = "cn.mirevo.crm.sal.book.service.BookCourseService";
    private static final String RPC_BOOK = "cn.mirevo.crm.common.service.CrmBookCourseService";
    /** 张经理，在家有学霸后台的账号为 10001 */
    private static final String CONSULTANT = "{\"id\": 1, \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"张经理\","
        + " \"weworkUserId\": \"10001\"}";

    /** 家有学霸注册过的老师和学员（输入），老师经 binlog 同步，学员手动录入为张经理的线索 */
    private String[] teacherAndLead(long n) throws Exception {
        // Prefix plus n zero-padded to eight digits, e.g. n=42 gives 13100000042 and 15000000042,
        // so different unique() values give different mobiles.
        String teacherMobile = "131" + String.format("%08d", n);
        String studentMobile = "150" + String.format("%08d", n);
        // Rows are written directly into the source tables with a fixed register time, and their
        // ids reuse n.
        jdbcTemplate.update("insert into jiayouxueba.user_scholar_basic_info (id, name, mobile, gmt_register) values (?, ?, ?, 1700000000)",
            n, "老师" + n, teacherMobile);
        jdbcTemplate.update("insert into jiayouxueba.user_parent_basic_info (id, name, mobile, gmt_register) values (?, ?, ?, 1700000000)",
            n, "学员" + n, studentMobile);
        // teacher() comes from TeacherCallSupport and returns the teacher id that the bookings
        // use.
        String teacher = teacher(n, teacherMobile);
        String line = jdbcTemplate.queryForObject("select num from crm_1.product_line where id = 1", String.class);
        result(CONSULTANT, "cn.mirevo.crm.sal.imports.service.RawLeadsAddService", "add",
            "[{\"mobile\": \"" + studentMobile + "\", \"name\": \"学员" + n + "\", \"productLineId\": \"" + line + "\"}]");
        // queryForObject throws if zero or several rows match, so student mobiles must not repeat
        // across runs.
        Long leadsId = jdbcTemplate.queryForObject("select id from crm_1.leads_lib where mobile = ?", Long.class, studentMobile);
        // 线索归张经理（分配作业所做的同一步）：排课 binlog 记下的约课人是线索的绑定成员
        result(CONSULTANT, "cn.mirevo.crm.sal.leads.service.LeadsLibService", "updateBindInfo",
            "[" + leadsId + ", 1, 1, " + System.currentTimeMillis() + ", \"PRIVATE_LIB\"]");
        // Returns the teacher id, lead number and student mobile in that order; callers read
        // made[0], made[1] and made[2].
        String lead = jdbcTemplate.queryForObject("select num from crm_1.leads_lib where id = ?", String.class, leadsId);
        return new String[] {teacher, lead, studentMobile};
    }

    /** 家有学霸排课的 binlog（输入）：已接受的排课与它的一节课 */
    private Long schedule(long scheduleId, long n, long start) throws InterruptedException {
        // user_id and peer_id are both n, matching the teacher and student rows inserted with id
        // n; status, price and the other codes are fixed.
        binlog("appointment_schedule_record", "INSERT", String.format("{\"id\": \"%d\", \"user_id\": \"%d\", \"user_type\": \"0\","
            + " \"peer_id\": \"%d\", \"peer_type\": \"1\", \"status\": \"1\", \"coupon_type\": \"1\", \"grade\": \"7\","
            + " \"subject\": \"2\", \"book_course_pattern\": \"1\", \"course_price\": \"10000\"}", scheduleId, n, n));
        // One item per schedule, with the item id equal to scheduleId, lasting 3600 seconds from
        // start (start is in seconds).
        binlog("appointment_schedule_item_record", "INSERT", String.format("{\"id\": \"%d\", \"schedule_id\": \"%d\","
            + " \"gmt_start\": \"%d\", \"gmt_end\": \"%d\"}", scheduleId, scheduleId, start, start + 3600));
        // The join waits until both the booking and its time row exist; max() returns null rather
        // than throwing while nothing matches, which the null-polling await depends on.
        String sql = "select max(bc.id) from crm_1.book_course bc join crm_1.book_course_time t"
            + " on t.jyxb_schedule_id = bc.jyxb_schedule_id where bc.jyxb_schedule_id = ?";
        return await(() -> jdbcTemplate.queryForObject(sql, Long.class, scheduleId));
    }

    /**
     * Polls until the value is non-null, at most 120 times 500 ms. Unlike the base await, it needs
     * no expected value; it returns a fresh read, which is null on timeout.
     */
    private <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 120 && value.get() == null; i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
        return value.get();
    }

    /**
     * Lists the student's bookings by mobile, using PAGE from TeacherCallSupport for paging.
     */
    private JsonNode list(String studentMobile) throws Exception {
        return result(CONSULTANT, BOOK, "list", "[{\"leadsMobile\": \"" + studentMobile + "\", \"pageDto\": " + PAGE + "}]");
    }

    @Test
    void pendingBookingThenBookedCourseComesByItsScheduleBinlog() throws Exception {
        long n = unique();
        String[] made = teacherAndLead(n);
        // start is tomorrow, in seconds; the job takes milliseconds, e.g. start 1700086400 becomes
        // startTime 1700086400000.
        long start = System.currentTimeMillis() / 1000 + 86400;
        String times = "[{\"startTime\": " + start * 1000 + ", \"endTime\": " + (start + 3600) * 1000 + "}]";
        // Books with times but no schedule; the list then shows status 5 with no review needed.
        result(CONSULTANT, BOOK, "add", "[{\"courseBookType\": 2, \"courseType\": 1, \"leadsNum\": \"" + made[1] + "\","
            + " \"gradeId\": 7, \"subjectId\": 2, \"teacherId\": \"" + made[0] + "\", \"coursePrice\": 10000, \"bookCourseTimes\": " + times + "}]");
        // get(0) relies on this student having only this one record.
        JsonNode pending = list(made[2]).get(0);
        assertEquals(5, pending.get("attendCourseStatus").asInt());
        assertEquals("不需要审核", pending.get("reviewStageDesc").asText());

        // 对待排课记录立即约课：家有学霸接受，排课经 binlog 回来成为待上课的约课
        result(CONSULTANT, BOOK, "add", "[{\"courseId\": " + pending.get("id") + ", \"leadsNum\": \"" + made[1] + "\","
            + " \"teacherId\": \"" + made[0] + "\"}]");
        // A second immediate booking of the same record is refused with the teacher-busy error,
        // which shows the first one reserved the time.
        assertEquals("老师该时间已有课程", call(CONSULTANT, BOOK, "add", "[{\"courseId\": " + pending.get("id")
            + ", \"leadsNum\": \"" + made[1] + "\", \"teacherId\": \"" + made[0] + "\"}]").get("error").asText());
        // The filter yields null if the teacher is missing from myBookCourseTeacher, so the
        // assertion reports that plainly.
        assertEquals(made[0], result(CONSULTANT, TEACHERS, "myBookCourseTeacher", "[]").findValuesAsText("id").stream()
            .filter(made[0]::equals).findFirst().orElse(null));
        // Sends the schedule with n as both the schedule id and the party ids; the listed first
        // booking must be the one created from this binlog.
        Long booked = schedule(n, n, start);
        JsonNode course = list(made[2]).get(0);
        assertEquals(booked.longValue(), course.get("id").asLong());
        assertEquals("待上课", course.get("attendCourseStatusDesc").asText());
        assertEquals(1, course.get("bookCourseTimes").size());

        // Calendar months are zero-based, hence the +1 when asking calendarData for the month that
        // contains start.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(start * 1000);
        JsonNode calendar = result(CONSULTANT, BOOK, "calendarData",
            "[{\"year\": " + day.get(Calendar.YEAR) + ", \"month\": " + (day.get(Calendar.MONTH) + 1) + "}]");
        // At least one day in that month reports waiting courses.
        assertTrue(calendar.findValues("waitCount").stream().anyMatch(count -> count.asInt() > 0));

        // A remark with absentFlag 2 and reasonId 1 is expected to show the warning description
        // checked next.
        result(CONSULTANT, BOOK, "remark", "[{\"id\": " + booked + ", \"absentFlag\": 2, \"reasonId\": 1, \"remark\": \"请假\"}]");
        assertEquals("无故缺课警示", list(made[2]).get(0).get("absentFlagDesc").asText());
        // Cancel moves the status to 4; a second cancel is refused because the booking is no
        // longer waiting.
        result(CONSULTANT, BOOK, "cancel", "[{\"id\": " + booked + "}]");
        assertEquals(4, list(made[2]).get(0).get("attendCourseStatus").asInt());
        assertEquals("只能取消待上课的约课记录", call(CONSULTANT, BOOK, "cancel", "[{\"id\": " + booked + "}]").get("error").asText());
    }

    @Test
    void absentCourseFollowedWithAnAssociatedCourseGoesToReview() throws Exception {
        long n = unique();
        String[] made = teacherAndLead(n);
        // past is three hours ago; the other course is a day before that, and both use teacher and
        // student n, with schedule ids n+1 and n.
        long past = System.currentTimeMillis() / 1000 - 3 * 3600;
        Long other = schedule(n + 1, n, past - 86400);
        Long absent = schedule(n, n, past);
        // 定时：开课一小时后仍待上课的记为缺课
        result(CONSULTANT, BOOK, "updateAttendCourseStatus", "[]");
        // Read straight from the table: the job marks the booking that started three hours ago as
        // status 3.
        assertEquals(3, jdbcTemplate.queryForObject("select attend_course_status from crm_1.book_course where id = ?", Integer.class, absent));

        // The follow-up names the other course as associated; this same payload is sent again
        // below to hit the duplicate check.
        String follow = "[{\"bookCourseId\": " + absent + ", \"skipCourseType\": 3, \"followReason\": \"已上其他课\","
            + " \"assoCourseIds\": [" + other + "]}]";
        result(CONSULTANT, BOOK, "bookCourseFollow", follow);
        // A second submission is refused, so each booking takes one follow-up.
        assertEquals("已提交过审核，不需要重复提交", call(CONSULTANT, BOOK, "bookCourseFollow", follow).get("error").asText());
        JsonNode info = result(CONSULTANT, BOOK, "courseReviewInfo", "[{\"bookCourseId\": " + absent + "}]");
        assertEquals("已上其他课", info.get("followReason").asText());
        assertEquals("1对1试听课", info.at("/assoCourses/0/courseTypeDesc").asText());

        // reviewStatus 1 is rejected as invalid; 3 with skipCourseType 2 is accepted and shows as
        // rejected in the list.
        assertEquals("审核状态不合法", call(CONSULTANT, BOOK, "courseReview",
            "[{\"bookCourseId\": " + absent + ", \"reviewStatus\": 1}]").get("error").asText());
        result(CONSULTANT, BOOK, "courseReview", "[{\"bookCourseId\": " + absent + ", \"reviewStatus\": 3, \"skipCourseType\": 2}]");
        // findParents collects every node that has an id field, nested ones included, then picks
        // the absent booking; get() throws if it is missing.
        JsonNode course = list(made[2]).findParents("id").stream().filter(c -> c.get("id").asLong() == absent).findFirst().get();
        assertEquals("审核驳回", course.get("reviewStageDesc").asText());
        assertEquals("无故缺课警示", course.get("absentFlagDesc").asText());
        assertEquals("已上其他课", course.at("/courseFollows/0/name").asText());

        // 导出：每条约课一行，列同表头
        JsonNode exported = call(CONSULTANT, BOOK, "exportExcel", "[{\"leadsMobile\": \"" + made[2] + "\"}, null]");
        // exportExcel replies with a local file path, and HSSFWorkbook reads the binary .xls
        // format.
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(new File(exported.get("file").asText())))) {
            // getLastRowNum is zero-based, so 2 means a header row plus two bookings: the absent
            // one and the other.
            assertEquals(2, book.getSheetAt(0).getLastRowNum());
            // Row 1 is the first data row; cells 1, 4 and 9 hold course type, student name with
            // mobile, and follow-up reason.
            Row row = book.getSheetAt(0).getRow(1);
            assertEquals("1对1试听课", row.getCell(1).getStringCellValue());
            assertEquals("学员" + n + " " + made[2], row.getCell(4).getStringCellValue());
            assertEquals("已上其他课", row.getCell(9).getStringCellValue());
        }
    }

    @Test
    void otherSystemsBookAndListOverDubboInTheSessionTenant() throws Exception {
        long n = unique();
        String[] made = teacherAndLead(n);
        long start = System.currentTimeMillis() / 1000 + 2 * 86400;
        // RPC add with no teacherId, sent through Dubbo; its reply is not checked, only the
        // listing below.
        call(CONSULTANT, RPC_BOOK, "add", "[{\"courseBookType\": 2, \"courseType\": 2, \"leadsNum\": \"" + made[1] + "\","
            + " \"gradeId\": 7, \"subjectId\": 2, \"bookCourseTimes\": [{\"startTime\": " + start * 1000 + ", \"endTime\": "
            + (start + 3600) * 1000 + "}]}]", true);
        // 会话的租户（业务线 1）由 CrmProviderTraceFilter 放入 BizTableContext：查到 crm_1 中的约课
        JsonNode printed = call(CONSULTANT, RPC_BOOK, "list", "[{\"leadsMobile\": \"" + made[2] + "\", \"pageDto\": " + PAGE + "}]", true);
        // A Dubbo reply is read straight at /result instead of through result(), and the page
        // items sit under bookCourseItemResps.
        JsonNode items = printed.at("/result/bookCourseItemResps");
        // printed is passed as the message, so a Dubbo error shows its text.
        assertEquals(1, items.size(), printed.toString());
        assertEquals("1对1正价课", items.get(0).get("courseTypeDesc").asText());
        assertEquals("待排课", items.get(0).get("attendCourseStatusDesc").asText());
    }
}
