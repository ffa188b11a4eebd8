/*
 * Maps one performance_setting row: a monthly sales target in fen for a merchant's department or
 * salesperson, keyed by year and month plus deptId and userId. A target of 5,000.00 is stored as
 * 500000.
 */
package cn.mirevo.crm.dal.performance.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 业绩目标设定
 */
@Data
@Table(name = "performance_setting")
public class PerformanceSetting {

    /**
     * Identity key that the database generates on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    private Integer year;

    private Integer month;

    /**
     * 部门id
     */
    @Column(name = "dept_id")
    private Long deptId;

    /**
     * 销售id
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 目标业绩(分)
     */
    @Column(name = "target_amount")
    private Long targetAmount;

    /**
     * Audit fields that record the creator and the last updater, with their times.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
