/*
 * Tests how the data layer routes MyBatis mappers by tenant and fills in rows. Before the tests
 * run, a separate database crm_9001 is rebuilt from schema.sql. With BizTableContext set to that
 * tenant, inserts and reads go to crm_9001; with it cleared, a row with bizId 0 goes to the shared
 * crm database. The tests also check that the map-returning mapper methods group their results by
 * key, and that insert fills create_by, biz_id and create_time from the LoginUtils user and the
 * tenant context. The @AfterEach step clears both contexts so no test inherits another's tenant or
 * user.
 */
package cn.mirevo.crm.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cn.mirevo.crm.CrmApplication;
import cn.mirevo.crm.dal.config.entity.ProductLine;
import cn.mirevo.crm.dal.config.entity.SpecialDateAllocRuleDate;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.config.mapper.SpecialDateAllocRuleDateMapper;
import cn.mirevo.crm.dal.util.BizTableContext;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * 租户库前缀、@MapF2F/@MapF2L 结果转换、审计字段填充
 */
@SpringBootTest(classes = CrmApplication.class)
class TenantCatalogTest {

    /**
     * Tenant id whose database crm_9001 every test here routes to.
     */
    static final long TENANT = 9001L;

    @Autowired
    private ProductLineMapper productLineMapper;
    @Autowired
    private SpecialDateAllocRuleDateMapper ruleDateMapper;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Static because it runs before any instance exists; JUnit's Spring extension supplies the
     * DataSource parameter.
     */
    @BeforeAll
    static void tenantDatabase(@Autowired DataSource dataSource) throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            // Dropping first gives every run of this class an empty tenant database, which the
            // exact-equality checks on rule dates rely on.
            connection.createStatement().execute("drop database if exists crm_" + TENANT);
            connection.createStatement().execute("create database crm_" + TENANT);
            connection.setCatalog("crm_" + TENANT);
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("schema.sql"));
            // Switches the pooled connection back to crm before it is returned, so later users of
            // that connection do not start in the tenant database.
            connection.setCatalog("crm");
        }
    }

    @AfterEach
    void clear() {
        BizTableContext.clear();
        LoginUtils.clear();
    }

    /**
     * The catalog name is concatenated into the SQL, so it must be a bare database name.
     */
    private int count(String catalog, String num) {
        return jdbcTemplate.queryForObject("select count(*) from " + catalog + ".product_line where num = ?",
            Integer.class, num);
    }

    @Test
    void tenantGoesToItsOwnDatabaseAndNoTenantToTheCatalog() {
        // The nanoTime suffix keeps the num unique across runs, so the counts below can only be 0
        // or 1.
        String tenantNum = "T" + System.nanoTime();
        BizTableContext.putBizId(TENANT);
        ProductLine tenantLine = ProductLine.builder().num(tenantNum).bizId(TENANT).name("tenant").build();
        productLineMapper.insert(tenantLine);
        // Reading back by id finds the row, so selects use the same tenant database as the insert.
        assertEquals("tenant", productLineMapper.selectById(tenantLine.getId()).getName());
        assertEquals(1, count("crm_" + TENANT, tenantNum));
        assertEquals(0, count("crm", tenantNum));

        // With no tenant in the context, the bizId 0 row lands in crm and not in crm_9001.
        BizTableContext.clear();
        String catalogNum = "C" + System.nanoTime();
        productLineMapper.insert(ProductLine.builder().num(catalogNum).bizId(0L).name("catalog").build());
        assertEquals(1, count("crm", catalogNum));
        assertEquals(0, count("crm_" + TENANT, catalogNum));
    }

    @Test
    void mapAnnotatedMethodsReturnTheirMaps() {
        BizTableContext.putBizId(TENANT);
        ProductLine a = ProductLine.builder().num("A" + System.nanoTime()).bizId(TENANT).name("小学").build();
        ProductLine b = ProductLine.builder().num("B" + System.nanoTime()).bizId(TENANT).name("初中").build();
        productLineMapper.insert(a);
        productLineMapper.insert(b);
        // queryNames turns the rows into a map from id to name.
        assertEquals(ImmutableMap.of(a.getId(), "小学", b.getId(), "初中"),
            productLineMapper.queryNames(TENANT, Arrays.asList(a.getId(), b.getId())));

        Date day1 = new Date(1767225600000L);
        // The two dates are 86,400,000 ms (one day) apart.
        Date day2 = new Date(1767312000000L);
        // Rule 11 gets two dates and rule 12 one.
        for (Object[] row : new Object[][] { { 11L, day1 }, { 11L, day2 }, { 12L, day1 } }) {
            ruleDateMapper.insert(SpecialDateAllocRuleDate.builder().bizId(TENANT).specialRuleId((Long) row[0])
                .validDate((Date) row[1]).build());
        }
        // Rule 13 has no rows and is missing from the result map rather than mapped to an empty
        // list; dates keep insertion order.
        Map<Long, List<Date>> dates = ruleDateMapper.selectByBizIdAndSpecialRuleIds(TENANT, Arrays.asList(11L, 12L, 13L));
        assertEquals(ImmutableMap.of(11L, Lists.newArrayList(day1, day2), 12L, Lists.newArrayList(day1)), dates);
    }

    @Test
    void insertFillsAuditFieldsFromTheSignedInUser() {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(5L);
        user.setBizId(TENANT);
        LoginUtils.setCurrentUser(user);
        BizTableContext.putBizId(TENANT);
        // No bizId is set on the entity; biz_id comes from the tenant context and create_by from
        // the signed-in user.
        ProductLine line = ProductLine.builder().num("S" + System.nanoTime()).name("stuffed").build();
        productLineMapper.insert(line);
        Map<String, Object> row = jdbcTemplate.queryForMap(
            "select create_by, biz_id, create_time from crm_" + TENANT + ".product_line where id = ?", line.getId());
        assertEquals(5L, ((Number) row.get("create_by")).longValue());
        assertEquals(TENANT, ((Number) row.get("biz_id")).longValue());
        assertNotNull(row.get("create_time"));
    }
}
