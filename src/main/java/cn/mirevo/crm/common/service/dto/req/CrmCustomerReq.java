/*
 * Request to add one customer for a business and corp on behalf of an operator. The camel-case
 * field names idNum and areaId match the related names of ID_NUM and AREA_ID in LeadsFieldSysEnum,
 * and the other fields share their system field names.
 */
package cn.mirevo.crm.common.service.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 新增客户请求
 */
@Data
public class CrmCustomerReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务方id
     */
    private Long bizId;

    /**
     * 企业编码
     */
    private String corpId;

    /**
     * 操作人id
     */
    private Long userId;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 客户名称
     */
    private String name;

    /**
     * 性别：0未知 1男 2女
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
