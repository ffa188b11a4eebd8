/*
 * Base for the leads job tests. Each test creates its own product line with an allocation rule
 * that splits new leads between users 2 and 3 in the ratio 1:2, feeds leads in through addLeads
 * and lets systemAlloc bind them. Helpers read the binding row and the library tables directly
 * from the crm_1 schema, and refusal turns an expected service error into its message. Every
 * created lead id is remembered, and after each test unbindOwnLeads unbinds any of them that still
 * has a binding row. newLine must run before newLeads and systemAlloc, since both send lineId.
 */
package cn.mirevo.crm.sal.leads;

import cn.mirevo.crm.CrmCallSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 线索作业的调用：服务名、本测试自己的销售线（带分给李四、王五 1:2 的分配规则），
 * 经 addLeads 进线索、经系统分配绑定；每个测试结束时经解绑作业放开它绑定的线索，不占销售的库容
 */
abstract class LeadsCallSupport extends CrmCallSupport {

    static final String TRANSFER = "cn.mirevo.crm.sal.transfer.service.TransferService";
    static final String USER_LEADS = "cn.mirevo.crm.sal.leads.service.UserLeadsService";
    static final String POOLS = "cn.mirevo.crm.sal.leads.service.LeadsService";
    static final String OPERATE = "cn.mirevo.crm.sal.leads.service.LeadsOperateService";
    static final String PUBLIC = "cn.mirevo.crm.sal.leads.service.PublicLeadsService";
    static final String MANAGE = "cn.mirevo.crm.sal.leads.service.LeadsManageService";
    static final String STATISTICS = "cn.mirevo.crm.sal.leads.service.LeadsStatisticsService";
    static final String MERGE = "cn.mirevo.crm.sal.leads.service.LeadsMergeService";
    static final String CRM_LEADS = "cn.mirevo.crm.common.service.CrmLeadsService";
    /**
     * Page 1 of size 100, large enough that a test's handful of leads fits on one page.
     */
    static final String PAGE = "{\"pageNum\": 1, \"pageSize\": 100}";

    /** 李四、王五（scrm 种子数据） */
    static final String WANGWU = "{\"id\": 3, \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"王五\"}";

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    private RestHighLevelClient es;

    /** 本测试的销售线：编号与 id */
    String line;
    /**
     * Stays 0 until newLine sets it; newLeads and systemAlloc both send it.
     */
    long lineId;

    /**
     * Ids of every lead created by newLeads in this test; unbindOwnLeads consumes and clears them.
     */
    private final List<Long> leadsIds = new ArrayList<>();

    /**
     * 新建销售线及其分配规则（李四:王五 = 1:2）
     */
    void newLine() throws IOException {
        line = result(MANAGER, "cn.mirevo.crm.sal.conf.service.ProductLineService", "add",
            "[{\"name\": \"线索作业" + System.nanoTime() + "\"}]").asText();
        // The add call answers with the line's number; this second call resolves that number to
        // the numeric id that addLeads and systemAlloc take.
        lineId = result(MANAGER, "cn.mirevo.crm.sal.conf.service.ProductLineService", "getProductLineId",
            "[\"" + line + "\"]").asLong();
        result(MANAGER, "cn.mirevo.crm.sal.conf.service.LeadsAllocRuleService", "add", "[1, {\"productLineNum\": \""
            + line + "\", \"allocMode\": 2, \"memberType\": 0, \"memberIds\": [{\"userIds\": [\"U0002\", \"U0003\"]}],"
            + " \"ratio\": [1, 2]}]");
    }

    /**
     * 经 addLeads 进 n 条待系统分配的线索（本测试的销售线），返回其 {num, id, mobile, name}
     */
    List<JsonNode> newLeads(int n) throws IOException {
        List<JsonNode> leads = new ArrayList<>();
        // Ten digits shared by the whole batch: "17" plus eight digits of the nano clock. The loop
        // appends the index, so with a clock of 1234567890123456, lead 0 gets 17567890120. Tests
        // strip the last character of a mobile to search for exactly this batch, which holds while
        // n is at most 10.
        String mobile = "17" + String.valueOf(System.nanoTime()).substring(4, 12);
        for (int i = 0; i < n; i++) {
            JsonNode lead = result(MANAGER, CRM_LEADS, "addLeads", String.format("[{\"corpId\": \"wwcorp0001\","
                + " \"mobile\": \"%s%d\", \"name\": \"线索%s%d\", \"sourceType\": 1, \"productLineId\": %d}]",
                mobile, i, mobile, i, lineId));
            // path yields 0 if the reply has no id.
            leadsIds.add(lead.path("id").asLong());
            leads.add(lead);
        }
        return leads;
    }

    /**
     * 读 ES 的列表之前：让刚写入的全局线索文档可被搜索（ES 默认每秒刷新一次）
     */
    void esRefresh() throws IOException {
        esRefresh("crm_1_global_leads");
    }

    void esRefresh(String index) throws IOException {
        // refresh makes every write accepted so far visible to search.
        es.indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);
    }

    void systemAlloc() throws IOException {
        // Runs system allocation for business 1, the seed corp and this test's line, which binds
        // the waiting leads according to the line's rule.
        result(MANAGER, TRANSFER, "systemAlloc", "[1, \"wwcorp0001\", " + lineId + "]");
    }

    /**
     * 线索的绑定：num、binding_user_id、customer_type；未绑定时为空
     */
    Map<String, Object> binding(JsonNode lead) {
        List<Map<String, Object>> rows = jdbc.queryForList("select num, binding_user_id, customer_type, remain_binding_days"
            + " from crm_1.leads_binding_info where leads_id = ?", lead.path("id").asLong());
        // Only the first row is returned; a lead with several binding rows, as after a merge,
        // needs its own query.
        return rows.isEmpty() ? null : rows.get(0);
    }

    static String user(Object userId) {
        // Any id other than 2 maps to user 3; the rules in these tests bind only users 2 and 3.
        return Long.valueOf(userId.toString()) == 2L ? LISI : WANGWU;
    }

    /**
     * 所在的库：public_lib、dept_lib、abandon_lib 中有该线索的表
     */
    List<String> libs(JsonNode lead) {
        List<String> libs = new ArrayList<>();
        for (String lib : new String[] {"public_lib", "dept_lib", "abandon_lib"}) {
            // The table name is one of the three literals above; a lead found in several tables
            // yields several entries.
            if (jdbc.queryForObject("select count(*) from crm_1." + lib + " where leads_id = ?", Long.class,
                lead.path("id").asLong()) > 0) {
                libs.add(lib);
            }
        }
        return libs;
    }

    String refusal(String user, String service, String method, String args) throws IOException {
        JsonNode printed = call(user, service, method, args);
        if (!printed.has("error")) {
            // An accepted call fails the test, with a message naming the service, method and
            // arguments.
            throw new AssertionError(service + "." + method + " accepted " + args);
        }
        return printed.get("error").asText();
    }

    @AfterEach
    void unbindOwnLeads() throws IOException {
        if (leadsIds.isEmpty()) {
            return;
        }
        // List.toString gives, for example, [5, 7], which becomes 5, 7 for the IN clause.
        String ids = leadsIds.toString().replace("[", "").replace("]", "");
        List<String> nums = jdbc.queryForList("select num from crm_1.leads_binding_info where leads_id in (" + ids + ")",
            String.class);
        // The list is cleared before the service call, so the ids are dropped even if unbinding
        // throws.
        leadsIds.clear();
        // Leads that were already unbound or released have no binding row and are skipped; nothing
        // is called when none remain.
        if (!nums.isEmpty()) {
            result(MANAGER, TRANSFER, "unbinding", "[{\"bindingInfoNumList\": [\"" + String.join("\", \"", nums)
                + "\"], \"operatorType\": \"UNBINDING\"}, " + MANAGER + "]");
        }
    }
}
