package cn.mirevo.crm.sal.performance.dto;

import lombok.Data;

/**
 * 抵扣流水
 */
@Data
public class WriteOffDto {

    /** 充值单ID */
    private Long rechargeFormId;

    /** 金额类型 */
    private Integer amountType;

    /** 金额（分） */
    private Long amount;
}
