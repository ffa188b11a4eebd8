/*
 * Holds one change to a user's performance, with the amount scaled by 10000.
 */
package cn.mirevo.crm.sal.performance.dto;

import java.util.Date;

import lombok.Data;

/**
 * 用户业绩变更
 */
@Data
public class PerformanceDto {

    private Long bizId;

    /** 业绩归属人 */
    private Long userId;

    /** 交易时间 */
    private Date tradeTime;

    /** 真实业绩金额（放大10000倍） */
    private Long realPerformanceAmount;
}
