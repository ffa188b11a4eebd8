package cn.mirevo.crm.sal.imports.service;

import cn.mirevo.crm.sal.imports.dto.resp.WhereDto;

/**
 * 根据customer表的手机号或姓名，查询对应销售线下的线索是怎么分配的，在哪个库
 */
public interface LeadsWhereService {

    /**
     * 根据手机号查询线索所在的库
     */
    WhereDto whereIs(Long bizId, String mobile, Long productLineId);

    /**
     * 根据客户名称查询线索所在的库
     */
    WhereDto whereIsName(Long bizId, String name, Long productLineId);
}
