/*
 * Declares per-corporation upkeep of lead transfer rules: add and mod share one request type, and
 * list filters through a list request. getUserRuleMap returns one LeadsTransferRules entity per
 * user id, keyed by that id.
 */
package cn.mirevo.crm.sal.conf.service;

import cn.mirevo.crm.common.dto.conf.req.LeadsTransferRulesAddReq;
import cn.mirevo.crm.common.dto.conf.req.LeadsTransferRulesListReq;
import cn.mirevo.crm.common.dto.conf.resp.LeadsTransferRulesResp;
import cn.mirevo.crm.dal.config.entity.LeadsTransferRules;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface LeadsTransferRulesService {

    void add(Long corpId, LeadsTransferRulesAddReq addReq);

    List<LeadsTransferRulesResp> list(Long corpId, LeadsTransferRulesListReq listReq);

    void mod(Long corpId, LeadsTransferRulesAddReq addReq);

    Map<Long, LeadsTransferRules> getUserRuleMap(Long currentCorpId, Collection<Long> userIds);

}
