/** Stand-in for the maker's SCRM auto-tag settings service (com.kuaike.scrm): answers from scrm.tag_auto of stubs/sql/scrm.sql. */
package com.kuaike.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.kuaike.scrm.common.service.ScrmTagAutoService;
import com.kuaike.scrm.common.service.dto.resp.TagAutoRespDto;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.List;

@Service
public class ScrmTagAutoServiceImpl implements ScrmTagAutoService {

    private final JdbcTemplate jdbcTemplate;

    public ScrmTagAutoServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<TagAutoRespDto> list(Long bizId) {
        if (bizId == null) {
            return Lists.newArrayList();
        }
        return jdbcTemplate.query("SELECT type, is_enable FROM scrm.tag_auto WHERE biz_id = ? ORDER BY type", (rs, i) -> {
            TagAutoRespDto dto = new TagAutoRespDto();
            dto.setType(rs.getInt("type"));
            dto.setIsEnable(rs.getInt("is_enable"));
            return dto;
        }, bizId);
    }

    @Override
    public Integer queryIsEnableByType(Long bizId, Integer type) {
        if (bizId == null || type == null) {
            return 0;
        }
        List<Integer> values = jdbcTemplate.queryForList("SELECT is_enable FROM scrm.tag_auto WHERE biz_id = ? AND type = ?",
                Integer.class, bizId, type);
        return values.isEmpty() || values.get(0) == null ? 0 : values.get(0);
    }
}
