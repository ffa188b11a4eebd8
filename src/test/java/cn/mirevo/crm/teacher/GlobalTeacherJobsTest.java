/*
 * Tests the teacher pool and teacher course statistics. teacher(...) creates teachers,
 * bindingUserId reads an owner back from crm_1.teacher, and alloc, allocLog and list go to the
 * global teacher service. The statistics test writes lessons and an appraisal into the jiayouxueba
 * schema, starts the statistic job and polls its row. It then checks the appraisal mapper and the
 * search list against the same figures.
 */
package cn.mirevo.crm.teacher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.crm.dal.jyxb.entity.CourseAppraise;
import cn.mirevo.crm.dal.jyxb.mapper.CourseAppraiseMapper;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 全量老师公海（列表、分配、分配记录）与老师课程统计
 */
class GlobalTeacherJobsTest extends TeacherCallSupport {

    private static final String GLOBAL = "cn.mirevo.crm.teacher.service.GlobalTeacherService";

    @Autowired
    private CourseAppraiseMapper courseAppraiseMapper;

    /**
     * Returns the current owner id of a teacher by its number. queryForObject fails unless exactly
     * one teacher row matches.
     */
    private Long bindingUserId(String teacher) {
        return jdbcTemplate.queryForObject("select binding_user_id from crm_1.teacher where num = ?", Long.class, teacher);
    }

    @Test
    void allocationMovesATeacherBetweenMembers() throws Exception {
        // Both teachers get a mobile made of 133 plus the id padded to 8 digits.
        long n = unique();
        String first = teacher(n, "133" + String.format("%08d", n));
        String second = teacher(n + 1, "133" + String.format("%08d", n + 1));
        JsonNode listed = result(MANAGER, GLOBAL, "list", "[{\"pageDto\": " + PAGE + ", \"type\": 1, \"mobile\": \"133"
            + String.format("%08d", n) + "\"}]");
        assertEquals(first, listed.get(0).get("id").asText());
        assertEquals("电销一部", listed.get(0).get("bindingDeptName").asText());

        // allocType 1 with two teachers and two users assigns them in order, as the checks expect:
        // the first teacher to user 2 and the second to user 3.
        result(MANAGER, GLOBAL, "alloc", "[{\"teacherIds\": [\"" + first + "\", \"" + second + "\"],"
            + " \"bindingUserIds\": [\"U0002\", \"U0003\"], \"allocType\": 1}]");
        assertEquals(2L, bindingUserId(first));
        assertEquals(3L, bindingUserId(second));
        // allocType 2 with ratio [1] gives the whole list to user 3.
        result(MANAGER, GLOBAL, "alloc", "[{\"teacherIds\": [\"" + first + "\"], \"bindingUserIds\": [\"U0003\"],"
            + " \"allocType\": 2, \"allocRatio\": [1]}]");
        assertEquals(3L, bindingUserId(first));

        // The first teacher has two allocation entries, newest first, so index 0 is the move to
        // user 3.
        JsonNode log = result(MANAGER, GLOBAL, "allocLog", "[\"" + first + "\"]");
        assertEquals(2, log.size());
        assertEquals("王五", log.get(0).get("bindingUserName").asText());
        assertEquals("李四", log.get(1).get("bindingUserName").asText());
        assertEquals("张经理", log.get(0).get("operatorName").asText());
        String wangwu = "{\"id\": 3, \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"王五\"}";
        // User 3 owns both teachers by now. The 10-minute createStartTime and page size 100 keep
        // them in the list, and the filter ignores any other teachers listed.
        assertEquals(2, result(wangwu, TEACHERS, "teacherList", "[{\"pageDto\": {\"pageNum\": 1, \"pageSize\": 100}, \"type\": 4,"
            + " \"createStartTime\": " + (System.currentTimeMillis() - 600000) + "}]").findValuesAsText("id").stream()
            .filter(id -> id.equals(first) || id.equals(second)).count());

        // One unknown id makes the whole request fail.
        assertEquals("老师id参数不合法", call(MANAGER, GLOBAL, "alloc", "[{\"teacherIds\": [\"" + first + "\", \"none" + n + "\"],"
            + " \"bindingUserIds\": [\"U0002\"], \"allocType\": 1}]").get("error").asText());
        // 王五不管辖任何部门与成员：连自己名下的老师也不能分配
        assertEquals("老师id参数不合法", call(wangwu, GLOBAL, "alloc", "[{\"teacherIds\": [\"" + second + "\"],"
            + " \"bindingUserIds\": [\"U0002\"], \"allocType\": 1}]").path("error").asText());
        // The refused call left the second teacher with user 3.
        assertEquals(3L, bindingUserId(second));
    }

    @Test
    void courseStatisticsOfATeacherComeFromItsLessons() throws Exception {
        long n = unique();
        String mobile = "132" + String.format("%08d", n);
        teacher(n, mobile);
        long now = System.currentTimeMillis() / 1000;
        String lesson = "insert into jiayouxueba.v3_online_course (scholar_id, parent_id, gmt_create, gmt_begin, gmt_end, price, status)"
            + " values (?, ?, ?, ?, ?, ?, ?)";
        // Scholar n gets three lessons: two past ones at prices 100 and 50 with statuses 4 and 5,
        // and an upcoming one at price 0 for a second parent.
        jdbcTemplate.update(lesson, n, n, now - 7200, now - 7200, now - 5400, 100, 4);
        jdbcTemplate.update(lesson, n, n, now - 3600, now - 3600, now - 1800, 50, 5);
        jdbcTemplate.update(lesson, n, n + 1, now - 60, now + 3600, now + 5400, 0, 1);
        jdbcTemplate.update("insert into jiayouxueba.course_appraise (teacher_id, student_id, score, gmt_appraise, is_delete)"
            + " values (?, ?, 5, ?, 0)", n, n, now - 60);

        // Runs the statistic job over a window of one day either side of now for bizId 1.
        result(MANAGER, "cn.mirevo.crm.teacher.service.TeacherCourseStatisticService", "teacherCourseStatisticByCondition",
            "[{\"startTime\": " + (now - 86400) + ", \"endTime\": " + (now + 86400) + ", \"bizIds\": [1]}]");
        String sql = "select concat_ws(',', s.course_count, s.total_course_price, s.latest_course_price, s.total_free_lesson_count,"
            + " s.total_student_count, s.appraise_count) from crm_1.teacher_course_statistic s where s.scholar_id = ?";
        // Polls up to 60 times at 500 ms, about 30 seconds, until the row matches. Prices show up
        // scaled by 100: 100 + 50 gives 15000, and the later 50 gives 5000.
        for (int i = 0; i < 60 && !"2,15000,5000,1,1,1".equals(jdbcTemplate.queryForObject(sql, String.class, n)); i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
        assertEquals("2,15000,5000,1,1,1", jdbcTemplate.queryForObject(sql, String.class, n));

        // selectCount 两个重载共用一条语句：按老师统计，及 BaseMapper 的条件计数
        assertEquals(1L, courseAppraiseMapper.selectCount(now - 600, now).get(n));
        assertEquals(1L, courseAppraiseMapper.selectCount(Wrappers.<CourseAppraise>query().eq("teacher_id", n)));

        // searchList must report the same figures: 2 lessons, last price 5000 and one appraisal.
        JsonNode found = result(MANAGER, TEACHERS, "searchList", "[{\"mobile\": \"" + mobile + "\"}]").get(0);
        assertEquals(2, found.get("totalLessonCount").asInt());
        assertEquals(5000, found.get("lastLessonPrice").asInt());
        assertEquals(1, found.get("appraiseCount").asInt());
    }
}
