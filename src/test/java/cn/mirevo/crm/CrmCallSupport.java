package cn.mirevo.crm;

import cn.mirevo.crm.stub.CrmCall;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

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
     * 业务线 1 的租户库 crm_1：由 schema.sql 建表（表已存在时不变）
     */
    @BeforeAll
    static void tenantDatabase(@Autowired DataSource dataSource) throws Exception {
        if (tenantReady) {
            return;
        }
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("create database if not exists crm_1");
            connection.setCatalog("crm_1");
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("schema.sql"));
            connection.setCatalog("crm");
        }
        tenantReady = true;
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
