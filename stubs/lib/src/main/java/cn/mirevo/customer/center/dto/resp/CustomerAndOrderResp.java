/** Stand-in for the maker's customer center (cn.mirevo.customer.center): customers and order count of a member; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 成员的下单客户及订单数
 */
@Data
public class CustomerAndOrderResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 下单客户编号 */
    private List<String> customerNums;

    /** 订单数 */
    private Integer orderCount;
}
