package cn.mirevo.crm.sal.imports.service;

import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.sal.imports.dto.req.RawLeadsAddReq;

/**
 * 手动录入单条线索
 */
public interface RawLeadsAddService {

    /**
     * 录入线索并绑定到员工
     */
    RawLeadsLib add(RawLeadsAddReq params);
}
