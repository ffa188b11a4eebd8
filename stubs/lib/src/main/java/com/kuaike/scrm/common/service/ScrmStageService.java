/** Stand-in for the maker's SCRM customer stage service (com.kuaike.scrm), answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.resp.StageDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ScrmStageService {

    /** 商户全部阶段, 按顺序 */
    List<StageDto> getAllStage(Long bizId);

    StageDto getById(Long bizId, Long stageId);

    List<StageDto> getByIds(Long bizId, Collection<Long> stageIds);

    /** 阶段id -> 阶段 */
    Map<Long, StageDto> getMapByIds(Long bizId, Collection<Long> stageIds);

    /** 第一个阶段, 没有为null */
    StageDto getFirstStage(Long bizId);

    /** 最后一个阶段, 没有为null */
    StageDto getLastStage(Long bizId);

    /** 阶段id -> 顺序(从0开始) */
    Map<Long, Integer> getStageIndex(Long bizId);
}
