/*
 * Declares the same per-corporation rule lifecycle as the allocation rules, here for shuffle
 * rules: add and mod return a String, and delete, enable and unEnable take a rule id. It also
 * lists, reorders by RuleSortReq and matches one lead id to a ShuffleRuleMatchResult.
 */
package cn.mirevo.crm.sal.conf.service;

import cn.mirevo.crm.common.dto.conf.ShuffleRuleMatchResult;
import cn.mirevo.crm.common.dto.conf.req.RuleSortReq;
import cn.mirevo.crm.common.dto.conf.req.ShuffleRuleReqDto;
import cn.mirevo.crm.common.dto.conf.resp.ShuffleRuleRespDto;

import java.util.List;

public interface LeadsShuffleRuleService {

    String add(Long corpId, ShuffleRuleReqDto reqDto);

    String mod(Long corpId, ShuffleRuleReqDto reqDto);

    void delete(Long corpId, String ruleId);

    void enable(Long corpId, String ruleId);

    void unEnable(Long corpId, String ruleId);

    List<ShuffleRuleRespDto> list(Long corpId);

    void sort(Long corpId, RuleSortReq sortReq);

    ShuffleRuleMatchResult matchShuffleRules(Long corpId, Long leadsId);

}
