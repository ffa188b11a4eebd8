/*
 * Maps one row of leads_shuffle_rules, a lead reshuffle rule for a business and product line. It
 * holds the order, allocation mode, condition logic, province and city, a JSON condition
 * expression and JSON member info. Unlike LeadsAllocRules, it has no area code, member type, ratio
 * or order-query flag.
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
 * 线索洗牌规则
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "leads_shuffle_rules")
public class LeadsShuffleRules {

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
     * 产品线id
     */
    @Column(name = "product_line_id")
    private Long productLineId;

    /**
     * 排序
     */
    private Integer seq;

    /**
     * 分配方式 @AllocMode
     */
    @Column(name = "alloc_mode")
    private Integer allocMode;

    /**
     * 条件逻辑 0:且 1:或
     */
    private Integer logic;

    /**
     * 省
     */
    @Column(name = "province_id")
    private String provinceId;

    /**
     * 市
     */
    @Column(name = "city_id")
    private String cityId;

    /**
     * 条件表达式(json)
     */
    private String expression;

    /**
     * 分配对象(json)
     */
    @Column(name = "alloc_member_info")
    private String allocMemberInfo;

    /**
     * 是否启用
     */
    private Integer enable;

    /**
     * Deletion flag, stored as an integer.
     */
    @Column(name = "is_deleted")
    private Integer isDeleted;

    /**
     * Audit columns: creator and creation time, followed by last updater and update time.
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
