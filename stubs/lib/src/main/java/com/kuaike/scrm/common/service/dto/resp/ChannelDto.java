/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

/** 渠道 */
@Data
public class ChannelDto {

    /** 渠道id */
    private Long id;

    /** 渠道编号 */
    private String num;

    /** 名称 */
    private String name;

    /** 是否启用 */
    private Integer isEnabled;
}
