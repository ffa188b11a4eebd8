/** Stand-in for the maker's SCRM batch cache service (com.kuaike.scrm): 群发前缓存一批客户编号, 数据在 stubs/sql 的 scrm 库. */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.resp.BatchCacheDto;

import java.util.List;

public interface BatchCacheService {

    /** 缓存一批客户编号, 返回批次id */
    BatchCacheDto getBatchIdByData(List<String> customerNums);
}
