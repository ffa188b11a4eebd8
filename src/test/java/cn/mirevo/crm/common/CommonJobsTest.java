/*
 * Tests of shared services, called as the manager or as a sales user: selecting users by user and
 * department numbers, upload credentials, and the constant cache. The cache test edits the source
 * constant table directly and checks that reads stay stale. It then sends a binlog message and
 * polls until the new name is served.
 */
package cn.mirevo.crm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.mirevo.crm.CrmCallSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * 选人、上传凭证、常量（及其 binlog 变更）
 */
class CommonJobsTest extends CrmCallSupport {

    private static final String USERS = "cn.mirevo.crm.common.service.CommonUserService";
    private static final String CONSTANTS = "cn.mirevo.crm.common.service.ConstantService";

    /**
     * The base class keeps these fields private, so this subclass injects its own copies.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    @Value("${kafka.topic.jyxb.binlog}")
    private String binlogTopic;

    /**
     * A TreeSet makes comparisons ignore order and duplicates; Set.equals works across different
     * set types.
     */
    private static Set<Long> ids(JsonNode array) {
        Set<Long> ids = new TreeSet<>();
        array.forEach(id -> ids.add(id.asLong()));
        return ids;
    }

    @Test
    void pickUsersWithinWhatTheUserManages() throws Exception {
        // 员工和部门同时选：交集；并集方法：合并；已删除的员工不在其中
        assertEquals(Set.of(2L), ids(result(MANAGER, USERS, "getSelectUserIds", "[[\"U0002\"], [\"N0002\"]]")));
        // The union of user U0002 and department N0003 gives users 2 and 3.
        assertEquals(Set.of(2L, 3L), ids(result(MANAGER, USERS, "getSelectUnionUserIds", "[[\"U0002\"], [\"N0003\"]]")));
        // Empty user and department lists select every user the manager can see: 1, 2 and 3.
        assertEquals(Set.of(1L, 2L, 3L), ids(result(MANAGER, USERS, "getSelectUserIds", "[[], []]")));
        // 不管理部门的销售只能选到自己
        String sales = "{\"id\": 2, \"bizId\": 1, \"corpId\": \"wwcorp0001\"}";
        // getUserIds also takes the session as a third argument; user 2 asking for department
        // N0001 gets only itself.
        assertEquals(Set.of(2L), ids(result(sales, USERS, "getUserIds", "[[], [\"N0001\"], " + sales + "]")));
    }

    @Test
    void uploadCredentialsComeFromSts() throws Exception {
        // Only checks that both fields are non-empty, so it needs real storage credentials
        // configured.
        JsonNode credentials = result(MANAGER, "cn.mirevo.crm.common.service.CommonUploadService", "getSTSFromOss", "[]");
        assertFalse(credentials.path("accessKeyId").asText().isEmpty());
        assertFalse(credentials.path("securityToken").asText().isEmpty());
    }

    @Test
    void constantsAreCachedUntilTheirBinlogChangeArrives() throws Exception {
        // Resets type source2 so every run starts from the same single row, id 41.
        jdbcTemplate.update("delete from jiayouxueba.t_constant where type = 'source2'");
        jdbcTemplate.update("insert into jiayouxueba.t_constant (id, type, name) values (41, 'source2', '老师推荐')");
        // types [4] selects the group that the reply returns under teacherSource.
        String teacherSources = "[{\"types\": [4]}]";
        assertEquals("老师推荐", result(MANAGER, CONSTANTS, "constant", teacherSources).at("/teacherSource/0/name").asText());

        // The update bypasses the application, so the next read still returns the cached name.
        jdbcTemplate.update("update jiayouxueba.t_constant set name = '官网' where id = 41");
        assertEquals("老师推荐", result(MANAGER, CONSTANTS, "constant", teacherSources).at("/teacherSource/0/name").asText());

        // 常量表的 binlog：按行的 type 清理对应类型的缓存
        kafkaTemplate.send(binlogTopic, "{\"database\": \"jiayouxueba\", \"table\": \"content_item_list\", \"type\": \"UPDATE\","
            + " \"data\": [{\"id\": \"9\", \"type\": \"4\"}]}");
        // Polls once a second, for up to 120 seconds, until the cache is cleared and the new name
        // is read.
        for (int i = 0; i < 120 && !"官网".equals(
            result(MANAGER, CONSTANTS, "constant", teacherSources).at("/teacherSource/0/name").asText()); i++) {
            TimeUnit.SECONDS.sleep(1);
        }
        // A final read gives a clear assertion failure if the cache never cleared.
        assertEquals("官网", result(MANAGER, CONSTANTS, "constant", teacherSources).at("/teacherSource/0/name").asText());
    }
}
