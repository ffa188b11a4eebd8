/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

/** 商户 */
@Data
public class BizSimpleDto {

    /** 商户id */
    private Long id;

    /** 企业id */
    private String corpId;

    /** 是否开通crm */
    private Integer isOpenCrm;
}
