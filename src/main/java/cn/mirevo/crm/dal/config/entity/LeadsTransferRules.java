/*
 * Maps one row of the leads_transfer_rules table to an object through JPA annotations, with Lombok
 * generating the accessors and toString. Each field is a column, renamed where the column name
 * differs from the field. The rules group capacities and protection periods for three stages: the
 * temporary library, the private library and the contract-created stage. Each period column is
 * paired with an Integer switch column, and the record also tracks its creator, updater and
 * timestamps.
 */
package cn.mirevo.crm.dal.config.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok adds getters, setters and toString but no equals or hashCode, so two instances compare by
 * identity even when every column matches.
 */
@Getter
@Setter
@ToString
@Table(name = "leads_transfer_rules")
public class LeadsTransferRules {

    /**
     * The database's identity column assigns the id on insert, so it stays null on a new object
     * until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 编号
     */
    private String num;

    /**
     * 业务线id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * Stored as text, unlike the numeric bizId, deptId and userId columns.
     */
    @Column(name = "corp_id")
    private String corpId;

    /**
     * 部门id
     */
    @Column(name = "dept_id")
    private Long deptId;

    /**
     * 用户id
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 暂存区线索容量
     */
    @Column(name = "temp_lib_capacity")
    private Integer tempLibCapacity;

    /**
     * 暂存区客户跟进保护期
     */
    @Column(name = "temp_lib_follow_period")
    private Integer tempLibFollowPeriod;

    /**
     * Each _switch column pairs with the period column just above it; this class stores its
     * Integer value without interpreting it.
     */
    @Column(name = "temp_lib_follow_period_switch")
    private Integer tempLibFollowPeriodSwitch;

    /**
     * 暂存区意向阶段保护期
     */
    @Column(name = "temp_lib_stage_period")
    private Integer tempLibStagePeriod;

    @Column(name = "temp_lib_stage_period_switch")
    private Integer tempLibStagePeriodSwitch;

    /**
     * 暂存区已创建合同保护期
     */
    @Column(name = "temp_lib_contract_period")
    private Integer tempLibContractPeriod;

    @Column(name = "temp_lib_contract_period_switch")
    private Integer tempLibContractPeriodSwitch;

    /**
     * 私有化线索容量
     */
    @Column(name = "private_lib_capacity")
    private Integer privateLibCapacity;

    /**
     * 私有化客户跟进保护期
     */
    @Column(name = "private_lib_follow_period")
    private Integer privateLibFollowPeriod;

    @Column(name = "private_lib_follow_period_switch")
    private Integer privateLibFollowPeriodSwitch;

    /**
     * 私有化意向阶段保护期
     */
    @Column(name = "private_lib_stage_period")
    private Integer privateLibStagePeriod;

    @Column(name = "private_lib_stage_period_switch")
    private Integer privateLibStagePeriodSwitch;

    /**
     * 用户进入私有化保护期
     */
    @Column(name = "private_lib_contract_period")
    private Integer privateLibContractPeriod;

    @Column(name = "private_lib_contract_period_switch")
    private Integer privateLibContractPeriodSwitch;

    /**
     * 合同已创建客户跟进保护期
     */
    @Column(name = "contract_lib_follow_period")
    private Integer contractLibFollowPeriod;

    @Column(name = "contract_lib_follow_period_switch")
    private Integer contractLibFollowPeriodSwitch;

    /**
     *合同已创建意向阶段
     */
    @Column(name = "contract_lib_stage_period")
    private Integer contractLibStagePeriod;

    @Column(name = "contract_lib_stage_period_switch")
    private Integer contractLibStagePeriodSwitch;

    /**
     * 合同已创建合同保护期
     */
    @Column(name = "contract_lib_contract_period")
    private Integer contractLibContractPeriod;

    @Column(name = "contract_lib_contract_period_switch")
    private Integer contractLibContractPeriodSwitch;

    /**
     * 创建人userId
     */
    @Column(name = "create_by")
    private Long createBy;

    /**
     * 更新人userId
     */
    @Column(name = "update_by")
    private Long updateBy;

    /**
     * Nothing in this class fills createTime or updateTime, so whatever writes the row must supply
     * them.
     */
    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;

    /**
     * 回收线索处理方式 @ StudentRecycleHandleType
     */
    @Column(name = "recycle_handle_type")
    private Integer recycleHandleType;

}
