/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

/** 自动打标签配置 */
@Data
public class TagAutoRespDto {

    /** 类型 */
    private Integer type;

    /** 是否启用 */
    private Integer isEnable;
}
