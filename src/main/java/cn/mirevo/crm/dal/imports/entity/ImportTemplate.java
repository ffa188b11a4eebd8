/*
 * Persistence entity for import_template: a stored template file for a merchant's product line,
 * with a standard code, template type, file name and location, a snapshot of its header, a version
 * number and a soft-delete flag. Only @Data is used, so objects are built with the no-arg
 * constructor and setters.
 */
package cn.mirevo.crm.dal.imports.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 导入模板
 */
@Data
@Table(name = "import_template")
public class ImportTemplate {

    /**
     * Auto-increment key set by the database on insert.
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
     * 标准编码
     */
    private Integer type;

    /**
     * 模板类型 @TemplateTypeEnum
     */
    @Column(name = "template_type")
    private Integer templateType;

    /**
     * 文件名
     */
    @Column(name = "file_name")
    private String fileName;

    /**
     * 文件地址
     */
    @Column(name = "file_url")
    private String fileUrl;

    /**
     * 表头快照
     */
    private String snapshot;

    /**
     * 版本
     */
    private Integer version;

    /**
     * Soft-delete marker kept as an integer column rather than removing the row.
     */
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
