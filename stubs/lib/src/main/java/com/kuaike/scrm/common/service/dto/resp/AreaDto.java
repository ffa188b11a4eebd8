/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

/** 地区 */
@Data
public class AreaDto {

    /** 地区编码 */
    private String id;

    /** 名称 */
    private String name;

    /** 级别:1省 2市 3区县 */
    private Integer level;
}
