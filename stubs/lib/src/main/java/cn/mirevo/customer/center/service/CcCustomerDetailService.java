/** Stand-in for the maker's customer center (cn.mirevo.customer.center): customer details; written from how this code uses it. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;

/**
 * 客户资料服务
 */
public interface CcCustomerDetailService {

    /**
     * 保存客户资料（为空的字段不改）
     */
    void add(CustomerDetailReq req);

    /**
     * 客户资料，客户不存在时 null
     */
    CustomerDetailResp queryCustomerDetail(Long bizId, String customerNum);

    /**
     * 修改客户资料和手机号
     */
    void updateCustomerDetail(ModMobileReq req, String corpId);

    /**
     * 没有渠道的客户取其主客户的渠道
     */
    void channelAssignment(Long bizId);
}
