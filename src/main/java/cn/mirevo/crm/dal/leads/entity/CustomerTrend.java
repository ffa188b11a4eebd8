/*
 * Maps customer_trend, one event in a lead's activity record: an Integer type code and its content
 * stored as a JSON string that callers must parse. It has the same creator and updater fields as
 * the library tables.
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
 * 客户动态
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "customer_trend")
public class CustomerTrend {

    /**
     * The database generates this identity key on insert.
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
     * This id is kept as a String, unlike the Long bizId.
     */
    @Column(name = "corp_id")
    private String corpId;

    /**
     * 线索id
     */
    @Column(name = "leads_id")
    private Long leadsId;

    /**
     * 动态类型 @TrendType
     */
    @Column(name = "trend_type")
    private Integer trendType;

    /**
     * 动态内容(json)
     */
    @Column(name = "json_content")
    private String jsonContent;

    /**
     * Holds the creator's user id and pairs with createTime.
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
