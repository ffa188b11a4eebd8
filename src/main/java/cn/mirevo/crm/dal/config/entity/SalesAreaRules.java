/*
 * Persistence entity for sales_area_rules, binding a set of areas to a department or salesperson
 * within one product line of a merchant. It is a plain Lombok data holder with a builder and both
 * constructors, and it carries no matching logic of its own.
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
 * 销售区域规则
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "sales_area_rules")
public class SalesAreaRules {

    /**
     * Database-generated identity key; it stays null on a built object until the row is inserted.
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

    @Column(name = "corp_id")
    private String corpId;

    /**
     * 产品线id
     */
    @Column(name = "product_line_id")
    private Long productLineId;

    /**
     * 部门id，没有时为0
     */
    @Column(name = "dept_id")
    private Long deptId;

    /**
     * 销售id，没有时为0
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 地区id，逗号分隔
     */
    @Column(name = "area_ids")
    private String areaIds;

    /**
     * Audit columns: creator and last editor as user ids, with their timestamps.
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
