/*
 * Stores per-step completion flags in an init_step table inside the catalog from BizTableContext,
 * so callers must set that context first. isDone reads a step's flag, notDone negates it, and
 * setIsDone upserts it.
 */
package cn.mirevo.crm.init.service.impl;

import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.init.service.InitStepService;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class InitStepServiceImpl implements InitStepService {

    private static final Logger log = LoggerFactory.getLogger(InitStepServiceImpl.class);

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public boolean notDone(String step) {
        return !isDone(step);
    }

    @Override
    public boolean isDone(String step) {
        String catalog = BizTableContext.getCatalog();
        // The catalog is concatenated into the SQL, while step is bound as a named parameter.
        String sql = "SELECT `is_done` FROM " + catalog + ".init_step WHERE step=:step";
        Map<String, String> param = new HashMap<>();
        param.put("step", step);
        boolean result = false;
        try {
            // A missing row gives false. Any query error is logged and also gives false, so a
            // failed read makes the step run again.
            result = Boolean.TRUE.equals(jdbcTemplate.query(sql, param, (ResultSet rs) -> {
                if (rs.next()) {
                    int val = rs.getInt("is_done");
                    return val != 0;
                }
                return false;
            }));
        } catch (Exception e) {
            log.info("failed get init_step:{}", step, e);
        }
        return result;
    }

    @Override
    public void setIsDone(String step, boolean isDone) {
        String catalog = BizTableContext.getCatalog();
        // Repeated calls for one step update is_done, stored as 1 or 0, when step is a unique or
        // primary key. Unlike isDone, errors here propagate.
        String sql = "INSERT INTO " + catalog + ".`init_step`(`step`, `is_done`) VALUES(:step, :is_done) " +
                "ON DUPLICATE KEY UPDATE `is_done`=VALUES(`is_done`)";

        Map<String, Object> param = new HashMap<>();
        param.put("step", step);
        param.put("is_done", isDone ? 1 : 0);

        jdbcTemplate.update(sql, param);
    }
}
