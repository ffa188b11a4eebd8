/*
 * Customer profile response: a single mobile, name, gender, age, id number, city, QQ, WeChat,
 * mail, school, education and major. These fields match the profile fields of CrmLeadsReq in name
 * and type, so a copy by property name carries them over without conversion.
 */
package cn.mirevo.crm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 客户信息
 */
@Data
public class CrmCustomerInfoResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 客户名称
     */
    private String name;

    /**
     * 性别
     */
    private Integer gender;

    /**
     * 年龄
     */
    private Integer age;

    /**
     * 身份证号
     */
    private String idNum;

    /**
     * 所在城市
     */
    private String areaId;

    /**
     * QQ
     */
    private String qq;

    /**
     * 微信
     */
    private String wechat;

    /**
     * 邮箱
     */
    private String mail;

    /**
     * 毕业院校
     */
    private String graduated;

    /**
     * 学历
     */
    private String education;

    /**
     * 专业
     */
    private String major;
}
