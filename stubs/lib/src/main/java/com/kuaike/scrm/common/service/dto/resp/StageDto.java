/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

/** 客户阶段 */
@Data
public class StageDto {

    /** 阶段id */
    private Long id;

    /** 阶段名称 */
    private String stageName;

    /** 阶段值 */
    private String stageValue;

    /** 阶段类型 */
    private Integer type;
}
