/*
 * Maps abandon_lib, where each row is an abandoned lead with its origin: the source library type
 * and record id, the last bound salesperson and the reason. It implements Audit and carries who
 * created and updated the row and when.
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
 * 废弃库
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "abandon_lib")
public class AbandonLib implements Audit {

    /**
     * With the identity strategy the database generates the key on insert, so leave it null when
     * building a row.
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
     * This id is a String, unlike the Long bizId.
     */
    @Column(name = "corp_id")
    private String corpId;

    /**
     * 线索id
     */
    @Column(name = "leads_id")
    private Long leadsId;

    /**
     * 来源库类型
     */
    @Column(name = "from_lib_type")
    private Integer fromLibType;

    /**
     * 来源库记录id
     */
    @Column(name = "from_lib_id")
    private Long fromLibId;

    /**
     * 最后绑定的销售
     */
    @Column(name = "last_binding_user_id")
    private Long lastBindingUserId;

    /**
     * 废弃原因
     */
    @Column(name = "abandon_reason")
    private String abandonReason;

    /**
     * Holds the creator's user id and pairs with createTime, just as updateBy pairs with
     * updateTime.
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
