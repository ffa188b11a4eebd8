/*
 * Persistence entity for special_date_alloc_rule, the named header of a special-date allocation
 * rule. Its dates and department weights sit in SpecialDateAllocRuleDate and
 * SpecialDateAllocRuleWeight rows that point back to it through specialRuleId.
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
 * 特殊日期分配规则
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "special_date_alloc_rule")
public class SpecialDateAllocRule {

    /**
     * Auto-increment key that the child date and weight rows store as specialRuleId.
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
     * 规则名称
     */
    private String name;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
