/** Stand-in for the maker's customer center (cn.mirevo.customer.center): order list; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 订单列表
 */
@Data
public class PageOrderListResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 订单 */
    private List<OrderListResp> list;
}
