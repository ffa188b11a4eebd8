/*
 * Holds one employee's monthly target within a department, scaled by 10000.
 */
package cn.mirevo.crm.sal.performance.dto.req;

import lombok.Data;

/**
 * 员工的业绩目标
 */
@Data
public class PerformanceTargetDto {
    private Long deptId;
    private Long userId;
    /**
     * 业绩目标（放大10000倍）
     */
    private Long targetAmount;
}
