/*
 * Persistence entity for special_date_alloc_rule_weight: each row gives one department an integer
 * weight under a special-date rule, so a rule spanning several departments has one row per
 * department.
 */
package cn.mirevo.crm.dal.config.entity;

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
 * 特殊日期分配规则的部门权重
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "special_date_alloc_rule_weight")
public class SpecialDateAllocRuleWeight {

    /**
     * Auto-increment key, null on a builder-made object until insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * 特殊日期分配规则id
     */
    @Column(name = "special_rule_id")
    private Long specialRuleId;

    /**
     * 部门id
     */
    @Column(name = "dept_id")
    private Long deptId;

    /**
     * 权重
     */
    private Integer weight;

    @Column(name = "create_time")
    private Date createTime;

    /**
     * Unlike the date rows, weight rows track an update time, but they keep no creator or updater
     * id.
     */
    @Column(name = "update_time")
    private Date updateTime;
}
