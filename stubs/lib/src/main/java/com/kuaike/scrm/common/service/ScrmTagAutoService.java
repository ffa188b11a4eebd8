/** Stand-in for the maker's SCRM auto-tag settings service (com.kuaike.scrm), answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.resp.TagAutoRespDto;

import java.util.List;

public interface ScrmTagAutoService {

    /** 商户的自动打标签配置 */
    List<TagAutoRespDto> list(Long bizId);

    /** 某类自动打标签是否启用, 未配置为0 */
    Integer queryIsEnableByType(Long bizId, Integer type);
}
