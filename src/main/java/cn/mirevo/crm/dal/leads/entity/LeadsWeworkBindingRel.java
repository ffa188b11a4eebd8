/*
 * Maps leads_wework_binding_rel, which links a lead to a customerNum, a contactId, the
 * salesperson's Long userId and the member's String weworkUserId. status is 1 while the binding is
 * in force and 0 once it lapses, so queries for current bindings must filter on status = 1.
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
 * 线索与企微成员的绑定关系
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "leads_wework_binding_rel")
public class LeadsWeworkBindingRel {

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
     * This id is a String kept beside the numeric bizId; contactId and weworkUserId are Strings as
     * well.
     */
    @Column(name = "corp_id")
    private String corpId;

    /**
     * 线索id
     */
    @Column(name = "leads_id")
    private Long leadsId;

    /**
     * 客户编号
     */
    @Column(name = "customer_num")
    private String customerNum;

    /**
     * 企微联系人id
     */
    @Column(name = "contact_id")
    private String contactId;

    /**
     * 销售id
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 企微成员id
     */
    @Column(name = "wework_user_id")
    private String weworkUserId;

    /**
     * 1:有效 0:失效
     */
    private Integer status;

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
