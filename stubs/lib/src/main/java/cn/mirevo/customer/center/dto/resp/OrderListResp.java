/** Stand-in for the maker's customer center (cn.mirevo.customer.center): one order in the order list; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 订单列表中的订单
 */
@Data
public class OrderListResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 下单手机号 */
    private String customerMobile;
}
