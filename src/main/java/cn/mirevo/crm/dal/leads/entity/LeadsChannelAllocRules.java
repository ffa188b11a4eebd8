/*
 * Maps leads_channel_alloc_rules, one allocation rule for a merchant and a source type. The rule
 * is made of Integer codes: how leads are handled, the addQwUserType code, the customer library to
 * allocate to, the library to use once that one is full, and what to do when library capacity is
 * reached. A 0/1 status turns the rule off or on.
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
 * 渠道分配规则
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "leads_channel_alloc_rules")
public class LeadsChannelAllocRules {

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
     * 来源类型 @SourceType
     */
    @Column(name = "source_type")
    private Integer sourceType;

    /**
     * 处理方式 @HandleTypeEnum
     */
    @Column(name = "handle_type")
    private Integer handleType;

    /**
     * 加企微好友的类型 @AddQwUserType
     */
    @Column(name = "add_qw_user_type")
    private Integer addQwUserType;

    /**
     * 分配到的目标客户库 @AllocTargetCustomerTypeEnum
     */
    @Column(name = "alloc_target_customer_type")
    private Integer allocTargetCustomerType;

    /**
     * 满额后的客户库 @FullAmountCustomerTypeEnum
     */
    @Column(name = "full_amount_customer_type")
    private Integer fullAmountCustomerType;

    /**
     * 库容量满额后的处理 @LibCapacityLimitedEnum
     */
    @Column(name = "lib_capacity_limited")
    private Integer libCapacityLimited;

    /**
     * 状态 0:停用 1:启用
     */
    private Integer status;

    /**
     * Holds the creator's user id and pairs with createTime; updateBy and updateTime record the
     * updater and when.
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
