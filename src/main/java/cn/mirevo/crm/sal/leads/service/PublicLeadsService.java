/*
 * Declares the public and department library views. It offers a statistics map keyed by Integer,
 * and lists of each library in a plain and an ES variant sharing one query request. It also
 * declares shuffle-and-alloc.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.sal.leads.DeptLeadsResp;
import cn.mirevo.crm.sal.leads.PublicLeadsResp;
import cn.mirevo.crm.sal.leads.dto.req.PublicLeadsQueryReq;
import cn.mirevo.crm.sal.leads.dto.req.ShuffleAndAllocReq;

import java.util.List;
import java.util.Map;

public interface PublicLeadsService {

    Map<Integer, Integer> publicAndDeptLibStat(Long bizId);

    List<PublicLeadsResp> getPublicLib(Long bizId, PublicLeadsQueryReq params);

    List<PublicLeadsResp> getPublicLibByEs(Long bizId, PublicLeadsQueryReq params);

    List<DeptLeadsResp> getDeptLib(Long bizId, PublicLeadsQueryReq params);

    List<DeptLeadsResp> getDeptLibFromEs(Long bizId, PublicLeadsQueryReq params);

    void shuffleAndAlloc(Long bizId, ShuffleAndAllocReq req);
}
