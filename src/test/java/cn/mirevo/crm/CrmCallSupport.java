package cn.mirevo.crm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.crm.stub.CrmCall;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import cn.mirevo.crm.init.service.CrmInitService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * 像调用方那样调用作业：CrmCall 的一行 JSON（进程内带会话，或 "dubbo": true 走 Dubbo）
 */
@SpringBootTest(classes = CrmApplication.class)
public abstract class CrmCallSupport {

    /** 业务线 1 的管理员（scrm 种子数据） */
    protected static final String MANAGER = "{\"id\": 1, \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"张经理\"}";
    /** 业务线 1 的销售（用户编号 U0002） */
    protected static final String LISI = "{\"id\": 2, \"bizId\": 1, \"corpId\": \"wwcorp0001\", \"name\": \"李四\"}";

    /**
     * The line's service field is a fully qualified class name, so these constants hold the class
     * names of the jobs called below.
     */
    private static final String JYXB_OPERATE = "cn.mirevo.crm.sal.leads.service.JyxbLeadsOperateService";
    private static final String SYS_CONFIG = "cn.mirevo.crm.sal.conf.service.SysConfigService";

    /**
     * A single shared mapper, used only to parse CrmCall output.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private ConfigurableApplicationContext context;

    private static boolean tenantReady;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    @Value("${kafka.topic.jyxb.binlog}")
    private String binlogTopic;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * 业务线 1 的租户库 crm_1：由租户初始化作业建库建表、写默认值；业务线 2 也开通了 crm（scrm 种子），
     * 遍历所有开通业务线的定时任务也读它的库
     */
    @BeforeAll
    static void tenantDatabase(@Autowired CrmInitService crmInitService, @Value("${permission.token}") String token) {
        // Both initialize calls run only on the first pass; the token comes from the
        // permission.token property.
        if (!tenantReady) {
            crmInitService.initialize(1L, token);
            crmInitService.initialize(2L, token);
            tenantReady = true;
        }
    }

    /**
     * Shorthand for an in-process call with the session user.
     */
    protected JsonNode call(String user, String service, String method, String args) throws IOException {
        return call(user, service, method, args, false);
    }

    /**
     * @param dubbo true 时经 Dubbo 调用提供者（会话在附件中）
     */
    protected JsonNode call(String user, String service, String method, String args, boolean dubbo) throws IOException {
        // args and user are inserted raw, so they must already be JSON text (an array and an
        // object); only service and method are quoted. For example, user MANAGER and args [1]
        // produce "args": [1], "user": {"id": 1, ...}, "dubbo": false.
        String line = String.format("{\"service\": \"%s\", \"method\": \"%s\", \"args\": %s, \"user\": %s, \"dubbo\": %s}",
            service, method, args, user, dubbo);
        // Each call builds a new CrmCall on the shared context; the printed reply is an object
        // with either a result key or an error key.
        return MAPPER.readTree(new CrmCall(context).run(line));
    }

    /**
     * Turns an error reply into an AssertionError that names service.method, so a refused job
     * fails the test instead of returning null.
     */
    protected JsonNode result(String user, String service, String method, String args) throws IOException {
        JsonNode printed = call(user, service, method, args);
        if (printed.has("error")) {
            throw new AssertionError(service + "." + method + ": " + printed.get("error").asText());
        }
        // Returns the result node; Jackson's get gives null if the reply has neither key.
        return printed.get("result");
    }

    /**
     * 家有学霸表的 binlog（canal 消息，值都是字符串）发到 binlog 主题，rows 为每行的 JSON
     */
    protected void binlog(String table, String type, String... rows) {
        // Wraps the rows in a binlog-style envelope with database, table, type and a data array.
        // The rows are joined with commas, so each must be a JSON object whose values are strings.
        // The send is asynchronous and consumers handle it later, which is why callers poll
        // afterwards.
        kafkaTemplate.send(binlogTopic, String.format("{\"database\": \"jiayouxueba\", \"table\": \"%s\", \"type\": \"%s\","
            + " \"isDdl\": false, \"data\": [%s]}", table, type, String.join(", ", rows)));
    }

    /**
     * 家有学霸分发的家长（t_customer_distribute 的 binlog）：同步成线索、系统分配到部门库，再经家有学霸的操作分给
     * 李四的临时库、由他转私有库（成员的库容量先调大，用后改回）；返回线索编号
     */
    protected String jyxbLeadOfLisi(String mobile) throws Exception {
        // The distribution row id is the mobile without its first three characters, e.g.
        // 15000000042 gives 42 and the name suffix 42; a shorter or non-numeric mobile throws
        // NumberFormatException.
        long n = Long.parseLong(mobile.substring(3));
        binlog("t_customer_distribute", "INSERT", String.format("{\"id\": \"%d\", \"name\": \"分发%d\", \"mobile\": \"%s\","
            + " \"channel\": \"家有学霸注册\", \"gmt_create\": \"1700000000\"}", n, n, mobile));
        // Reads customer_type for that mobile, or -1 while no row exists, so the poll compares
        // integers and never null.
        Supplier<Integer> type = () -> jdbcTemplate.queryForList("select customer_type from crm_1.leads_lib where mobile = ?",
            Integer.class, mobile).stream().findFirst().orElse(-1);
        // Waits until the synced lead reaches type 4; if it never does, the assertion fails after
        // about 60 seconds.
        assertEquals(4, await(4, type));
        // Only runs after the row is known to exist; queryForObject throws if no row matches the
        // mobile, or if more than one does.
        String num = jdbcTemplate.queryForObject("select num from crm_1.leads_lib where mobile = ?", String.class, mobile);
        // Reads the current release config so that it can be restored later.
        JsonNode conf = result(MANAGER, SYS_CONFIG, "getReleaseConf", "[1]");
        // The deep copy leaves conf untouched for the restore in the finally block.
        ObjectNode capacity = conf.deepCopy();
        // Raises both library capacities to 1000 so neither the allocation nor the transfer is
        // refused for a full library.
        capacity.put("tmpLibMaxCapacity", 1000).put("privateLibMaxCapacity", 1000);
        result(MANAGER, SYS_CONFIG, "releaseConfSave", "[" + capacity + ", 1]");
        // The finally block restores the original config even when alloc or tempToPrivate fails,
        // so later tests see the seeded limits.
        try {
            // The manager allocates the lead, by number, to user U0002 (LISI) with libType 4 and
            // allocType 1; LISI then moves it from the temporary library to the private one.
            result(MANAGER, JYXB_OPERATE, "alloc", "[{\"leadsIds\": [\"" + num + "\"], \"bindingUserIds\": [\"U0002\"],"
                + " \"libType\": 4, \"allocType\": 1}]");
            result(LISI, JYXB_OPERATE, "tempToPrivate", "[{\"leadsNums\": [\"" + num + "\"]}]");
        } finally {
            result(MANAGER, SYS_CONFIG, "releaseConfSave", "[" + conf + ", 1]");
        }
        // Read once rather than polled: the transfer is expected to have set the row to type 6 by
        // the time its call returns.
        assertEquals(6, type.get());
        return num;
    }

    /**
     * 等消息处理完：直到 value 给出 expected（至多 60 秒）
     */
    protected static <T> T await(T expected, Supplier<T> value) throws InterruptedException {
        // Up to 120 tries, 500 ms apart, which is about 60 seconds; expected must be non-null
        // because equals is called on it.
        for (int i = 0; i < 120 && !expected.equals(value.get()); i++) {
            TimeUnit.MILLISECONDS.sleep(500);
        }
        // Returns a fresh read rather than the last compared value, so on timeout the caller's
        // assertEquals reports the actual final state.
        return value.get();
    }
}
