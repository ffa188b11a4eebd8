/** Stand-in for the maker's customer center (cn.mirevo.customer.center): customer events; written from how this code uses it. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;

/**
 * 客户事件服务
 */
public interface CcCustomerEventService {

    /**
     * 记录客户事件
     */
    void add(CustomerEventReq req);
}
