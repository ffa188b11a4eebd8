package cn.mirevo.crm.sal.performance.dto;

import lombok.Data;

/**
 * 扣费流水的扩展信息（ext字段的json）
 */
@Data
public class ExtDto {

    /** 抵扣流水（json数组） */
    private String write_off;

    /** 充值单ID，多个用逗号分隔 */
    private String rechargeFormId;

    /** 赠送金额（分） */
    private Long grantAmount;
}
