/*
 * Persistence entity for special_date_alloc_rule_date: each row attaches one effective date to a
 * special-date rule through specialRuleId, so a rule with three dates has three rows.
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
 * 特殊日期分配规则的生效日期
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "special_date_alloc_rule_date")
public class SpecialDateAllocRuleDate {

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
     * 生效日期
     */
    @Column(name = "valid_date")
    private Date validDate;

    /**
     * Only a creation time is kept; these rows carry no updater or update time, unlike the rule
     * header.
     */
    @Column(name = "create_time")
    private Date createTime;
}
