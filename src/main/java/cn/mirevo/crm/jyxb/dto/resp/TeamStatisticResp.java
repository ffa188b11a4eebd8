/*
 * Holds one row of call and conversion statistics for a person or team. The call counters start at
 * zero, so they read as zero when no call data is set. The conversion counts and amounts stay null
 * unless they are filled in. Money amounts are in fen, and the call duration is in minutes.
 */
package cn.mirevo.crm.jyxb.dto.resp;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, including the
 * renewal-only fields and isDeleted.
 */
@Data
public class TeamStatisticResp {
    /**
     * 人员/团队名称
     */
    private String name;
    /**
     * 小组
     */
    private String nodeName;
    /**
     * 职位
     */
    private String positionName;
    /**
     * 拨打客户数
     */
    private Integer callCustomerCount = 0;
    /**
     * 拨打量
     */
    private Integer callCount = 0;
    /**
     * 拨打时长(分)
     */
    private Integer callDuration = 0;
    /**
     * 接通次数
     */
    private Integer successCount = 0;
    /**
     * 老师试听转化数
     */
    private Integer teacherTrialCount;
    /**
     * 学生试听转化数
     */
    private Integer studentTrailCount;
    /**
     * 首充转化数
     */
    private Integer firstChargeCount;
    /**
     * 首充转化金额(分)
     */
    private Long firstChargeAmount;
    /**
     * 转化续费金额(分)
     */
    private Long rechargeAmount;

    // ******续费统计时用到
    /**
     * 退款转化数(手动打标签)
     */
    private Integer refundCount;
    /**
     * 退款转化金额(分)
     */
    private Long refundAmount;
    /**
     * 续费转化数
     */
    private Integer rechargeCount;
    /**
     * 续费扩科转化金额 (分)
     */
    private Long courseExpandAmount;
    /**(删除后的销售*/
    private Integer isDeleted;

}
