/*
 * Persistence entity for customer_lib: a merchant's customer record holding identity and contact
 * details, education, a region id, a link to the customer center record through customerNum, and
 * three flags for associated messaging accounts. It is a plain Lombok data holder with a builder
 * and both constructors.
 */
package cn.mirevo.crm.dal.customer.entity;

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
 * 客户表
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "customer_lib")
public class CustomerLib {

    /**
     * Auto-increment key assigned by the database on insert.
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
     * 客户中心的客户编号
     */
    @Column(name = "customer_num")
    private String customerNum;

    private String name;

    /**
     * Phone numbers are plain strings, so any formatting and leading zeros are kept exactly as
     * given.
     */
    private String mobile;

    private String mobile1;

    /**
     * 证件号
     */
    @Column(name = "id_num")
    private String idNum;

    /**
     * 性别
     */
    private Integer gender;

    /**
     * Stored age as a nullable boxed Integer; nothing in this class derives it from the id number.
     */
    private Integer age;

    /**
     * 地区
     */
    @Column(name = "area_id")
    private String areaId;

    private String qq;

    private String wechat;

    private String mail;

    private String education;

    /**
     * 毕业院校
     */
    private String graduated;

    private String major;

    /**
     * 企微联系人id
     */
    @Column(name = "contact_id")
    private String contactId;

    /**
     * 是否关联企微
     */
    @Column(name = "is_associate_wework")
    private Integer isAssociateWework;

    /**
     * 是否关联公众号
     */
    @Column(name = "is_associate_official")
    private Integer isAssociateOfficial;

    /**
     * 是否关联小程序
     */
    @Column(name = "is_associate_mini")
    private Integer isAssociateMini;

    /**
     * Audit columns: creator and last editor user ids, with their times.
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
