/*
 * Tests the Dubbo lead and customer services that other systems call: adding leads and changing
 * their mobiles, looking them up, reading and counting customers, serving the customer update
 * template, and counting new leads by time and channel. Each test creates its own leads with
 * per-run mobiles through `addLeads` and checks later answers against the numbers and ids it
 * returned. The paging test goes straight to CustomerLibMapper, with BizTableContext set to tenant
 * 1 for the duration of the query.
 */
package cn.mirevo.crm.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 其他系统经 Dubbo 送入和查询线索、客户：新增/修改线索，线索查询，客户，客户信息更新模板
 */
class LeadsRpcJobsTest extends LeadsCallSupport {

    /**
     * Used directly in the paging test, bypassing the services.
     */
    @Autowired
    private CustomerLibMapper customerLibMapper;

    @Test
    void leadsAreAddedAndTheirMobilesChanged() throws Exception {
        String a = mobile("137");
        JsonNode added = addLeads(a, ", \"sourceType\": 1");
        assertEquals(a, added.path("mobile").asText());
        assertTrue(added.path("num").asText().length() > 0);
        // The regex strips everything up to "Exception: " so only the service's own
        // duplicate-mobile message is compared.
        assertEquals("手机号\"" + a + "\"已存在", refusal(CRM_LEADS, "addLeads",
            "[{" + CORP + ", \"mobile\": \"" + a + "\", \"name\": \"再来" + a + "\"}]", true).replaceAll("^.*Exception: ", ""));
        assertTrue(refusal(CRM_LEADS, "addLeads", "[{\"corpId\": \"nosuchcorp\", \"mobile\": \"" + a + "\"}]", true)
            .contains("Invalid corpId:nosuchcorp"));

        // SCRM 换号（主、副），广告换号，再按线索编号换号：始终是同一条线索
        rpc(CRM_LEADS, "modScrmLeads", "[{" + CORP + ", \"mobile\": \"" + a + "\", \"mobile1\": \"\", \"newMobile\": \""
            + a + "1\", \"newMobile1\": \"" + a + "2\"}]");
        JsonNode scrm = rpc(CRM_LEADS, "getLeads", "[{" + CORP + ", \"mobile\": \"" + a + "1\"}]");
        assertEquals(added.path("num").asText(), scrm.path("num").asText());
        assertEquals(a + "2", scrm.path("mobile1").asText());
        // The ad change replaces the main mobile a+"1" with a+"3"; the lead number stays the same.
        rpc(CRM_LEADS, "modAdLeads", "[{" + CORP + ", \"mobile\": \"" + a + "1\", \"newMobile\": \"" + a + "3\"}]");
        assertEquals(added.path("num").asText(),
            rpc(CRM_LEADS, "getLeads", "[{" + CORP + ", \"mobile\": \"" + a + "3\"}]").path("num").asText());
        String b = mobile("136");
        // Looked up by lead number, this sets the main mobile to b and renames the lead.
        rpc(CRM_LEADS, "modMobiles", "[{" + CORP + ", \"leadsNum\": \"" + added.path("num").asText() + "\", \"mobile\": \""
            + b + "\", \"name\": \"改名" + b + "\"}]");
        JsonNode moved = rpc(CRM_LEADS, "getLeads", "[{" + CORP + ", \"mobile\": \"" + b + "\"}]");
        assertEquals(added.path("num").asText(), moved.path("num").asText());
        assertEquals("改名" + b, moved.path("name").asText());
        // After that change the old mobile a+"3" no longer finds any lead.
        assertTrue(rpc(CRM_LEADS, "getLeads", "[{" + CORP + ", \"mobile\": \"" + a + "3\"}]").isNull());
    }

    @Test
    void aKnownMobileUpdatesTheLeadWhenCoverIsAsked() throws Exception {
        String a = mobile("135");
        JsonNode added = addLeads(a, "");
        // coverFieldValue 1 makes a repeated mobile update the existing lead instead of being
        // refused: same lead id, same customer id, new name.
        JsonNode again = rpc(CRM_LEADS, "addLeads", "[{" + CORP + ", \"mobile\": \"" + a + "\", \"name\": \"覆盖" + a
            + "\", \"coverFieldValue\": 1}]");
        assertEquals(added.path("id").asLong(), again.path("id").asLong());
        assertEquals(added.path("customerId").asLong(), again.path("customerId").asLong());
        assertEquals("覆盖" + a, rpc(CRM_CUSTOMERS, "getByMobile", "[1, \"" + a + "\"]").path("name").asText());
    }

    @Test
    void leadsAreLookedUpByMobileNumberAndBinding() throws Exception {
        long now = System.currentTimeMillis();
        String a = mobile("134");
        String b = mobile("133");
        // One lead is bound to user 1 and one is left unallocated, for the binding and allocation
        // target checks.
        JsonNode bound = addLeads(a, ", \"allocUserId\": 1");
        JsonNode waiting = addLeads(b, "");
        String num = bound.path("num").asText();

        assertEquals(1L, rpc(CRM_LEADS, "getLeads", "[{" + CORP + ", \"mobile\": \"" + a + "\"}]").path("bindingUserId").asLong());
        JsonNode list = rpc(CRM_LEADS, "getLeadsList", "[{" + CORP + ", \"mobiles\": [\"" + a + "\", \"" + b + "\"]}]");
        assertEquals(2, list.size());
        assertTrue(rpc(CRM_LEADS, "exists", "[{" + CORP + ", \"mobile\": \"" + b + "\"}]").asBoolean());
        assertFalse(rpc(CRM_LEADS, "exists", "[{" + CORP + ", \"mobile\": \"" + mobile("132") + "\"}]").asBoolean());
        // 别的客户占用了该手机号 / 姓名才算存在
        assertTrue(rpc(CRM_LEADS, "existMobileOrNameByLeadsNum", "[{" + CORP + ", \"leadsNum\": \"" + num
            + "\", \"mobile\": \"" + b + "\"}]").asBoolean());
        assertFalse(rpc(CRM_LEADS, "existMobileOrNameByLeadsNum", "[{" + CORP + ", \"leadsNum\": \"" + num
            + "\", \"mobile\": \"" + a + "\"}]").asBoolean());

        // The bound lead maps to the bound user's name and the unallocated one to the "自动分配" text;
        // an unknown product line number is refused.
        JsonNode targets = rpc(CRM_LEADS, "getAllocTarget", "[1, \"" + bound.path("productLineNum").asText() + "\", [\""
            + num + "\", \"" + waiting.path("num").asText() + "\"]]");
        assertEquals("张经理", targets.path(num).asText());
        assertEquals("自动分配", targets.path(waiting.path("num").asText()).asText());
        assertTrue(refusal(CRM_LEADS, "getAllocTarget", "[1, \"nosuchline\", [\"" + num + "\"]]", true).contains("找不到产品线"));

        // The window runs from 60 s before the test to 10 minutes after, so both leads' bind times
        // fall inside it.
        JsonNode counted = rpc(CRM_LEADS, "countLeadsByBindUserId", "[{\"bizId\": 1, \"userIds\": [1], \"bindStartTime\": "
            + (now - 60000) + ", \"bindEndTime\": " + (now + 600000) + "}]");
        // findValuesAsText collects customerNum at any depth, so the shape of the answer does not
        // matter.
        assertTrue(counted.findValuesAsText("customerNum").contains(bound.path("customerNum").asText()));
        JsonNode bindings = rpc(CRM_LEADS, "queryBindInfoByMobile", "[{\"bizId\": 1, \"mobiles\": [\"" + a + "\", \"" + b + "\"]}]");
        // Only the bound lead a has binding info; b is left out.
        assertEquals(1, bindings.size());
        assertEquals(a, bindings.get(0).path("mobile").asText());
    }

    @Test
    void customersAreReadAddedFlaggedAndCounted() throws Exception {
        long now = System.currentTimeMillis();
        String a = mobile("131");
        JsonNode lead = addLeads(a, ", \"allocUserId\": 1, \"areaId\": \"440100\"");
        String customerNum = lead.path("customerNum").asText();
        assertEquals("线索" + a, rpc(CRM_CUSTOMERS, "getByMobile", "[1, \"" + a + "\"]").path("name").asText());
        // mobile("130") is called again below and gives a different number, so c is not the mobile
        // checked here.
        assertTrue(rpc(CRM_CUSTOMERS, "getByMobile", "[1, \"" + mobile("130") + "\"]").isNull());
        String c = mobile("130");
        assertTrue(rpc(CRM_CUSTOMERS, "add", "[{\"bizId\": 1, " + CORP + ", \"userId\": 1, \"mobile\": \"" + c
            + "\", \"name\": \"客户" + c + "\"}]").asBoolean());
        assertEquals("客户" + c, rpc(CRM_CUSTOMERS, "getByMobile", "[1, \"" + c + "\"]").path("name").asText());

        // Marking the customer as associated is what makes addWechatCount 1 in the area
        // statistics.
        rpc(CRM_CUSTOMERS, "syncIsAssociateWework", "[{\"bizId\": 1, \"customerNum\": \"" + customerNum
            + "\", \"contactId\": \"wm" + a + "\", \"isAssociate\": 1}]");
        String span = ", \"startTime\": " + (now - 60000) + ", \"endTime\": " + (now + 600000);
        JsonNode areas = rpc(CRM_CUSTOMERS, "getLeadsAreaStatistics", "[{\"bizId\": 1" + span + ", \"customerNums\": [\""
            + customerNum + "\"]}]");
        assertEquals(1, areas.size());
        // The lead was added with areaId 440100 and is reported under area code 440000.
        assertEquals("440000", areas.get(0).path("areaCode").asText());
        assertEquals(1, areas.get(0).path("addWechatCount").asInt());

        // The answer is keyed by user id; user 1's entry must include this customer.
        JsonNode news = rpc(CRM_CUSTOMERS, "queryUserNewCustomer", "[1, \"" + lead.path("productLineNum").asText() + "\", [1], "
            + (now - 60000) + ", " + (now + 600000) + "]");
        assertTrue(news.path("1").toString().contains("\"" + customerNum + "\""), news::toString);
        // 临时库（5）中的客户留下，公海（2）中没有
        JsonNode kept = rpc(CRM_CUSTOMERS, "filterCustomerNumByLeadsTypes", "[{\"bizId\": 1, \"customerNums\": [\""
            + customerNum + "\"], \"leadsTypes\": [5]}]");
        assertEquals("[\"" + customerNum + "\"]", kept.toString());
        assertEquals(0, rpc(CRM_CUSTOMERS, "filterCustomerNumByLeadsTypes", "[{\"bizId\": 1, \"customerNums\": [\""
            + customerNum + "\"], \"leadsTypes\": [2]}]").size());
        // A leads type outside the accepted set is refused as a whole.
        assertTrue(refusal(CRM_CUSTOMERS, "filterCustomerNumByLeadsTypes", "[{\"bizId\": 1, \"customerNums\": [\""
            + customerNum + "\"], \"leadsTypes\": [99]}]", true).contains("leadsType is not valid"));
    }

    @Test
    void theCustomerUpdateTemplateIsServedWithItsHeaders() throws Exception {
        // A fresh lead supplies the product line number the template request needs.
        String line = addLeads(mobile("189"), "").path("productLineNum").asText();
        String args = "[{\"bizId\": 1, " + CORP + ", \"productLineId\": \"" + line + "\", \"operatorId\": 1}]";
        String url = rpc(CRM_TEMPLATES, "getCustomerUpdateTemplateUrl", args).asText();
        assertTrue(url.endsWith(".xlsx"), url);
        // 自定义字段未变：同一模板
        assertEquals(url, rpc(CRM_TEMPLATES, "getCustomerUpdateTemplateUrl", args).asText());
        // Fully qualified POI types because this file does not import them.
        try (org.apache.poi.ss.usermodel.Workbook workbook =
                 org.apache.poi.ss.usermodel.WorkbookFactory.create(new java.net.URL(url).openStream())) {
            // 第 3 行是表头：固定列在前
            assertEquals("手机号", workbook.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
        }
        JsonNode headers = rpc(CRM_TEMPLATES, "getHeaders", "[1, 1]");
        assertTrue(headers.findValuesAsText("fieldName").containsAll(Arrays.asList("name", "mobile")));
        // Leaving out productLineId is refused.
        assertTrue(refusal(CRM_TEMPLATES, "getCustomerUpdateTemplateUrl", "[{\"bizId\": 1, " + CORP + "}]", true)
            .contains("productLineId 不能为空"));
    }

    @Test
    void aPageOfCustomersHasItsTotal() throws Exception {
        String a = mobile("188");
        String b = mobile("187");
        addLeads(a, "");
        addLeads(b, "");
        // Routes the mapper to tenant 1's tables; the finally clears it so other tests start
        // without a tenant.
        BizTableContext.putBizId(1L);
        try {
            // Page 1 with size 1 over the two new mobiles: the total counts both rows while only
            // one record is returned.
            Page<CustomerLib> page = customerLibMapper.selectPage(new Page<>(1, 1),
                Wrappers.<CustomerLib>query().in("mobile", a, b));
            assertEquals(2, page.getTotal());
            assertEquals(1, page.getRecords().size());
        } finally {
            BizTableContext.clear();
        }
    }

    @Test
    void newLeadsAndTheirWeworkAreCountedByTimeAndChannel() throws Exception {
        // 区间从 1 秒前开始：之前的测试新建的线索不在其中
        Thread.sleep(2000);
        long start = System.currentTimeMillis() - 1000;
        // Both leads use channel 1; channel 2 is also queried to check a channel with no leads.
        long channel = 1;
        JsonNode first = addLeads(mobile("129"), ", \"channelId\": " + channel);
        addLeads(mobile("128"), ", \"channelId\": " + channel);
        // Only the first lead is marked as associated, so the expected wework count is 1 of 2.
        rpc(CRM_CUSTOMERS, "syncIsAssociateWework", "[{\"bizId\": 1, \"customerNum\": \"" + first.path("customerNum").asText()
            + "\", \"contactId\": \"wm" + start + "\", \"isAssociate\": 1}]");
        // The end time is 1 s ahead so the just-added leads fall inside the window.
        String span = "\"bizId\": 1, \"startTime\": " + start + ", \"endTime\": " + (System.currentTimeMillis() + 1000);

        JsonNode byTime = rpc(CRM_LEADS, "getMobileCustomerDataByTime", "[{" + span + "}]");
        assertEquals(2, byTime.path("newAddCount").asInt());
        assertEquals(1, byTime.path("addWeworkCount").asInt());
        // The checks assume the answer lists channels in the requested order: index 0 is channel 1
        // and index 1 is channel 2.
        JsonNode byChannel = rpc(CRM_LEADS, "getChannelData", "[{" + span + ", \"channelIds\": [" + channel + ", " + (channel + 1) + "]}]");
        assertEquals(2, byChannel.get(0).path("leadsCount").asInt());
        assertEquals(1, byChannel.get(0).path("addWeworkCount").asInt());
        assertEquals(0, byChannel.get(1).path("leadsCount").asInt());
        // Leaving out channelIds is refused.
        assertTrue(refusal(CRM_LEADS, "getChannelData", "[{" + span + "}]", true).contains("channelIds 不能为空"));
    }
}
