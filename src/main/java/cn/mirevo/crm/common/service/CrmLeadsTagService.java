package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsTagReq;

/**
 * 线索标签服务
 */
public interface CrmLeadsTagService {

    /**
     * 给线索添加标签
     * @param req 业务方、销售线、线索及要添加的标签；saveLog=1 时记录客户动态
     */
    void add(CrmLeadsTagReq req);
}
