/*
 * Smoke test that boots the whole Spring application and checks which schema its default JDBC
 * connection uses.
 */
package cn.mirevo.crm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 程序从 CrmApplication 启动，连上本机的数据库
 */
@SpringBootTest(classes = CrmApplication.class)
class CrmApplicationTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void startsAgainstTheServers() {
        // select database() is MySQL syntax; the test passes only when the default datasource
        // points at the crm schema rather than a tenant schema such as crm_1.
        assertEquals("crm", jdbcTemplate.queryForObject("select database()", String.class));
    }
}
