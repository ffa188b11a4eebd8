/*
 * Persistence entity for t_head_info: a stored list-header layout as a JSON string, scoped by
 * merchant, user, product line and an integer level, and keyed by tHeadKey. Unlike its siblings it
 * has only @Data, so instances are made with the no-arg constructor and setters.
 */
package cn.mirevo.crm.dal.config.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 列表表头配置
 */
@Data
@Table(name = "t_head_info")
public class THeadInfo {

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
     * 用户id
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 产品线id
     */
    @Column(name = "product_line_id")
    private Long productLineId;

    /**
     * 级别 @HeadLevelType
     */
    private Integer level;

    /**
     * 表头key
     */
    @Column(name = "t_head_key")
    private String tHeadKey;

    /**
     * 表头内容(json)
     */
    private String content;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;

    /**
     * Hand-written accessor named so that JavaBeans introspection maps it to the property
     * tHeadKey; a getTHeadKey name would be read as the property THeadKey, and Lombok skips
     * generating its own accessor when a method of the same name, ignoring case, exists.
     */
    public String gettHeadKey() {
        return tHeadKey;
    }

    public void settHeadKey(String tHeadKey) {
        this.tHeadKey = tHeadKey;
    }
}
