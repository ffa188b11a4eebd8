package cn.mirevo.crm.jyxb.dto.resp;

import lombok.Data;

/**
 * 销售统计项（一笔充值）
 */
@Data
public class OrderStatisticsItem {

    /**
     * 家长（学生）用户id
     */
    private String userId;

    /**
     * 充值类型，见 RechargeType
     */
    private Integer chargeType;

    /**
     * 充值金额（分）
     */
    private Double amount;
}
