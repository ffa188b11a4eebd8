/**
 * Stand-in for the SCRM manager's history sync as DefValServiceImpl calls it: base
 * ${scrm.domain.protocol}${scrm.domain.scrm-manager} = http:// + 127.0.0.1:18081, path init.fetch.history.wcr.url
 * (default /sync/crm/historyWCR.json). "GET ?fetchType=1&bizId=N" asks the manager to send the tenant's historical
 * WeWork contact relations; it answers an ApiResult ({"code":0} when the request is accepted).
 */
package cn.mirevo.crm.stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.Map;

final class ScrmManager {

    static final String HISTORY_WCR_PATH = "/sync/crm/historyWCR.json";

    private ScrmManager() {
    }

    static void start(String host, int port) throws Exception {
        Http.start(host, port, exchange -> {
            if (!HISTORY_WCR_PATH.equals(exchange.getRequestURI().getPath())) {
                Http.json(exchange, 404, result(404, "not found: " + exchange.getRequestURI().getPath()));
                return;
            }
            historyWcr(exchange);
        });
    }

    private static void historyWcr(HttpExchange exchange) throws Exception {
        Map<String, String> params = Http.params(exchange);
        String bizId = params.get("bizId");
        if (bizId == null || !bizId.matches("[1-9][0-9]*")) {
            Http.json(exchange, 200, result(1, "bizId 不合法: " + bizId));
        } else if (!"1".equals(params.get("fetchType"))) {
            Http.json(exchange, 200, result(1, "fetchType 不支持: " + params.get("fetchType")));
        } else {
            System.out.println("history WCR fetch accepted for bizId " + bizId);
            Http.json(exchange, 200, result(0, "success"));
        }
    }

    private static Map<String, Object> result(int code, String msg) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        return result;
    }
}
