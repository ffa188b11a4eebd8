package cn.mirevo.crm;

import cn.mirevo.crm.stub.CrmCall;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.mirevo.crm.init.service.CrmInitService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.core.KafkaTemplate;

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

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    @Value("${kafka.topic.jyxb.binlog}")
    private String binlogTopic;

    /**
     * 业务线 1 的租户库 crm_1：由租户初始化作业（J10）建库建表、写默认值；业务线 2 也开通了 crm（scrm 种子），
     * 遍历所有开通业务线的定时任务也读它的库
     */
    @BeforeAll
    static void tenantDatabase(@Autowired CrmInitService crmInitService, @Value("${permission.token}") String token) {
        if (!tenantReady) {
            crmInitService.initialize(1L, token);
            crmInitService.initialize(2L, token);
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

    /**
     * 家有学霸表的 binlog（canal 消息，值都是字符串）发到 binlog 主题，rows 为每行的 JSON
     */
    protected void binlog(String table, String type, String... rows) {
        kafkaTemplate.send(binlogTopic, String.format("{\"database\": \"jiayouxueba\", \"table\": \"%s\", \"type\": \"%s\","
            + " \"isDdl\": false, \"data\": [%s]}", table, type, String.join(", ", rows)));
    }

    /**
     * 等消息处理完：直到 value 给出 expected（至多 60 秒）
     */
    protected static <T> T await(T expected, Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 120 && !expected.equals(value.get()); i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
        return value.get();
    }
}
