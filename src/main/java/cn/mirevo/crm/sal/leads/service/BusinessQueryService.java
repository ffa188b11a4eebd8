package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.dal.dto.BusinessQuery;

/**
 * 业务字段（p1~p20）筛选条件转 SQL
 */
public interface BusinessQueryService {

    /**
     * 把一个业务字段条件转成一行 SQL 条件（以 AND 开头），拼到线索查询的 where 后
     *
     * @param alias 线索表在查询中的别名
     * @param fkType 多选字段值所在 leads_business_extension 的关联类型：1 原始线索，2 线索
     */
    String buildBusinessQuery(Long bizId, BusinessQuery query, String alias, int fkType);
}
