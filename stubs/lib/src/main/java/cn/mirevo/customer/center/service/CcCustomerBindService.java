/** Stand-in for the maker's customer center (cn.mirevo.customer.center): members bound to customers; written from how this code uses it. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.BatchSetBindingReq;
import cn.mirevo.customer.center.dto.req.SetBindingReq;
import cn.mirevo.customer.center.dto.resp.CustomerBindingResp;

import java.util.List;

/**
 * 客户绑定成员服务（按产品线）
 */
public interface CcCustomerBindService {

    /**
     * 绑定或解绑一个成员
     */
    void setBinding(SetBindingReq req);

    /**
     * 批量绑定或解绑
     */
    void batchSetBinding(BatchSetBindingReq req);

    /**
     * 客户当前的绑定成员（不传产品线时取全部产品线）
     */
    List<CustomerBindingResp> binding(SetBindingReq req);
}
