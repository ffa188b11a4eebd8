/*
 * Records follows and appointments on a fresh lead, checks paging, counts and the appointment
 * click flag, and checks that duplicate follow-record messages count once. The message test turns
 * call and sms counting on and restores the earlier setting in finally. Between messages it polls
 * the search until the record store shows the previous one, because the next count depends on it.
 */
package cn.mirevo.crm.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * 跟进记录与预约跟进；跟进记录消息（外呼、短信）
 */
class FollowJobsTest extends CustomerCallSupport {

    /**
     * Local name for the settings service, whose follow-action setting the message test switches.
     */
    private static final String SYS_CONFIG = "cn.mirevo.crm.sal.conf.service.SysConfigService";

    @Test
    void followsArePagedAndAppointmentsListedAndClicked() throws Exception {
        Map<String, Object> lead = newLead();
        // Current time rounded down to a whole second, plus three days. For example, 1000000123456
        // ms becomes 1000000123000 + 259200000.
        long appointment = System.currentTimeMillis() / 1000 * 1000 + 3 * 86400000L;
        result(MANAGER, CUSTOMER_INFO, "follow", "[{\"customerNum\": \"" + lead.get("customerNum")
            + "\", \"followContent\": \"首次\", \"followType\": 1, \"stageId\": 1, \"appointmentTime\": " + appointment + "}]");
        // 按线索编号跟进并改阶段：阶段轨迹先前、后改
        result(MANAGER, FOLLOW, "follow", "[\"" + lead.get("num") + "\", 1, 2, \"\", {}, [], \"再次\", null, null, null, null, null, null]");
        // The second follow changes the stage, so the newest trend runs from the first follow's
        // stage to the new one.
        assertEquals("{\"before\":\"新客户\",\"after\":\"跟进中\"}", CustomerJobsTest.stageTrend(jdbcTemplate, lead.get("id")));

        // A page size of 1 puts one of the two follows on each page.
        String page = "[1, \"" + lead.get("num") + "\", {\"pageNum\": %d, \"pageSize\": 1}]";
        JsonNode first = result(MANAGER, FOLLOW, "list", String.format(page, 1));
        JsonNode second = result(MANAGER, FOLLOW, "list", String.format(page, 2));
        assertEquals(1, first.size());
        assertEquals(1, second.size());
        // 第二页是另一条（分页只作用于跟进记录的查询）
        assertEquals("再次", first.get(0).path("followContent").asText());
        assertEquals("首次", second.get(0).path("followContent").asText());
        // The counts come back keyed by lead id as text, and both follows are counted.
        assertEquals(2, result(MANAGER, FOLLOW, "countByLeadsIds", "[1, [" + lead.get("id") + "]]").path(String.valueOf(lead.get("id"))).asInt());

        String day = "[{\"date\": " + appointment + ", \"pageDto\": {\"pageNum\": 1, \"pageSize\": 100}}]";
        // Appointments are listed for the appointment's date. The entry is found by leadsId, which
        // holds the lead num.
        JsonNode booked = appointmentOf(result(MANAGER, FOLLOW, "followAppointList", day), lead.get("num"));
        assertEquals(0, booked.path("clicked").asInt());
        // Clicking by appointment id turns clicked from 0 to 1.
        result(MANAGER, FOLLOW, "followAppointmentClick", "[" + booked.path("id").asLong() + "]");
        assertEquals(1, appointmentOf(result(MANAGER, FOLLOW, "followAppointList", day), lead.get("num")).path("clicked").asInt());

        // An unknown lead num is refused.
        assertEquals("线索不存在", refusal(MANAGER, FOLLOW, "list", "[1, \"TC_NONE\", {\"pageNum\": 1, \"pageSize\": 1}]"));
    }

    @Test
    void followRecordMessageIsCountedOnce() throws Exception {
        Map<String, Object> lead = newLead();
        // SCRM 的外呼、短信记录（外部系统的数据，测试的输入）
        jdbcTemplate.update("insert into scrm.call_record (num, biz_id, user_id, phone, call_time, call_duration, is_success)"
            + " values (?, 1, 1, ?, now(), 30, 1)", "CR" + lead.get("mobile"), lead.get("mobile"));
        // Call and sms rows for the lead's mobile give the messages something to match.
        jdbcTemplate.update("insert into scrm.sms_record (num, biz_id, phone, content, send_time, is_success)"
            + " values (?, 1, ?, '回访短信', now(), 1)", "SR" + lead.get("mobile"), lead.get("mobile"));
        // Kept so finally can restore the setting after call and sms counting are switched on.
        JsonNode conf = result(MANAGER, SYS_CONFIG, "getFollowActionConf", "[1]");
        result(MANAGER, SYS_CONFIG, "followActionConfSave", "[{\"activeFollow\": 1, \"call\": 1, \"sms\": 1, \"weworkChat\": 0}, 1]");
        try {
            String msg = "[{\"bizId\": 1, \"corpId\": \"wwcorp0001\", \"followRecordMsgType\": %d, \"customerPhone\": \""
                + lead.get("mobile") + "\", \"userId\": 1, \"userType\": 0, \"createDate\": \"" + LocalDate.now() + "\"}]";
            // The same type-2 message is sent twice. The follow count must rise only once.
            result(MANAGER, FOLLOW_MSG, "onReceive", String.format(msg, 2));
            result(MANAGER, FOLLOW_MSG, "onReceive", String.format(msg, 2));
            assertEquals(1, followCount(lead.get("id")));
            String search = "[[\"" + lead.get("mobile") + "\"], null, 1]";
            // Waits up to 10 seconds, in 500 ms steps, until the first record is searchable.
            for (int i = 0; i < 20 && result(MANAGER, FOLLOW_MSG, "searchFollowRecord", search).size() == 0; i++) {
                TimeUnit.MILLISECONDS.sleep(500);
            }
            // A type-3 message is a different record, so the count reaches 2.
            result(MANAGER, FOLLOW_MSG, "onReceive", String.format(msg, 3));
            assertEquals(2, followCount(lead.get("id")));
            for (int i = 0; i < 20 && result(MANAGER, FOLLOW_MSG, "searchFollowRecord", search).path(lead.get("mobile").toString()).asInt() < 2; i++) {
                TimeUnit.MILLISECONDS.sleep(500);
            }
            // The map for the mobile must then hold both records.
            assertEquals(2, result(MANAGER, FOLLOW_MSG, "searchFollowRecordMap", search).path(lead.get("mobile").toString()).size());
        } finally {
            result(MANAGER, SYS_CONFIG, "followActionConfSave", "[" + conf + ", 1]");
        }
    }

    /**
     * Reads the follow_count stored for the lead.
     */
    private int followCount(Object leadsId) {
        return jdbcTemplate.queryForObject("select follow_count from crm_1.leads_ext_info where leads_id = ?", Integer.class, leadsId);
    }

    /**
     * Scans the listing for the lead's num and fails with the whole list if it is missing.
     */
    private static JsonNode appointmentOf(JsonNode list, Object leadsNum) {
        for (JsonNode item : list) {
            if (leadsNum.equals(item.path("leadsId").asText())) {
                return item;
            }
        }
        throw new AssertionError(leadsNum + " not in " + list);
    }
}
