/*
 * One row of the target-setting list: an employee with this month's target and last month's target
 * and completed amount, plus who set the target and when.
 */
package cn.mirevo.crm.sal.performance.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * 业绩配置的员工
 */
@Data
public class PerformanceSetUserRespDto {
    private Long userId;
    private String userName;
    private Long deptId;
    /**
     * 职级
     */
    private String jobTitle;
    private Integer year;
    private Integer month;
    /**
     * 当月业绩目标
     */
    private Long curMonthTargetAmount;
    /**
     * 上月业绩目标
     */
    private Long preMonthTargetAmount;
    /**
     * 上月完成业绩
     */
    private Long preMonthCompletedAmount;
    /**
     * 业绩设定时间
     */
    private Date createTime;
    /**
     * 业绩设定人
     */
    private String creatorName;
}
