/** Stand-in for the maker's SCRM business service (com.kuaike.scrm): answers from scrm.biz of stubs/sql/scrm.sql. */
package com.kuaike.scrm.common.service.impl;

import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

import java.util.List;

@Service
public class ScrmBizServiceImpl implements ScrmBizService {

    private static final String COLUMNS = "SELECT id, corp_id, is_open_crm FROM scrm.biz";

    private static final RowMapper<BizSimpleDto> MAPPER = (rs, i) -> {
        BizSimpleDto dto = new BizSimpleDto();
        dto.setId(rs.getLong("id"));
        dto.setCorpId(rs.getString("corp_id"));
        dto.setIsOpenCrm(rs.getInt("is_open_crm"));
        return dto;
    };

    private final JdbcTemplate jdbcTemplate;

    public ScrmBizServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<BizSimpleDto> getAll() {
        return jdbcTemplate.query(COLUMNS + " ORDER BY id", MAPPER);
    }

    @Override
    public BizSimpleDto getById(Long bizId) {
        if (bizId == null) {
            return null;
        }
        return jdbcTemplate.query(COLUMNS + " WHERE id = ?", MAPPER, bizId).stream().findFirst().orElse(null);
    }

    @Override
    public BizSimpleDto getByCorpId(String corpId) {
        if (StringUtils.isBlank(corpId)) {
            return null;
        }
        return jdbcTemplate.query(COLUMNS + " WHERE corp_id = ? ORDER BY id", MAPPER, corpId).stream().findFirst().orElse(null);
    }
}
