/*
 * Maps one row of alloc_rule_dept, naming a department that takes part in allocation for a
 * business. Besides the @Data accessors, Lombok adds a builder and constructors with no arguments
 * and with all arguments.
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
 * 参与分配规则的部门
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "alloc_rule_dept")
public class AllocRuleDept {

    /**
     * Database identity key; null until the row is inserted.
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
     * 部门id
     */
    @Column(name = "dept_id")
    private Long deptId;

    /**
     * Only creation audit columns are kept.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;
}
