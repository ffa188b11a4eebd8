/** Stand-in for the maker's SCRM goods (spu/sku) service (com.kuaike.scrm), answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.resp.SpuSimpleInfoResp;

import java.util.List;

public interface ScrmSkuService {

    /** 商品, 未知为null */
    SpuSimpleInfoResp querySpuSimpleInfo(Long bizId, String productId);

    /** 商品(商品id或外部商品id)下各sku的外部sku id */
    List<String> querySkuOutSkuIdsByProductIds(List<String> productIds);
}
