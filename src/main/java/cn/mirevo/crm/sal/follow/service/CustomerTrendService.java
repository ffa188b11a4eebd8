/*
 * Declares the customer-trend operations: listing trend entries, recording bind and release events
 * for leads, recording customer field, stage and tag changes, inserting a trend row and a
 * statistics query by operator type. Bind and release come in single-lead, collection and
 * lead-to-customer map forms, so callers can pass one lead or a batch.
 */
package cn.mirevo.crm.sal.follow.service;

import cn.mirevo.crm.common.dto.alloc.LeadsAllocRulesDto;
import cn.mirevo.crm.common.dto.follow.TrendReqDto;
import cn.mirevo.crm.common.dto.trend.FieldUpdateInfo;
import cn.mirevo.crm.common.dto.trend.TrendDto;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.dal.leads.entity.CustomerTrend;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.sal.follow.dto.CustomerStatisticsReq;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public interface CustomerTrendService {

    List<TrendDto> trendList(TrendReqDto req);

    void refresh(Long corpId, Long leadsId, Long custId, String operator);

    void bind(Long corpId, Long leadsId, OperatorType operType, Long operId, Long custId, String operator);

    /**
     * The batch bind also takes a remark and an allocation-rule map keyed by lead id, which the
     * single-lead form lacks.
     */
    void bind(Long corpId, Collection<Long> leadsIds, OperatorType operType, Long operId, Long custId,
            String remark, Map<Long, LeadsAllocRulesDto> leadsAllocRulesMap, String operator);

    /**
     * Release overloads take operator as the second argument, unlike bind, so argument order
     * differs between the two families.
     */
    void release(Long corpId, String operator, Long leadsId, OperatorType operType, Long operId, Long custId,
            String remark);

    void release(Long corpId, String operator, Collection<Long> leadsIds, OperatorType operType, Long operId, Long custId,
            String remark);

    /**
     * Here each lead id maps to its own customer id, so no single custId parameter is passed.
     */
    void release(Long corpId, String operator, Map<Long, Long> leadsCustMap, OperatorType operType, Long operId,
            String remark);

    void customerUpdate(Long corpId, Long leadsId, Long custId, List<FieldUpdateInfo> updateItems);

    void stageUpdate(Long corpId, LeadsLib leads, Long custId, Long stageId, String remark, JsonContentDto json, Integer operateSystem);

    void tagUpdate(Long corpId, Long leadsId, Long custId, List<String> tagCodes, List<String> deleteTagCodes, JsonContentDto json, Integer operateSystem);

    void insertCustomerTrend(CustomerTrend customerTrend, boolean immediate);

    Map<Long, Long> statisticsQuery(CustomerStatisticsReq req, List<OperatorType> operTypeList);
}
