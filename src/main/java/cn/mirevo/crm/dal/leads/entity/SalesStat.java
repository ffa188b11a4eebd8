/*
 * Maps one sales_stat row: a count (total) for one merchant, corp, statistic type and period,
 * which can be narrowed to a salesperson and a department. Lombok generates the accessors, a
 * builder and both constructors, so a row can be built fluently or created through the no-argument
 * constructor. The period is split into separate year, month, week and day integers rather than
 * held in a single date.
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
 * 销售统计
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "sales_stat")
public class SalesStat {

    /**
     * Identity key that the database generates on insert, so leave it null when building a new
     * row.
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
     * Held as text, unlike the numeric bizId.
     */
    @Column(name = "corp_id")
    private String corpId;

    private Integer year;

    private Integer month;

    private Integer week;

    private Integer day;

    /**
     * 销售id，-1表示无
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 部门id，-1表示无
     */
    @Column(name = "dept_id")
    private Long deptId;

    /**
     * 统计类型
     */
    private Integer type;

    /**
     * 数量
     */
    private Long total;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
