/*
 * Shared helpers for the lead intake tests: service interface names, a per-run mobile number
 * generator, and wrappers around the inherited `call` that either return the `result` node or the
 * `error` text from the printed answer. `rpc` and `refusal` fail the test when the outcome is the
 * opposite of what they expect. `addLeads` and `whereIs` build the JSON argument arrays for the
 * two calls most tests repeat.
 */
package cn.mirevo.crm.imports;

import cn.mirevo.crm.CrmCallSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * 线索进入作业的调用：服务名、本次运行独有的手机号、经 Dubbo 调用 RPC 服务
 */
abstract class LeadsCallSupport extends CrmCallSupport {

    static final String CRM_LEADS = "cn.mirevo.crm.common.service.CrmLeadsService";
    static final String CRM_CUSTOMERS = "cn.mirevo.crm.common.service.CrmCustomerService";
    static final String CRM_TEMPLATES = "cn.mirevo.crm.common.service.CrmTemplateService";
    static final String IMPORTS = "cn.mirevo.crm.sal.imports.service.RawLeadsImportService";
    static final String RAW_ADD = "cn.mirevo.crm.sal.imports.service.RawLeadsAddService";
    static final String TEMPLATES = "cn.mirevo.crm.sal.imports.service.ImportTemplateService";
    static final String WHERE = "cn.mirevo.crm.sal.imports.service.LeadsWhereService";
    /**
     * A JSON member fragment spliced into request objects, so it carries no braces or trailing
     * comma.
     */
    static final String CORP = "\"corpId\": \"wwcorp0001\"";

    /**
     * 本次运行独有的 11 位手机号
     */
    static String mobile(String prefix) {
        // Keeps the last 8 digits of nanoTime; a 3-digit prefix gives 11 digits, e.g. prefix "158"
        // with nanoTime 123456789012345 gives "15889012345".
        String nano = String.valueOf(System.nanoTime());
        return prefix + nano.substring(nano.length() - 8);
    }

    /**
     * 经 Dubbo 调用，作业拒绝时测试失败
     */
    JsonNode rpc(String service, String method, String args) throws IOException {
        // The final true selects the Dubbo path; the answer carries either an "error" or a
        // "result" member.
        JsonNode printed = call(MANAGER, service, method, args, true);
        if (printed.has("error")) {
            throw new AssertionError(service + "." + method + ": " + printed.get("error").asText());
        }
        return printed.get("result");
    }

    /**
     * 经 Dubbo（dubbo 为 true）或进程内调用，作业拒绝时的消息
     */
    String refusal(String service, String method, String args, boolean dubbo) throws IOException {
        JsonNode printed = call(MANAGER, service, method, args, dubbo);
        if (!printed.has("error")) {
            throw new AssertionError(service + "." + method + " accepted " + args);
        }
        return printed.get("error").asText();
    }

    /**
     * 经 addLeads 新建一条线索（默认销售线），返回作业的应答
     */
    JsonNode addLeads(String mobile, String more) throws IOException {
        // `more` is inserted after the name member, so it must be empty or start with a comma,
        // e.g. ", \"sourceType\": 1".
        return rpc(CRM_LEADS, "addLeads", "[{" + CORP + ", \"mobile\": \"" + mobile + "\", \"name\": \"线索" + mobile
            + "\"" + more + "}]");
    }

    /**
     * 线索在哪个库（LeadsWhereService.whereIs，默认销售线 1）
     */
    String whereIs(String mobile) throws IOException {
        return result(MANAGER, WHERE, "whereIs", "[1, \"" + mobile + "\", 1]").path("whereIs").asText();
    }
}
