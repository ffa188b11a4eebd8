/*
 * Shared base for customer job tests: service names, a helper that enters a fresh lead and returns
 * its keys, and a helper that expects a call to be refused. newLead adds the lead through the
 * raw-lead service and then reads it back with SQL by its generated mobile, joining the customer
 * table for the customer number.
 */
package cn.mirevo.crm.customer;

import cn.mirevo.crm.CrmCallSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 客户类作业的调用：服务名，手动录入的线索，拒绝时的消息
 */
abstract class CustomerCallSupport extends CrmCallSupport {

    /**
     * Fully qualified service names, passed as the service argument to result and call.
     */
    static final String CUSTOMER_INFO = "cn.mirevo.crm.sal.leads.service.CustomerInfoService";
    static final String LEADS_INFO = "cn.mirevo.crm.sal.leads.service.LeadsInfoService";
    static final String FOLLOW = "cn.mirevo.crm.sal.follow.service.FollowService";
    static final String FOLLOW_MSG = "cn.mirevo.crm.sal.follow.service.FollowRecordMsgService";

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 经 RawLeadsAddService.add 录入一条绑定给管理员的线索：id, num, customerNum, mobile
     */
    Map<String, Object> newLead() throws IOException {
        // "135" plus the last eight digits of nanoTime, zero-padded. For example, a value ending
        // 00012345 gives 13500012345. The mobile is the only key used to find the new row.
        String mobile = "135" + String.format("%08d", System.nanoTime() % 100000000L);
        String line = jdbcTemplate.queryForObject("select num from crm_1.product_line where id = 1", String.class);
        result(MANAGER, "cn.mirevo.crm.sal.imports.service.RawLeadsAddService", "add", "[{\"mobile\": \"" + mobile
            + "\", \"name\": \"客户" + mobile + "\", \"productLineId\": \"" + line + "\"}]");
        // queryForMap fails unless exactly one lead has this mobile.
        return jdbcTemplate.queryForMap("select l.id, l.num, c.customer_num customerNum, l.mobile from crm_1.leads_lib l"
            + " join crm_1.customer_lib c on c.id = l.customer_id where l.mobile = ?", mobile);
    }

    /**
     * 作业拒绝时打印的消息
     */
    String refusal(String user, String service, String method, String args) throws IOException {
        // A printed result without "error" means the call was accepted, which fails the test with
        // the service, method and arguments.
        JsonNode printed = call(user, service, method, args);
        if (!printed.has("error")) {
            throw new AssertionError(service + "." + method + " accepted " + args);
        }
        return printed.get("error").asText();
    }
}
