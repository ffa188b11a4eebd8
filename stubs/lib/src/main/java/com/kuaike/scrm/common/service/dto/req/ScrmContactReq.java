/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.req;

import lombok.Data;

/** 企微联系人查询请求 */
@Data
public class ScrmContactReq {

    /** 商户id */
    private Long bizId;

    /** 企业id */
    private String corpId;

    /** 联系人id */
    private String contactId;

    /** 调用方系统 */
    private String upstreamSys;
}
