/** Stand-in for the maker's SCRM role service (com.kuaike.scrm): answers from scrm.role of stubs/sql/scrm.sql. */
package com.kuaike.scrm.common.service.impl;

import com.kuaike.scrm.common.service.ScrmRoleService;
import com.kuaike.scrm.common.service.dto.resp.ScrmRoleResp;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ScrmRoleServiceImpl implements ScrmRoleService {

    private final JdbcTemplate jdbcTemplate;

    public ScrmRoleServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public ScrmRoleResp getRoleInfoByRoleId(Long bizId, Long roleId) {
        if (bizId == null || roleId == null) {
            return null;
        }
        return jdbcTemplate.query("SELECT type FROM scrm.role WHERE biz_id = ? AND id = ?", (rs, i) -> {
            ScrmRoleResp resp = new ScrmRoleResp();
            resp.setType(rs.getInt("type"));
            return resp;
        }, bizId, roleId).stream().findFirst().orElse(null);
    }
}
