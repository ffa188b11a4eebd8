/*
 * Persistence entity for the product_line table: one row per product line of a merchant, carrying
 * a code, name and remark plus soft-delete and audit columns. It is a plain Lombok data holder
 * with a builder and both constructors, and it holds no logic.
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
 * 产品线
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "product_line")
public class ProductLine {

    /**
     * Primary key filled in by the database's auto-increment column on insert, so it is null on a
     * newly built object.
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
     * 名称
     */
    private String name;

    /**
     * 备注
     */
    private String remark;

    @Column(name = "is_deleted")
    private Integer isDeleted;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
