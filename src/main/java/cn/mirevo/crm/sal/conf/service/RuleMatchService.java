/*
 * Declares matching of an already loaded LeadsLib and its tag names against a corporation's
 * shuffle and allocation rules.
 */
package cn.mirevo.crm.sal.conf.service;

import cn.mirevo.crm.common.dto.conf.AllocRuleMatchResult;
import cn.mirevo.crm.common.dto.conf.ShuffleRuleMatchResult;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;

import java.util.List;

public interface RuleMatchService {

    ShuffleRuleMatchResult matchShuffleRules(Long corpId, LeadsLib leadsLib, List<String> tagNameList);

    AllocRuleMatchResult matchAllocRules(Long corpId, LeadsLib leadsLib, List<String> tagNameList, String productLineNum);

    /**
     * Unlike matchAllocRules, this takes no product line number and returns a list of results
     * rather than one.
     */
    List<AllocRuleMatchResult> allMatchAllocRules(Long corpId, LeadsLib leadsLib,
                                                  List<String> tagNameList);

    /**
     * Checks one given candidate owner, nextLeadsOwner, and answers with a boolean instead of a
     * match result.
     */
    boolean matchAllocRule(Long corpId, LeadsLib leadsLib, List<String> tagNameList, Long nextLeadsOwner, String productLineNum);

    List<AllocRuleMatchResult> getAllocRuleList(Long corpId, Long productLineId);
}
