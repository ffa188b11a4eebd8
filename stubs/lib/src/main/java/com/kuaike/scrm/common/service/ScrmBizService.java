/** Stand-in for the maker's SCRM business (tenant) service (com.kuaike.scrm), answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

import java.util.List;

public interface ScrmBizService {

    /** 全部商户 */
    List<BizSimpleDto> getAll();

    /** 商户, 未知为null */
    BizSimpleDto getById(Long bizId);

    /** 企业id对应的商户, 未知为null */
    BizSimpleDto getByCorpId(String corpId);
}
