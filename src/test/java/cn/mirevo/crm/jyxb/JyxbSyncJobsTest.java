/*
 * Publishes canal-style binlog messages through the inherited binlog helper and polls crm_1 with
 * await until the asynchronous consumer has written the expected rows. Parent inserts and updates
 * must share one lead, and teacher inserts, distributions and updates must share one teacher per
 * mobile. A subjects change from ext info keeps only known subject names, and distribution rows
 * become system-allocated leads. Each test takes n from nanoTime modulo 100000000 so its ids and
 * mobiles differ from other runs, and every value in a message is a string, as in the data rows.
 */
package cn.mirevo.crm.jyxb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.crm.CrmCallSupport;

import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 家有学霸 binlog（canal 消息）同步家长、学霸、分发记录
 */
class JyxbSyncJobsTest extends CrmCallSupport {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void parentInsertAndUpdateGiveOneLead() throws Exception {
        // Eight digits at most, so 139 plus %08d makes an eleven-digit mobile.
        long n = System.nanoTime() % 100000000L;
        String mobile = "139" + String.format("%08d", n);
        // Template with the id and name left open, so the insert and the update differ only in
        // name.
        String row = "{\"id\": \"%d\", \"name\": \"%s\", \"mobile\": \"" + mobile + "\", \"grade_id\": \"3\","
            + " \"gmt_register\": \"1700000000\", \"gender\": \"1\"}";
        binlog("user_parent_basic_info", "INSERT", String.format(row, n, "家长" + n));
        Supplier<Long> leads = () -> jdbcTemplate.queryForObject(
            "select count(*) from crm_1.leads_lib where mobile = ?", Long.class, mobile);
        // Exactly one lead for the mobile once the insert is consumed.
        assertEquals(1L, await(1L, leads));

        // Same id and mobile, new name.
        binlog("user_parent_basic_info", "UPDATE", String.format(row, n, "改名" + n));
        Supplier<String> name = () -> jdbcTemplate.queryForObject(
            "select max(name) from crm_1.leads_lib where mobile = ?", String.class, mobile);
        // Waits until the rename is visible, so the checks below see the state after both
        // messages.
        assertEquals("改名" + n, await("改名" + n, name));
        Map<String, Object> lead = jdbcTemplate.queryForMap(
            "select count(*) c, max(ext_value) ext, max(p20) grade from crm_1.leads_lib where mobile = ?", mobile);
        // A count of 1 shows the update reused the lead. ext_value holds the parent id and p20
        // holds grade_id 3.
        assertEquals(Map.of("c", 1L, "ext", String.valueOf(n), "grade", "3"), lead);
    }

    @Test
    void knownTeacherMobileUpdatesRatherThanAdds() throws Exception {
        long n = System.nanoTime() % 100000000L;
        String mobile = "138" + String.format("%08d", n);
        binlog("user_scholar_basic_info", "INSERT", String.format(
            "{\"id\": \"%d\", \"name\": \"老师%d\", \"mobile\": \"%s\", \"gmt_register\": \"1700000000\"}", n, n, mobile));
        Supplier<Long> teachers = () -> jdbcTemplate.queryForObject(
            "select count(*) from crm_1.teacher where mobile = ?", Long.class, mobile);
        // Waits for the teacher insert before checking its statistics row.
        assertEquals(1L, await(1L, teachers));
        // A course statistics row is created together with the teacher.
        assertEquals(1L, jdbcTemplate.queryForObject("select count(*) from crm_1.teacher_course_statistic s"
            + " join crm_1.teacher t on t.id = s.teacher_id where t.mobile = ?", Long.class, mobile));

        // 分发记录和学霸更新：同一手机号的老师只更新
        binlog("t_teacher_distribution", "INSERT", String.format(
            "{\"id\": \"%d\", \"name\": \"老师%d\", \"mobile\": \"%s\", \"source_id\": \"7\"}", n, n, mobile));
        Supplier<Integer> origin = () -> jdbcTemplate.queryForObject(
            "select max(origin_id) from crm_1.teacher where mobile = ?", Integer.class, mobile);
        // source_id 7 from the distribution row lands as origin_id on the existing teacher.
        assertEquals(7, await(7, origin));
        binlog("user_scholar_basic_info", "UPDATE", String.format(
            "{\"id\": \"%d\", \"name\": \"改名%d\", \"mobile\": \"%s\"}", n, n, mobile));
        Supplier<String> name = () -> jdbcTemplate.queryForObject(
            "select max(name) from crm_1.teacher where mobile = ?", String.class, mobile);
        assertEquals("改名" + n, await("改名" + n, name));
        // After insert, distribution and update, there is still one teacher for the mobile.
        assertEquals(1L, teachers.get());
    }

    @Test
    void extInfoSubjectsUpdateKeepsTheKnownSubject() throws Exception {
        long n = System.nanoTime() % 100000000L;
        String mobile = "137" + String.format("%08d", n);
        String known = "科目" + n;
        // A type 4 content item whose content is the known subject name; its generated id is read
        // back next.
        jdbcTemplate.update("insert into jiayouxueba.content_item_list (type, item_index, content) values (4, 1, ?)", known);
        Long subjectId = jdbcTemplate.queryForObject(
            "select id from jiayouxueba.content_item_list where content = ?", Long.class, known);
        jdbcTemplate.update("insert into jiayouxueba.user_parent_basic_info (id, name, mobile) values (?, ?, ?)",
            n, "家长" + n, mobile);
        binlog("user_parent_basic_info", "INSERT", String.format(
            "{\"id\": \"%d\", \"name\": \"家长%d\", \"mobile\": \"%s\"}", n, n, mobile));
        Supplier<String> subjects = () -> jdbcTemplate.queryForObject(
            "select max(p19) from crm_1.leads_lib where mobile = ?", String.class, mobile);
        // With no subjects yet, p19 is 0.
        assertEquals("0", await("0", subjects));

        // 一个未知科目名不影响已知科目
        String ext = "{\"id\": \"%d\", \"parent_id\": \"%d\", \"subjects\": \"%s\"}";
        // The subjects value joins the known name and an unknown one with an underscore. The
        // appended text closes the data array and adds an old entry whose subjects key marks the
        // column as changed.
        binlog("user_parent_ext_info", "UPDATE", String.format(ext, n, n, known + "_未知科目" + n)
            + "], \"old\": [{\"subjects\": \"\"}");
        // p19 becomes only the known subject's id; the unknown name is dropped.
        assertEquals(String.valueOf(subjectId), await(String.valueOf(subjectId), subjects));

        // 没有更新科目（old 中没有 subjects）的消息被忽略：其后的改名生效时科目未变
        binlog("user_parent_ext_info", "UPDATE", String.format(ext, n, n, "") + "], \"old\": [{\"level\": \"1\"}");
        // The rename comes after the ignored message, so seeing the new name means that message
        // was already handled.
        binlog("user_parent_basic_info", "UPDATE", String.format(
            "{\"id\": \"%d\", \"name\": \"改名%d\", \"mobile\": \"%s\"}", n, n, mobile));
        Supplier<String> name = () -> jdbcTemplate.queryForObject(
            "select max(name) from crm_1.leads_lib where mobile = ?", String.class, mobile);
        assertEquals("改名" + n, await("改名" + n, name));
        // The subject id from the earlier update is unchanged.
        assertEquals(String.valueOf(subjectId), subjects.get());
    }

    @Test
    void distributedParentsBecomeAllocatedLeads() throws Exception {
        long n = System.nanoTime() % 100000000L;
        // The same n fills the id, the name suffix and the mobile digits, so each row has its own
        // mobile.
        String row = "{\"id\": \"%d\", \"name\": \"分发%d\", \"mobile\": \"136%08d\", \"grade\": \"三年级\","
            + " \"channel\": \"家有学霸注册\", \"gmt_create\": \"1700000000\"}";
        // Two rows in one message, for n and n + 1, joined with a comma inside the data array.
        binlog("t_customer_distribute", "INSERT", String.format(row, n, n, n) + ", " + String.format(row, n + 1, n + 1, n + 1));
        // 每行一个客户、一个线索，并由系统分配（状态：待自动分配，已离开未分配库）
        Supplier<Long> allocated = () -> jdbcTemplate.queryForObject("select count(*) from crm_1.leads_lib l"
            + " join crm_1.customer_lib c on c.id = l.customer_id where l.mobile in (?, ?) and l.status = 1"
            + " and l.customer_type <> 0", Long.class, String.format("136%08d", n), String.format("136%08d", n + 1));
        // Waits until both mobiles have an allocated lead with a customer.
        assertEquals(2L, await(2L, allocated));
    }
}
