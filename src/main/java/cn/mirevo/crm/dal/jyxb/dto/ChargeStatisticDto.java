/*
 * Per-parent recharge totals: the last recharge as both seconds and a Date, plus the total amount
 * and count, and the related leads id.
 */
package cn.mirevo.crm.dal.jyxb.dto;

import java.util.Date;

import lombok.Data;

/**
 * 家长充值统计
 */
@Data
public class ChargeStatisticDto {

    /**
     * 家长id
     */
    private Long parentId;

    private Long leadsId;

    /**
     * 最后一次充值时间(秒)
     */
    private Long latestChargeTime;

    /**
     * 最后一次充值时间
     */
    private Date latestChargeDate;

    /**
     * 累计充值金额
     */
    private Double totalChargeAmount;

    /**
     * 累计充值次数
     */
    private Integer totalChargeCount;
}
