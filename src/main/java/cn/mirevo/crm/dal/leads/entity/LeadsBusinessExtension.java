/*
 * Maps leads_business_extension, a name/value row attached to a record chosen by fkType and fkId.
 * A multi-value field is therefore stored as several rows that share fkType, fkId and pName and
 * differ in pValue.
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
 * 线索业务扩展字段（多选字段的值）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "leads_business_extension")
public class LeadsBusinessExtension {

    /**
     * The database generates this identity key on insert.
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
     * 关联类型
     */
    @Column(name = "fk_type")
    private Integer fkType;

    /**
     * 关联id
     */
    @Column(name = "fk_id")
    private Long fkId;

    /**
     * 字段名
     */
    @Column(name = "p_name")
    private String pName;

    /**
     * 字段值
     */
    @Column(name = "p_value")
    private String pValue;

    /**
     * Holds the creator's user id, and createTime records when this value row was written.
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
