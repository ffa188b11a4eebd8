/*
 * Declares per-corporation management of lead allocation rules: add and mod return a String, while
 * delete, enable and unEnable take a rule id. It also lists rules, reorders them through a
 * RuleSortReq, and matches one lead id to an AllocRuleMatchResult.
 */
package cn.mirevo.crm.sal.conf.service;

import cn.mirevo.crm.common.dto.conf.AllocRuleMatchResult;
import cn.mirevo.crm.common.dto.conf.req.AllocRuleReqDto;
import cn.mirevo.crm.common.dto.conf.req.RuleSortReq;
import cn.mirevo.crm.common.dto.conf.resp.AllocRuleRespDto;

import java.util.List;

public interface LeadsAllocRuleService {

    String add(Long corpId, AllocRuleReqDto reqDto);

    String mod(Long corpId, AllocRuleReqDto reqDto);

    void delete(Long corpId, String ruleId);

    void enable(Long corpId, String ruleId);

    void unEnable(Long corpId, String ruleId);

    List<AllocRuleRespDto> list(Long corpId);

    void sort(Long corpId, RuleSortReq sortReq);

    AllocRuleMatchResult matchAllocRules(Long corpId, Long leadsId);

}
