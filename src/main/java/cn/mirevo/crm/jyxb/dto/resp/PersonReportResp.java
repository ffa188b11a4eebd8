/*
 * Holds one person's activity totals: calls, trials, first charges and refunds.
 */
package cn.mirevo.crm.jyxb.dto.resp;

import lombok.Data;

@Data
public class PersonReportResp {

    private Integer callCustomerCount;

    private Integer callCount;

    private Integer callMinutes;

    private Integer successCount;

    private Integer teacherTrialCount;

    private Integer studentTrialCount;

    private Integer firstChargeCount;

    private Long firstChargeAmount;

    private Integer refundCount;

    private Long refundAmount;

    /**
     * Unlike the boxed fields, this is a primitive double, so it defaults to 0.0 and is never
     * null.
     */
    private double refundRate;
}
