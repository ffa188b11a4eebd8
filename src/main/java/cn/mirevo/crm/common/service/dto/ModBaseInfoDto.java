/*
 * Message carrying a customer's changed base info. It holds both mobile numbers as they were
 * before and after the change, alongside name, gender, channel, birthday and update time. Lombok
 * generates accessors, a builder and both an empty and a full constructor; the builder relies on
 * the full one.
 */
package cn.mirevo.crm.common.service.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 客户基础信息变更回调消息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModBaseInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 企微联系人id
     */
    private String contactId;

    /**
     * unionId
     */
    private String unionId;

    /**
     * 修改前手机号1
     */
    private String oldMobile1;

    /**
     * 修改前手机号2
     */
    private String oldMobile2;

    /**
     * 手机号1
     */
    private String mobile1;

    /**
     * 手机号2
     */
    private String mobile2;

    /**
     * 客户名称
     */
    private String name;

    /**
     * 性别
     */
    private Integer gender;

    /**
     * 渠道名称
     */
    private String channel;

    /**
     * 生日
     */
    private Date birthday;

    /**
     * 更新时间
     */
    private Date updateTime;
}
