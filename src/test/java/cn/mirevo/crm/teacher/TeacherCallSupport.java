/*
 * Base class for the teacher tests. It creates teachers the way the sync does: it sends an insert
 * binlog for a scholar, then polls crm_1.teacher by mobile until the row appears. It also gives
 * subclasses the JdbcTemplate, shared service and page constants, and a reader for suspend_status.
 */
package cn.mirevo.crm.teacher;

import cn.mirevo.crm.CrmCallSupport;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 老师由家有学霸 user_scholar_basic_info 的 binlog（canal 消息）同步而来
 */
public abstract class TeacherCallSupport extends CrmCallSupport {

    /**
     * Service class name used by subclasses for the teacher management calls.
     */
    protected static final String TEACHERS = "cn.mirevo.crm.teacher.service.TeacherManageService";
    protected static final String PAGE = "{\"pageNum\": 1, \"pageSize\": 10}";

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    /** 本次运行唯一的号码（手机号后 8 位、学霸 id） */
    protected static long unique() {
        // Yields 0 to 99999999. Zero-padded with %08d, it fills the tail of an 11-digit mobile
        // after a three-digit prefix.
        return System.nanoTime() % 100000000L;
    }

    /**
     * 发一条学霸新增的 binlog，等它成为业务线 1 的老师
     *
     * @return 老师编号 (teacher.num)
     */
    protected String teacher(long scholarId, String mobile) throws InterruptedException {
        binlog("user_scholar_basic_info", "INSERT", String.format("{\"id\": \"%d\", \"name\": \"老师%d\", \"nick_name\": \"昵称%d\","
            + " \"mobile\": \"%s\", \"prefer_subject_ids\": \"2,3\", \"prefer_grade_ids\": \"7\", \"verify_status\": \"1\","
            + " \"sys_status\": \"0\", \"inner_tea\": \"0\", \"gmt_register\": \"1700000000\"}", scholarId, scholarId, scholarId, mobile));
        // Waits up to 120 × 500 ms, about a minute. If several teachers share the mobile, the
        // first num is taken; if none appears, the AssertionError names the mobile.
        for (int i = 0; i < 120; i++) {
            List<String> nums = jdbcTemplate.queryForList("select num from crm_1.teacher where mobile = ?", String.class, mobile);
            if (!nums.isEmpty()) {
                return nums.get(0);
            }
            TimeUnit.MILLISECONDS.sleep(500);
        }
        throw new AssertionError("老师未同步: " + mobile);
    }

    protected Integer suspendStatus(String mobile) {
        // Spring's queryForObject throws when no teacher has the mobile, so callers get an
        // exception rather than null.
        return jdbcTemplate.queryForObject("select suspend_status from crm_1.teacher where mobile = ?", Integer.class, mobile);
    }
}
