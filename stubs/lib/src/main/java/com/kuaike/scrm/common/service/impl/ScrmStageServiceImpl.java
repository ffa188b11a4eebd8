/**
 * Stand-in for the maker's SCRM customer stage service (com.kuaike.scrm): answers from scrm.stage (阶段: 名称, 值, 类型,
 * 顺序 seq) of stubs/sql/scrm.sql.
 */
package com.kuaike.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Service
public class ScrmStageServiceImpl implements ScrmStageService {

    private final JdbcTemplate jdbcTemplate;

    public ScrmStageServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<StageDto> getAllStage(Long bizId) {
        if (bizId == null) {
            return Lists.newArrayList();
        }
        return jdbcTemplate.query("SELECT id, stage_name, stage_value, type FROM scrm.stage WHERE biz_id = ? ORDER BY seq, id",
                (rs, i) -> {
                    StageDto dto = new StageDto();
                    dto.setId(rs.getLong("id"));
                    dto.setStageName(rs.getString("stage_name"));
                    dto.setStageValue(rs.getString("stage_value"));
                    dto.setType(rs.getInt("type"));
                    return dto;
                }, bizId);
    }

    @Override
    public StageDto getById(Long bizId, Long stageId) {
        if (stageId == null) {
            return null;
        }
        return getAllStage(bizId).stream().filter(stage -> stageId.equals(stage.getId())).findFirst().orElse(null);
    }

    @Override
    public List<StageDto> getByIds(Long bizId, Collection<Long> stageIds) {
        if (stageIds == null || stageIds.isEmpty()) {
            return Lists.newArrayList();
        }
        return getAllStage(bizId).stream().filter(stage -> stageIds.contains(stage.getId())).collect(Collectors.toList());
    }

    @Override
    public Map<Long, StageDto> getMapByIds(Long bizId, Collection<Long> stageIds) {
        Map<Long, StageDto> result = Maps.newHashMap();
        getByIds(bizId, stageIds).forEach(stage -> result.put(stage.getId(), stage));
        return result;
    }

    @Override
    public StageDto getFirstStage(Long bizId) {
        List<StageDto> stages = getAllStage(bizId);
        return stages.isEmpty() ? null : stages.get(0);
    }

    @Override
    public StageDto getLastStage(Long bizId) {
        List<StageDto> stages = getAllStage(bizId);
        return stages.isEmpty() ? null : stages.get(stages.size() - 1);
    }

    @Override
    public Map<Long, Integer> getStageIndex(Long bizId) {
        List<StageDto> stages = getAllStage(bizId);
        Map<Long, Integer> result = Maps.newHashMap();
        for (int i = 0; i < stages.size(); i++) {
            result.put(stages.get(i).getId(), i);
        }
        return result;
    }
}
