/*
 * Holds two overall totals; both default to 0L, so a freshly built instance reports zero, not
 * null.
 */
package cn.mirevo.crm.sal.performance.dto.resp;

import lombok.Data;

@Data
public class PerformanceDetailRespDto {

    /**
     * 全员目标总额
     */
    private Long totalTargetAmount = 0L;

    /**
     * 全员冲量总额
     */
    private Long totalCompletedAmount = 0L;

}
