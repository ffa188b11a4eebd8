/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

/** 批量缓存结果 */
@Data
public class BatchCacheDto {

    /** 批次id */
    private String batchId;
}
