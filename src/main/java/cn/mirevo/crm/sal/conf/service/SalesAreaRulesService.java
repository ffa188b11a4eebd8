/*
 * Declares per-corporation sales area rules: list, add and mod use request objects, and delete
 * takes a list of ids. It also lists managed areas as CrmAreaDto and maps user ids to the sets of
 * areas they manage.
 */
package cn.mirevo.crm.sal.conf.service;

import cn.mirevo.crm.common.dto.conf.req.SalesAreaRulesAddReq;
import cn.mirevo.crm.common.dto.conf.req.SalesAreaRulesListReq;
import cn.mirevo.crm.common.dto.conf.resp.CrmAreaDto;
import cn.mirevo.crm.common.dto.conf.resp.SalesAreaRulesResp;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SalesAreaRulesService {

    List<SalesAreaRulesResp> list(Long corpId, SalesAreaRulesListReq listReq);

    void add(Long corpId, SalesAreaRulesAddReq addReq);

    void delete(Long corpId, List<String> Ids);

    List<CrmAreaDto> manageAreaList(Long corpId, SalesAreaRulesListReq listReq);

    void mod(Long corpId, SalesAreaRulesAddReq addReq);

    /**
     * 根据条线ID 和 销售id，拿到，他管理的所有省区
     * @param corpId
     * @param userIds
     * @return map key : userId value: area list
     */
    Map<Long, Set<String>> getUserPLineManageAreaList(Long corpId, Long productLineId,
                                                      Collection<Long> userIds);

    /**
     * Takes a single userId yet still returns a map keyed by user id to area sets. Unlike
     * getUserPLineManageAreaList, it is not scoped to a product line or a user collection.
     */
    Map<Long, Set<String>> getUserManageAreaMap(Long corpId, Long userId);
}
