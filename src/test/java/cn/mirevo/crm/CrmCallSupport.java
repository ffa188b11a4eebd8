package cn.mirevo.crm;

import cn.mirevo.crm.stub.CrmCall;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.mirevo.crm.init.service.CrmInitService;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 像调用方那样调用作业：CrmCall 的一行 JSON（进程内带会话，或 "dubbo": true 走 Dubbo）
 */
@SpringBootTest(classes = CrmApplication.class)
public abstract class CrmCallSupport {

    /** 业务线 1 的管理员（scrm 种子数据） */
    protected static final String MANAGER = "{\"id\": 1, \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"张经理\"}";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private ConfigurableApplicationContext context;

    private static boolean tenantReady;

    /**
     * 业务线 1 的租户库 crm_1：由租户初始化作业（J10）建库建表、写默认值
     */
    @BeforeAll
    static void tenantDatabase(@Autowired CrmInitService crmInitService, @Value("${permission.token}") String token) {
        if (!tenantReady) {
            crmInitService.initialize(1L, token);
            tenantReady = true;
        }
    }

    protected JsonNode call(String user, String service, String method, String args) throws IOException {
        return call(user, service, method, args, false);
    }

    /**
     * @param dubbo true 时经 Dubbo 调用提供者（会话在附件中）
     */
    protected JsonNode call(String user, String service, String method, String args, boolean dubbo) throws IOException {
        String line = String.format("{\"service\": \"%s\", \"method\": \"%s\", \"args\": %s, \"user\": %s, \"dubbo\": %s}",
            service, method, args, user, dubbo);
        return MAPPER.readTree(new CrmCall(context).run(line));
    }

    protected JsonNode result(String user, String service, String method, String args) throws IOException {
        JsonNode printed = call(user, service, method, args);
        if (printed.has("error")) {
            throw new AssertionError(service + "." + method + ": " + printed.get("error").asText());
        }
        return printed.get("result");
    }
}
