/*
 * Declares upserting a list of global library requests and deleting entries by number, per
 * business.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.sal.leads.dto.req.GlobalLibReq;

import java.util.List;

public interface GlobalLibService {

    void insertOrUpdate(Long bizId, List<GlobalLibReq> list);

    void delete(Long bizId, List<String> nums);
}
