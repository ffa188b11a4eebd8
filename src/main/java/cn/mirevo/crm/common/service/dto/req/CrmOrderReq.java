/*
 * Request to create a lead from an order: corp, product line, customer mobile and name, order
 * number, trade amount in fen (9900 means 99.00 yuan) and the closing employee id.
 */
package cn.mirevo.crm.common.service.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 订单生成线索请求
 */
@Data
public class CrmOrderReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 企业编码
     */
    private String corpId;

    /**
     * 销售线id
     */
    private Long productLineId;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 客户名称
     */
    private String name;

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 交易金额（分）
     */
    private Long tradeAmount;

    /**
     * 成交员工id
     */
    private Long userId;
}
