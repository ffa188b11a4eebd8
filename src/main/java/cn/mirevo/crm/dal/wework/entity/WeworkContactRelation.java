package cn.mirevo.crm.dal.wework.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 企业微信成员与外部联系人的关系
 */
@Data
@Table(name = "wework_contact_relation")
public class WeworkContactRelation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 商户id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * Each row links one enterprise member to one external contact, both identified by String ids.
     */
    @Column(name = "corp_id")
    private String corpId;

    /**
     * 企微成员id
     */
    @Column(name = "wework_user_id")
    private String weworkUserId;

    /**
     * 外部联系人id
     */
    @Column(name = "contact_id")
    private String contactId;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;
}
