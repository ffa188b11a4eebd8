package cn.mirevo.crm.sal.performance.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 退款金额按首充/非首充的划分
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChargeType2Withdraw {

    /** 是否首充 */
    private boolean firstCharge;

    /** 退款金额（元） */
    private Double withdrawAmount;
}
