package cn.mirevo.crm.sal.performance.dto.resp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 业绩比例时间区间序号及其退款金额
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Index2RefundAmountDto {

    /** 时间区间序号（从1开始） */
    private Integer index;

    /** 退款金额（元） */
    private Double refundAmount;
}
