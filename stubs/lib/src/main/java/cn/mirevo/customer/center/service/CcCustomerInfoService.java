/** Stand-in for the maker's customer center (cn.mirevo.customer.center): customer info (details, stage, mobiles); written from how this code uses it. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.dto.resp.CustomerStageInfoResp;

/**
 * 客户信息服务
 */
public interface CcCustomerInfoService {

    /**
     * 客户资料，客户不存在时 null
     */
    CustomerDetailResp queryCustomerDetail(Long bizId, String customerNum);

    /**
     * 客户最近设置的阶段，客户不存在时 null
     */
    CustomerStageInfoResp queryCustomerStage(Long bizId, String customerNum);

    /**
     * 修改客户的手机号和资料
     */
    void modCustomerMobiles(ModMobileReq req);
}
