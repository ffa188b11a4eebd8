/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

/** 商品(SPU) */
@Data
public class SpuSimpleInfoResp {

    /** 商品id */
    private String productId;

    /** 外部商品id */
    private String outProductId;

    /** 商品名称 */
    private String name;
}
