/**
 * Stand-in for the JYXB (家有学霸) services the CRM calls, at http://127.0.0.1:18082 with its own in-memory data:
 * "POST /crm/course/book" (jyxb.add.bookCourse.url, BookCourseServiceImpl): books the student (user_id)
 * with the teacher (peer_id) for the given times (durations, cycle_duration), refusing times that overlap their
 * bookings; answers {"code":0,"msg":..} or a non-zero code with the reason.
 * "PUT /crm/teacher/status" (jyxb.crmBaseUrl + jyxb.updateTeacherStatusUrl, TeacherManageServiceImpl):
 * sets the teacher's sys_status (0 正常, 1 已删除, 2 已禁止); answers {"success":true|false}.
 */
package cn.mirevo.crm.stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Jyxb {

    static final String BOOK_COURSE_PATH = "/crm/course/book";
    static final String TEACHER_STATUS_PATH = "/crm/teacher/status";

    /** One booked lesson. */
    private record Course(long id, long studentId, long teacherId, long start, long end) {
    }

    private static final List<Course> COURSES = new ArrayList<>();
    private static final AtomicLong COURSE_IDS = new AtomicLong();
    /** sys_status by teacher (scholar) id. */
    private static final Map<Long, Integer> TEACHER_STATUS = new ConcurrentHashMap<>();

    private Jyxb() {
    }

    static void start(String host, int port) throws Exception {
        Http.start(host, port, exchange -> {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (BOOK_COURSE_PATH.equals(path) && "POST".equals(method)) {
                bookCourse(exchange);
            } else if (TEACHER_STATUS_PATH.equals(path) && "PUT".equals(method)) {
                teacherStatus(exchange);
            } else {
                Http.json(exchange, 404, Map.of("code", 404, "msg", "not found: " + method + " " + path));
            }
        });
    }

    private static void bookCourse(HttpExchange exchange) throws Exception {
        JsonNode req = Http.jsonBody(exchange);
        long studentId = req.path("user_id").asLong();
        long teacherId = req.path("peer_id").asLong();
        if (studentId <= 0 || teacherId <= 0) {
            Http.json(exchange, 200, result(1, "user_id 和 peer_id 不能为空"));
            return;
        }
        if (req.path("subject").isMissingNode() || req.path("subject").isNull()
                || req.path("grade").isMissingNode() || req.path("grade").isNull()) {
            Http.json(exchange, 200, result(1, "科目和年级不能为空"));
            return;
        }
        List<long[]> times = new ArrayList<>();
        req.path("durations").forEach(d -> times.add(new long[] {d.path("gmt_start").asLong(), d.path("gmt_end").asLong()}));
        req.path("cycle_duration").forEach(week -> week.forEach(
                d -> times.add(new long[] {d.path("gmt_start").asLong(), d.path("gmt_end").asLong()})));
        if (times.isEmpty()) {
            Http.json(exchange, 200, result(1, "上课时间不能为空"));
            return;
        }
        synchronized (COURSES) {
            for (int i = 0; i < times.size(); i++) {
                long[] t = times.get(i);
                if (t[0] <= 0 || t[0] >= t[1]) {
                    Http.json(exchange, 200, result(1, "上课时间不合法"));
                    return;
                }
                for (int j = 0; j < i; j++) {
                    if (overlaps(t, times.get(j)[0], times.get(j)[1])) {
                        Http.json(exchange, 200, result(1, "上课时间重叠"));
                        return;
                    }
                }
                for (Course c : COURSES) {
                    if (overlaps(t, c.start(), c.end()) && (c.teacherId() == teacherId || c.studentId() == studentId)) {
                        Http.json(exchange, 200, result(1, c.teacherId() == teacherId ? "老师该时间已有课程" : "学生该时间已有课程"));
                        return;
                    }
                }
            }
            List<Long> ids = new ArrayList<>();
            for (long[] t : times) {
                Course course = new Course(COURSE_IDS.incrementAndGet(), studentId, teacherId, t[0], t[1]);
                COURSES.add(course);
                ids.add(course.id());
            }
            Map<String, Object> result = result(0, "success");
            result.put("data", Map.of("course_ids", ids));
            Http.json(exchange, 200, result);
        }
    }

    private static boolean overlaps(long[] t, long start, long end) {
        return t[0] < end && start < t[1];
    }

    private static void teacherStatus(HttpExchange exchange) throws Exception {
        JsonNode req = Http.jsonBody(exchange);
        long id = req.path("id").asLong();
        JsonNode status = req.path("sys_status");
        Map<String, Object> result = new LinkedHashMap<>();
        if (id <= 0 || !status.canConvertToInt() || status.asInt() < 0 || status.asInt() > 2) {
            result.put("success", false);
            result.put("msg", "id 或 sys_status 不合法");
        } else {
            TEACHER_STATUS.put(id, status.asInt());
            result.put("success", true);
            result.put("data", Map.of("id", id, "sys_status", status.asInt()));
        }
        Http.json(exchange, 200, result);
    }

    private static Map<String, Object> result(int code, String msg) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        return result;
    }
}
