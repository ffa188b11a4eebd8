/*
 * Maps one row of leads_config, the settings of one lead field for a business. It holds the field
 * name, display name, data type and order, plus integer flags for system, editable, enabled,
 * required and tag-group generation. A product line id of 0 marks a setting shared by all product
 * lines. name, type, seq and editable have no @Column and map to columns of the same name.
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
 * 线索字段配置
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "leads_config")
public class LeadsConfig {

    /**
     * Database identity key; null until the row is inserted.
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
     * The corp id is held as a string.
     */
    @Column(name = "corp_id")
    private String corpId;

    /**
     * 产品线id，0表示通用
     */
    @Column(name = "product_line_id")
    private Long productLineId;

    /**
     * 配置类型 @ConfigType
     */
    @Column(name = "config_type")
    private Integer configType;

    /**
     * 字段名
     */
    @Column(name = "field_name")
    private String fieldName;

    /**
     * 字段显示名
     */
    private String name;

    /**
     * 数据类型 @LeadsConfigDataType
     */
    private Integer type;

    /**
     * 排序
     */
    private Integer seq;

    /**
     * 是否系统内置字段
     */
    @Column(name = "is_system")
    private Integer isSystem;

    /**
     * 是否可编辑
     */
    private Integer editable;

    /**
     * 是否启用
     */
    @Column(name = "is_enable")
    private Integer isEnable;

    /**
     * 是否必填
     */
    @Column(name = "is_required")
    private Integer isRequired;

    /**
     * 是否生成标签组
     */
    @Column(name = "is_make_tag_group")
    private Integer isMakeTagGroup;

    /**
     * Audit columns: creator, creation time, last updater and update time.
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
