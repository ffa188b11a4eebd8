/*
 * Declares CRM configuration lookups keyed by corpId, business type, product line ID or a filter
 * request, each returning a settings object, a dictionary list or a flag.
 */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsDictionaryReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsDictionaryResp;
import cn.mirevo.crm.common.service.dto.resp.CrmSalesConfigResp;
import cn.mirevo.crm.common.service.dto.resp.OrderAmountConfResp;

import java.util.List;

public interface CrmConfigService {

    CrmSalesConfigResp getSalesConfig(String corpId);

    /**
     * The request filters by corpId and product line, and its isSystem and isBusiness flags choose
     * which dictionary scope and which usage entries come back.
     */
    List<CrmLeadsDictionaryResp> getLeadsDictionary(CrmLeadsDictionaryReq crmLeadsDictionaryReq);

    /**
     * 指定业务下是否开启按"手机号、企微客户ID" 去重
     * @param corpId 企业ID
     * @param bizType 业务类型
     * @return 返回是true开启，否则未开启
     */
    boolean openNoRepeat(String corpId, String bizType);


    /**
     * 获取产品线上的订单录入金额配置
     * @param productLineId 产品线ID
     */
    OrderAmountConfResp getOrderAmountConf(Long productLineId);
}
