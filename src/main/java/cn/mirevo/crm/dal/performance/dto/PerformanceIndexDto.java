package cn.mirevo.crm.dal.performance.dto;

import lombok.Data;

/**
 * 业绩笔数和金额
 */
@Data
public class PerformanceIndexDto {

    /**
     * 笔数
     */
    private Integer count;

    /**
     * 金额(分)
     */
    private Long amount;
}
