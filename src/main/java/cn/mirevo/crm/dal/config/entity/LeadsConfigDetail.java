/*
 * Maps one row of leads_config_detail, a single option of a lead field setting. leadsConfigId
 * holds the id of the field setting it belongs to, and seq orders the options within that setting.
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
 * 线索字段配置的选项
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "leads_config_detail")
public class LeadsConfigDetail {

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
     * 字段配置id
     */
    @Column(name = "leads_config_id")
    private Long leadsConfigId;

    /**
     * 选项名
     */
    private String name;

    /**
     * 排序
     */
    private Integer seq;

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
