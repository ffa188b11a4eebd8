/*
 * Shared helpers for configuration tests: service class names, creating and resolving product
 * lines through the jobs, expecting refusals, and picking values out of JSON lists. Every call
 * here runs in-process as MANAGER.
 */
package cn.mirevo.crm.conf;

import cn.mirevo.crm.CrmCallSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 设置类作业的调用：服务名，以及经作业新建销售线
 */
abstract class ConfCallSupport extends CrmCallSupport {

    static final String PRODUCT_LINES = "cn.mirevo.crm.sal.conf.service.ProductLineService";
    static final String CRM_PRODUCT_LINES = "cn.mirevo.crm.common.service.CrmProductLineService";
    static final String LEADS_FIELDS = "cn.mirevo.crm.sal.conf.service.LeadsConfService";
    static final String SYS_CONFIG = "cn.mirevo.crm.sal.conf.service.SysConfigService";
    static final String ALLOC_RULES = "cn.mirevo.crm.sal.conf.service.LeadsAllocRuleService";
    static final String SHUFFLE_RULES = "cn.mirevo.crm.sal.conf.service.LeadsShuffleRuleService";
    static final String TRANSFER_RULES = "cn.mirevo.crm.sal.conf.service.LeadsTransferRulesService";
    static final String AREA_RULES = "cn.mirevo.crm.sal.conf.service.SalesAreaRulesService";
    static final String ALLOC_LOG = "cn.mirevo.crm.sal.conf.service.SystemAllocLogService";
    static final String RULE_MATCH = "cn.mirevo.crm.sal.conf.service.RuleMatchService";

    /**
     * 经作业新建一条销售线（名称带上时间，可重复运行），返回其编号
     */
    String newProductLine(String name) throws IOException {
        // Appends System.nanoTime so names stay unique across runs, e.g. the given name followed
        // by digits; returns the new line's number as text.
        return result(MANAGER, PRODUCT_LINES, "add", "[{\"name\": \"" + name + System.nanoTime() + "\"}]").asText();
    }

    /**
     * Resolves a product line number to its numeric id through the job.
     */
    long productLineId(String num) throws IOException {
        return result(MANAGER, PRODUCT_LINES, "getProductLineId", "[\"" + num + "\"]").asLong();
    }

    /**
     * 作业拒绝时打印的消息
     */
    String refusal(String service, String method, String args) throws IOException {
        // The inverse of result(): a reply without an error means the job accepted bad input, and
        // the test fails.
        JsonNode printed = call(MANAGER, service, method, args);
        if (!printed.has("error")) {
            throw new AssertionError(service + "." + method + " accepted " + args);
        }
        return printed.get("error").asText();
    }

    /**
     * 列表中编号（或 id）为 num 的一项
     */
    static JsonNode withNum(JsonNode list, String field, String num) {
        for (JsonNode item : list) {
            // path() gives a missing node whose text is empty, so an item lacking the field never
            // matches a non-empty num.
            if (num.equals(item.path(field).asText())) {
                return item;
            }
        }
        // Throws rather than returning null, so a missing row fails with the whole list printed.
        throw new AssertionError(num + " not in " + list);
    }

    static List<String> texts(JsonNode array, String field) {
        List<String> texts = new ArrayList<>();
        // A null field reads each element itself as text, e.g. ["a","b"] gives [a, b]; otherwise
        // it reads the named field of each object.
        array.forEach(item -> texts.add(field == null ? item.asText() : item.path(field).asText()));
        return texts;
    }
}
