/*
 * Maps one person_performance_statistic row: the amount, in fen, that one salesperson in a
 * department completed in a given year and month. It uses the same year, month, deptId and userId
 * keys as PerformanceSetting.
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
 * 个人业绩统计
 */
@Data
@Table(name = "person_performance_statistic")
public class PersonPerformanceStatistic {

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
     * 完成业绩(分)
     */
    @Column(name = "completed_amount")
    private Long completedAmount;

    /**
     * Only the row times are kept here; there are no creator or updater ids.
     */
    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;
}
