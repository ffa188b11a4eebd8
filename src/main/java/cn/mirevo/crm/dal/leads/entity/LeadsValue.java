/*
 * Maps leads_value, a key/value row attached to one lead, so a lead with two grades is stored as
 * two rows with the same key. @TableField writes the key column as `key` in backticks because KEY
 * is a reserved word in MySQL, and SQL on this column would fail without that quoting.
 */
package cn.mirevo.crm.dal.leads.entity;

import com.baomidou.mybatisplus.annotation.TableField;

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
 * 线索多值字段（年级、科目等）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "leads_value")
public class LeadsValue {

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
     * 线索id
     */
    @Column(name = "leads_id")
    private Long leadsId;

    /**
     * 字段名
     */
    @TableField("`key`")
    private String key;

    /**
     * 值
     */
    private String value;
}
