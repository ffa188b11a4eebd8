/** Stand-in for the maker's SCRM phone cache service (com.kuaike.scrm): 批量外呼前缓存一批号码, 数据在 stubs/sql 的 scrm 库. */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.CustomerDto;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;

import java.util.List;

public interface CachePhoneService {

    /** 缓存一批客户号码, 返回批次id */
    BatchPhoneDto batchIdByCustomer(List<CustomerDto> customers);
}
