/*
 * Adds leads for LISI through RawLeadsAddService, then posts orders to CustomerOrderService.add.
 * Each order must move the binding to customer_type 7 and set both stages to the last stage that
 * ScrmStageService reports for biz 1. An order for an unknown mobile first creates the lead, and a
 * blank order number is rejected. Two rows are then written into customer_center, and the test
 * checks that list finds them by lead number and, through a direct CrmCall, by customer name.
 * countCustomerAndOrder must have grown against a snapshot taken before any order.
 */
package cn.mirevo.crm.order;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.crm.CrmCallSupport;
import cn.mirevo.crm.stub.CrmCall;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kuaike.scrm.common.service.ScrmStageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 客户订单（订单中心的成交）刷新线索到成交库与最后阶段；订单列表与接收客户、订单数
 */
class CustomerOrderJobsTest extends CrmCallSupport {

    private static final String ORDER = "cn.mirevo.crm.sal.order.service.CustomerOrderService";

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ScrmStageService scrmStageService;
    @Autowired
    private ConfigurableApplicationContext context;

    /**
     * Per-instance number from nanoTime modulo 100000000; prefixes 130 to 132 and the order-number
     * letters keep the values apart within one run.
     */
    private final long n = System.nanoTime() % 100000000L;

    /**
     * more is raw JSON placed after userId and must start with a comma when not empty; the amount
     * and user are fixed at 1000000 and user 2.
     */
    private String addOrder(String mobile, String orderNo, String more) throws Exception {
        return "[{\"bizId\": 1, \"mobile\": \"" + mobile + "\", \"orderNo\": \"" + orderNo + "\", \"tradeType\": 0,"
            + " \"tradeAmount\": 1000000, \"userId\": 2" + more + "}]";
    }

    /** 客户的线索：库类型、绑定人、绑定阶段、线索阶段 */
    private Map<String, Object> lead(String mobile) {
        // queryForMap needs exactly one row, so a second lead or binding for the mobile makes it
        // throw.
        return jdbcTemplate.queryForMap("select b.customer_type, b.binding_user_id, b.stage_id binding_stage, l.stage_id"
            + " from crm_1.leads_lib l join crm_1.leads_binding_info b on b.leads_id = l.id where l.mobile = ?", mobile);
    }

    @Test
    void ordersRefreshLeadsToContractAndAreListed() throws Exception {
        // Last stage of biz 1, the stage every closed lead must reach.
        long lastStage = scrmStageService.getLastStage(1L).getId();
        String productLine = jdbcTemplate.queryForObject("select num from crm_1.product_line where id = 1", String.class);
        String known = "132" + String.format("%08d", n);
        String name = "订单客户" + n;
        result(LISI, "cn.mirevo.crm.sal.imports.service.RawLeadsAddService", "add",
            "[{\"mobile\": \"" + known + "\", \"name\": \"" + name + "\", \"productLineId\": \"" + productLine + "\"}]");
        // Lead number of the known customer, later used to filter the order list.
        String leadsNum = jdbcTemplate.queryForObject("select num from crm_1.leads_lib where mobile = ?", String.class, known);
        // Snapshot of the counts before any order is added.
        JsonNode before = result(LISI, ORDER, "countCustomerAndOrder", "[]");

        // 李四的私有客户成交：线索到最后阶段、成交库
        result(LISI, ORDER, "add", addOrder(known, "O" + n, ""));
        // Map.of equality depends on the JDBC value types, Integer 7 for the type and Long for the
        // ids.
        assertEquals(Map.of("customer_type", 7, "binding_user_id", 2L, "binding_stage", lastStage, "stage_id", lastStage),
            lead(known));
        // 未知手机号：先加为李四的线索，再刷新
        String unknown = "131" + String.format("%08d", n);
        // Adding an order for an unseen mobile returns an object whose mobile is that number.
        assertEquals(unknown, result(LISI, ORDER, "add", addOrder(unknown, "N" + n, ", \"name\": \"新客" + n + "\""))
            .get("mobile").asText());
        assertEquals(Map.of("customer_type", 7, "binding_user_id", 2L, "binding_stage", lastStage, "stage_id", lastStage),
            lead(unknown));
        // 网校规则：收款足以成交时同样刷新
        String online = "130" + String.format("%08d", n);
        result(LISI, "cn.mirevo.crm.sal.imports.service.RawLeadsAddService", "add",
            "[{\"mobile\": \"" + online + "\", \"name\": \"网校" + n + "\", \"productLineId\": \"" + productLine + "\"}]");
        // With ruleType 1 and inContract true, the lead must also move to type 7.
        result(LISI, ORDER, "add", addOrder(online, "W" + n, ", \"ruleType\": 1, \"inContract\": true"));
        assertEquals(7, lead(online).get("customer_type"));
        // An empty orderNo fails before any lead is touched.
        assertEquals("orderNo is blank", call(LISI, ORDER, "add", addOrder(known, "", "")).get("error").asText());

        // 订单中心里这位客户的两笔订单（外部系统的数据）
        String customerNum = jdbcTemplate.queryForObject("select customer_num from crm_1.customer_lib where mobile = ?",
            String.class, known);
        // Two orders, C{n}1 and C{n}2, for the known customer with the same amount paid in full.
        for (int i = 1; i <= 2; i++) {
            jdbcTemplate.update("insert into customer_center.customer_order (biz_id, order_no, customer_num, customer_name,"
                + " customer_mobile, user_id, create_by, sku_name, order_amount, paid_amount, order_time)"
                + " values (1, ?, ?, ?, ?, 2, 2, '课程包', 1000000, 1000000, now())", "C" + n + i, customerNum, name, known);
        }
        // orderNos sorts the numbers, so the list order the service returns does not matter.
        assertEquals(List.of("C" + n + "1", "C" + n + "2"), orderNos(result(LISI, ORDER, "list",
            "[{\"leadsNum\": \"" + leadsNum + "\", \"pageDto\": {\"pageNum\": 1, \"pageSize\": 10}}]")));
        // Builds the call request by hand, naming the argument type CustomerOrderListReq and
        // filtering by customer name only.
        JsonNode byName = new ObjectMapper().readTree(new CrmCall(context).run("{\"service\": \"" + ORDER + "\","
            + " \"method\": \"list\", \"types\": [\"CustomerOrderListReq\"], \"user\": " + LISI + ", \"args\":"
            + " [{\"customerName\": \"" + name + "\", \"pageDto\": {\"pageNum\": 1, \"pageSize\": 10}}]}"));
        assertEquals(List.of("C" + n + "1", "C" + n + "2"), orderNos(byName.get("result")), byName.toString());
        JsonNode after = result(LISI, ORDER, "countCustomerAndOrder", "[]");
        // The snapshot was taken before any order, and the count must be higher by exactly two
        // orders and one customer.
        assertEquals(before.get("orderCount").asInt() + 2, after.get("orderCount").asInt());
        assertEquals(before.get("customerCount").asInt() + 1, after.get("customerCount").asInt());
    }

    /**
     * Collects each orderNo and sorts them in natural order (sort(null)), giving a result that can
     * be compared regardless of the order returned.
     */
    private static List<String> orderNos(JsonNode orders) {
        List<String> nos = new ArrayList<>();
        orders.forEach(order -> nos.add(order.get("orderNo").asText()));
        nos.sort(null);
        return nos;
    }
}
