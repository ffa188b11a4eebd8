/*
 * Provisions a per-business database catalog in three resumable steps: create the database and its
 * init_step table, grant the configured user privileges on it, then create the tables defined in
 * the classpath script schema.sql. initialize reads the catalog from BizTableContext and runs each
 * step only when initStepService reports it not done, so a rerun after a failure skips the
 * finished steps. Each step writes its done flag only after its SQL succeeds and turns a
 * DataAccessException into a BusinessException. Table creation parses the script with JSqlParser
 * and rewrites each CREATE TABLE to target the catalog.
 */
package cn.mirevo.crm.init.service.impl;

import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.init.service.InitStepService;
import cn.mirevo.crm.init.service.SchemaService;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.io.InputStream;
import java.util.List;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.create.table.CreateTable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class SchemaServiceImpl implements SchemaService {
    private static final Logger log = LoggerFactory.getLogger(SchemaServiceImpl.class);
    private static final String SCHEMA_SQL = "schema.sql";
    /**
     * Inserted verbatim into the GRANT statement as its privilege list.
     */
    private static final String PERMS = "select,insert,update,delete,create,alter,drop";
    @Value("${dynamic.catalog.user}")
    private String dbUser;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private InitStepService initStepService;

    @Override
    public boolean isInitialized(Long bizId) {
        // Checks only the table-creation flag, the last of the three steps initialize runs.
        return initStepService.isDone("schema:create_tables");
    }

    @Override
    public void initialize(Long bizId) {
        log.info("create schema, bizId={}", bizId);
        String catalog = BizTableContext.getCatalog();
        // The catalog must be set on BizTableContext before this call; there is no fallback.
        if (catalog == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未指定catalog");
        }
        // 创建数据库
        if (initStepService.notDone("schema:create_database")) {
            createDatabase(catalog);
        }
        // 授权
        if (initStepService.notDone("schema:grant")) {
            grant(catalog, dbUser);
        }
        // 创建表
        if (initStepService.notDone("schema:create_tables")) {
            createTables(catalog);
        }
    }

    /**
     * Parses the stream as UTF-8 SQL and closes it in the finally block, so it is closed whether
     * parsing succeeds or throws.
     */
    public List<Statement> readSchema(InputStream in) throws Exception {
        Statements statements;
        try {
            CCJSqlParser parser = CCJSqlParserUtil.newParser(in, "UTF-8");
            statements = CCJSqlParserUtil.parseStatements(parser);
        } finally {
            in.close();
        }
        return statements.getStatements();
    }

    @Override
    public void createDatabase(String catalog) {
        try {
            String sql = String.format("CREATE DATABASE IF NOT EXISTS %s DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci",
                catalog);
            jdbcTemplate.execute(sql);
            // Creates the init_step table inside the new catalog: one row per step name, with
            // is_done 0 for unfinished and 1 for finished.
            sql = "create table if not exists " + catalog + ".init_step (\n"
                    + "    `step` varchar(128) primary key comment '安装步骤',\n"
                    + "    `is_done` int default 0 comment '0:未完成 1:已完成'\n"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT '安装步骤'";
            jdbcTemplate.update(sql);
            // Reached only after both statements succeed, so a failure in either one leaves the
            // step unfinished.
            initStepService.setIsDone("schema:create_database", true);
        } catch (DataAccessException e) {
            e.printStackTrace();
            log.error("创建数据库失败:{}", catalog, e);
            initStepService.setIsDone("schema:create_database", false);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建数据库失败");
        }
    }

    @Override
    public void grant(String catalog, String dbUser) {
        if (StringUtils.isBlank(dbUser)) {
            log.warn("db user is blank");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置数据库用户，无法完成授权");
        }
        try {
            // With catalog crm_1 and user app this builds "GRANT
            // select,insert,update,delete,create,alter,drop ON crm_1.* TO app".
            String sql = String.format("GRANT %s ON %s.* TO %s", PERMS, catalog, dbUser);
            jdbcTemplate.execute(sql);
            log.info("授权 {} 给 {}", catalog, dbUser);
            initStepService.setIsDone("schema:grant", true);
        } catch (DataAccessException e) {
            e.printStackTrace();
            log.error("自动授权失败:{} -> {}", catalog, dbUser, e);
            initStepService.setIsDone("schema:grant", false);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "数据库授权失败");
        }
    }

    @Override
    public void createTables(String catalog) {
        // The flag is cleared first, so a missing script, a parse error, an empty script or a
        // failing table all leave the step marked unfinished.
        initStepService.setIsDone("schema:create_tables", false);
        List<Statement> statements;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream(SCHEMA_SQL)) {
            // getResourceAsStream returns null for a missing resource. The catch below reports
            // this as a script parse failure.
            if (in == null) {
                throw new NullPointerException("缺少数据库初始化脚本");
            }
            statements = this.readSchema(in);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("解析数据库脚本失败，请检查初始化脚本", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "解析数据脚本失败，请检查初始化脚本是否正常。");
        }
        if (CollectionUtils.isEmpty(statements)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "没有找到任何表，请检查初始化脚本是否正常。");
        }
        // Statements other than CREATE TABLE are skipped. A failing table ends the loop, and the
        // tables created before it stay in place.
        for (Statement statement : statements) {
            if (statement instanceof CreateTable) {
                this.createTable(catalog, (CreateTable) statement);
            }
        }
        initStepService.setIsDone("schema:create_tables", true);
    }

    private void createTable(String catalog, CreateTable createTable) {
        Table table = createTable.getTable();
        // The parsed Table is renamed in place, so with catalog crm_1, table customer becomes
        // crm_1.customer.
        String name = catalog + "." + table.getName();
        table.setName(name);
        // IF NOT EXISTS lets a rerun pass over tables that were already created.
        createTable.setIfNotExists(true);
        String sql = createTable.toString();
        log.info("create table:{}", sql);
        try {
            jdbcTemplate.execute(sql);
        } catch (DataAccessException e) {
            e.printStackTrace();
            log.error("创建表失败:{}", name, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建表失败:" + name);
        }
    }
}
