/** Stand-in for the maker's SCRM settings service (com.kuaike.scrm): answers from scrm.setting of stubs/sql/scrm.sql. */
package com.kuaike.scrm.common.service.impl;

import com.kuaike.scrm.common.service.SettingService;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.List;

@Service
public class SettingServiceImpl implements SettingService {

    private final JdbcTemplate jdbcTemplate;

    public SettingServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public boolean getMobileEncrypt(Long bizId) {
        if (bizId == null) {
            return false;
        }
        List<Integer> values = jdbcTemplate.queryForList(
                "SELECT mobile_encrypt FROM scrm.setting WHERE biz_id = ?", Integer.class, bizId);
        return !values.isEmpty() && values.get(0) != null && values.get(0) == 1;
    }
}
