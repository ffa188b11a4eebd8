/*
 * Maps dept_lib, a lead held in one department's pool, with the stay limits, the last operator and
 * operation time, and the usual creation and update fields; it implements Audit. Both day counts
 * use -1 to mean no limit, so any arithmetic or comparison on them must test for -1 first. For
 * example, 5 remaining of a maximum of 30 is a real count, but -1 is not.
 */
package cn.mirevo.crm.dal.leads.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 部门公海
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "dept_lib")
public class DeptLib implements Audit {

    /**
     * The database generates this identity key on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 编号
     */
    private String num;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * A String id stored beside the numeric bizId.
     */
    @Column(name = "corp_id")
    private String corpId;

    /**
     * 线索id
     */
    @Column(name = "leads_id")
    private Long leadsId;

    /**
     * 部门id
     */
    @Column(name = "dept_id")
    private Long deptId;

    /**
     * 最大停留天数，-1不限
     */
    @Column(name = "max_binding_days")
    private Integer maxBindingDays;

    /**
     * 剩余停留天数，-1不限
     */
    @Column(name = "remain_binding_days")
    private Integer remainBindingDays;

    /**
     * 操作人
     */
    @Column(name = "operator_id")
    private Long operatorId;

    /**
     * 操作时间
     */
    @Column(name = "operator_time")
    private Date operatorTime;

    /**
     * Holds the creator's user id; it is separate from operatorId and operatorTime, which record
     * the last operation.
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
