/*
 * Configures MyBatis-Plus for MySQL: a table-name interceptor that prefixes each table with the
 * tenant catalog, a pagination interceptor, and two custom result and audit interceptors. The
 * catalog comes from configuration and is handed to BizTableContext once, when the bean is
 * created. The handler then reads it back for every SQL statement. When a dynamic datasource key
 * has been pushed, table names are left bare, so those queries run against that datasource's own
 * schema.
 */
package cn.mirevo.crm.common.config;

import cn.mirevo.crm.dal.interceptor.MapResultInterceptor;
import cn.mirevo.crm.dal.interceptor.StuffInterceptor;
import cn.mirevo.crm.dal.util.BizTableContext;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.DynamicTableNameInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis 配置：租户库前缀（crm / crm_N，仅 CRM 主库的表）、分页、审计字段填充、@MapF2F/@MapF2L 结果转换
 */
@Configuration
@MapperScan("cn.mirevo.crm.dal.**.mapper")
public class MybatisPlusConfig {

    private static final Logger log = LoggerFactory.getLogger(MybatisPlusConfig.class);

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor(@Value("${dynamic.catalog.name}") String catalog) {
        // Logged so the active catalog can be checked in startup logs.
        log.info("init catalog: {}", catalog);
        // Must run before any mapper call, because the table-name handler reads the catalog on
        // each statement.
        BizTableContext.initCatalog(catalog);
        DynamicTableNameInnerInterceptor tableNameInterceptor = new DynamicTableNameInnerInterceptor();
        // Example: with catalog "crm_3", no datasource key pushed and table "leads_lib", the SQL
        // table becomes "crm_3.leads_lib".
        tableNameInterceptor.setTableNameHandler((sql, tableName) -> {
            String tenantCatalog = BizTableContext.getCatalog();
            // jiayouxueba* 数据源的表不加前缀
            if (tenantCatalog == null || StringUtils.isNotBlank(DynamicDataSourceContextHolder.peek())) {
                return tableName;
            }
            return tenantCatalog + "." + tableName;
        });
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // Inner interceptors run in the order they are added, so the table names are rewritten
        // before pagination handles the statement.
        interceptor.addInnerInterceptor(tableNameInterceptor);
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));
        return interceptor;
    }

    @Bean
    public StuffInterceptor stuffInterceptor() {
        return new StuffInterceptor();
    }

    @Bean
    public MapResultInterceptor mapResultInterceptor() {
        return new MapResultInterceptor();
    }
}
