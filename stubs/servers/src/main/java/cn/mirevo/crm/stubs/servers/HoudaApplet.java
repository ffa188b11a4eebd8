/**
 * Stand-in for the Houda (厚大) applet service's customer list as HoudaImportLeadsServiceImpl calls it
 * (houdaAppletServiceUrl = http://127.0.0.1:18083/applet/customer/list): a form POST with pageNum, pageSize, userType,
 * orderByColumn and isAsc answers one page {"code":200,"msg":..,"total":n,"rows":[customer..]} of its in-memory
 * applet users of that userType, ordered by createTime.
 */
package cn.mirevo.crm.stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class HoudaApplet {

    static final String CUSTOMER_LIST_PATH = "/applet/customer/list";

    /** An applet user; the JSON field names are the service's. */
    record Customer(String phonenumber, String userName, String userType, String status, Long cardNum,
                    String unionId, String kemu, String createTime) {
    }

    /** The applet's users. */
    private static final List<Customer> CUSTOMERS = List.of(
            new Customer("13900000001", "张明", "01", "0", 20230001L, "oHd-union-0001", "民法", "2023-03-01 09:00:00"),
            new Customer("13900000002", "李华", "01", "0", 20230002L, "oHd-union-0002", "刑法", "2023-03-02 10:30:00"),
            new Customer("13900000003", "王芳", "01", "1", null, "oHd-union-0003", "行政法", "2023-03-03 14:15:00"),
            new Customer("13900000004", "赵强", "02", "0", 20230004L, "oHd-union-0004", "民法", "2023-03-04 08:45:00"),
            new Customer("", "无手机号用户", "01", "0", null, "oHd-union-0005", "商经法", "2023-03-05 16:20:00"));

    private HoudaApplet() {
    }

    static void start(String host, int port) throws Exception {
        Http.start(host, port, exchange -> {
            if (!CUSTOMER_LIST_PATH.equals(exchange.getRequestURI().getPath())) {
                Http.json(exchange, 404, Map.of("code", 404, "msg", "not found"));
                return;
            }
            list(exchange);
        });
    }

    private static void list(HttpExchange exchange) throws Exception {
        Map<String, String> params = Http.params(exchange);
        int pageNum = Math.max(1, parse(params.get("pageNum"), 1));
        int pageSize = Math.max(1, parse(params.get("pageSize"), 10));
        String userType = params.get("userType");
        Comparator<Customer> order = Comparator.comparing(Customer::createTime);
        if (params.containsKey("orderByColumn") && !"createTime".equals(params.get("orderByColumn"))) {
            Http.json(exchange, 200, Map.of("code", 500, "msg", "不支持的排序字段: " + params.get("orderByColumn")));
            return;
        }
        if ("desc".equalsIgnoreCase(params.get("isAsc"))) {
            order = order.reversed();
        }
        List<Customer> matching = CUSTOMERS.stream()
                .filter(c -> userType == null || userType.equals(c.userType()))
                .sorted(order)
                .collect(Collectors.toList());
        List<Customer> page = matching.stream()
                .skip((long) (pageNum - 1) * pageSize).limit(pageSize)
                .collect(Collectors.toList());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("msg", "查询成功");
        result.put("total", matching.size());
        result.put("rows", page);
        Http.json(exchange, 200, result);
    }

    private static int parse(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
