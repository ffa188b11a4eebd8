/**
 * Stand-in for the maker's SCRM channel service (com.kuaike.scrm): answers from scrm.channel (渠道: 编号, 名称, 来源标识,
 * 来源系统里的渠道名, 是否启用) of stubs/sql/scrm.sql.
 */
package com.kuaike.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@Service
public class ScrmChannelServiceImpl implements ScrmChannelService {

    private static final String COLUMNS = "SELECT id, num, name, is_enabled FROM scrm.channel WHERE biz_id = :bizId";

    private static final RowMapper<ChannelDto> MAPPER = (rs, i) -> {
        ChannelDto dto = new ChannelDto();
        dto.setId(rs.getLong("id"));
        dto.setNum(rs.getString("num"));
        dto.setName(rs.getString("name"));
        dto.setIsEnabled(rs.getInt("is_enabled"));
        return dto;
    };

    private final NamedParameterJdbcTemplate jdbc;

    public ScrmChannelServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    /** 按一列取商户下的第一个渠道 */
    private ChannelDto findOne(Long bizId, String column, Object value) {
        if (bizId == null || value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
            return null;
        }
        return jdbc.query(COLUMNS + " AND " + column + " = :value ORDER BY id",
                        new MapSqlParameterSource("bizId", bizId).addValue("value", value), MAPPER)
                .stream().findFirst().orElse(null);
    }

    private <T> List<ChannelDto> findIn(Long bizId, String column, Collection<T> values) {
        if (bizId == null || values == null) {
            return Lists.newArrayList();
        }
        List<T> list = values.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        if (list.isEmpty()) {
            return Lists.newArrayList();
        }
        return jdbc.query(COLUMNS + " AND " + column + " IN (:values) ORDER BY id",
                new MapSqlParameterSource("bizId", bizId).addValue("values", list), MAPPER);
    }

    @Override
    public ChannelDto getById(Long bizId, Long channelId) {
        return findOne(bizId, "id", channelId);
    }

    @Override
    public List<ChannelDto> getByIds(Long bizId, Collection<Long> channelIds) {
        return findIn(bizId, "id", channelIds);
    }

    @Override
    public ChannelDto getByNum(Long bizId, String num) {
        return findOne(bizId, "num", num);
    }

    @Override
    public ChannelDto getByName(Long bizId, String name) {
        return findOne(bizId, "name", name);
    }

    @Override
    public ChannelDto getBySourceKey(Long bizId, String sourceKey) {
        return findOne(bizId, "source_key", sourceKey);
    }

    @Override
    public ChannelDto getBySourceName(Long bizId, String sourceName) {
        return findOne(bizId, "source_name", sourceName);
    }

    @Override
    public Map<String, Long> getIdByNums(Long bizId, Collection<String> nums) {
        Map<String, Long> result = Maps.newHashMap();
        findIn(bizId, "num", nums).forEach(channel -> result.put(channel.getNum(), channel.getId()));
        return result;
    }

    @Override
    public Map<Long, String> getNameByIds(Long bizId, Collection<Long> channelIds) {
        Map<Long, String> result = Maps.newHashMap();
        findIn(bizId, "id", channelIds).forEach(channel -> result.put(channel.getId(), channel.getName()));
        return result;
    }

    @Override
    public Map<Long, String> getNumByIds(Long bizId, Collection<Long> channelIds) {
        Map<Long, String> result = Maps.newHashMap();
        findIn(bizId, "id", channelIds).forEach(channel -> result.put(channel.getId(), channel.getNum()));
        return result;
    }
}
