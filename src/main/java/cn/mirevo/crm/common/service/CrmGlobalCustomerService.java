/*
 * Declares the global customer view: tHead answers a customer request with the table header cell
 * list, and list answers a global search request with its search response object.
 */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalCustomerReq;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalCustomerResp;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalSearchReq;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalSearchResp;

public interface CrmGlobalCustomerService {

    CrmGlobalCustomerResp tHead(CrmGlobalCustomerReq crmGlobalCustomerReq);

    CrmGlobalSearchResp list(CrmGlobalSearchReq crmGlobalSearchReq);
}
