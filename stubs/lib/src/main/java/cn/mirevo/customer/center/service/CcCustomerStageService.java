/** Stand-in for the maker's customer center (cn.mirevo.customer.center): customer stages; written from how this code uses it. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.BatchSetStageReq;
import cn.mirevo.customer.center.dto.req.SetStageReq;

/**
 * 客户阶段服务（按产品线）
 */
public interface CcCustomerStageService {

    /**
     * 设置客户在产品线上的阶段
     */
    void setStage(SetStageReq req);

    /**
     * 批量设置阶段
     */
    void batchSetStage(BatchSetStageReq req);

    /**
     * 把旧客户的阶段转到新客户（新客户已有该产品线阶段的保留新客户的）
     */
    void updateStage(Long bizId, String oldCustomerNum, String newCustomerNum);
}
