/*
 * Declares listing leads bindings in two variants, one from ES, with the same request. It also
 * declares transferring and unbinding bindings, each per business.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.sal.leads.LeadsManageResp;
import cn.mirevo.crm.sal.leads.dto.req.LeadsBindingQueryReq;
import cn.mirevo.crm.sal.leads.dto.req.LeadsTransferReq;

import java.util.List;

public interface LeadsManageService {

    List<LeadsManageResp> list(Long bizId, LeadsBindingQueryReq params);

    List<LeadsManageResp> listFromEs(Long bizId, LeadsBindingQueryReq params);

    void transfer(Long bizId, LeadsTransferReq params);

    void unbind(Long bizId, LeadsTransferReq params);
}
