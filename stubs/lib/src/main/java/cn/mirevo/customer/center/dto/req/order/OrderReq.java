/** Stand-in for the maker's customer center (cn.mirevo.customer.center): query of the customers that have orders; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 按订单条件查询客户
 */
@Data
public class OrderReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 商户id */
    private Long bizId;

    /** 下单时间起 */
    private Date orderTimeStart;

    /** 下单时间止 */
    private Date orderTimeEnd;

    /** 订单来源 */
    private String orderSource;

    /** 限定的客户编号 */
    private List<String> customerNums;

    /** 成单成员id */
    private List<Long> userIds;

    /** 订单编号 */
    private String orderNo;

    /** 商品编号：订单的 sku_id 或 sku_no 为其中之一 */
    private List<String> skuIds;
}
