/** Stand-in for the maker's customer center (cn.mirevo.customer.center): first order of a customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 客户首单信息
 */
@Data
public class CustomerOrderSimpleInfoResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 下单时间 */
    private Date orderTime;

    /** 订单金额(分) */
    private Long orderAmount;

    /** 商品名称 */
    private String skuName;

    /** 商品id */
    private String skuId;
}
