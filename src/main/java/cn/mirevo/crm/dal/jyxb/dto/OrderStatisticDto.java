package cn.mirevo.crm.dal.jyxb.dto;

import lombok.Data;

/**
 * 充值订单统计项
 */
@Data
public class OrderStatisticDto {

    /**
     * 家长id
     */
    private Long parentId;

    /**
     * 交易号
     */
    private String tradeNo;

    /**
     * 充值类型
     */
    private Integer chargeType;

    /**
     * 金额(元)
     */
    private Double amount;

    /**
     * 时间(秒)
     */
    private Long gmtCreate;
}
