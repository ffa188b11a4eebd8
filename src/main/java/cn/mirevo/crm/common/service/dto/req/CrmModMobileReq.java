/*
 * Request to change a lead's basic details, keyed by corp and lead number, carrying mobile, second
 * mobile, name, gender and city, with no validation method.
 */
package cn.mirevo.crm.common.service.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 线索手机号等基础信息变更请求
 */
@Data
public class CrmModMobileReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 企业编码
     */
    private String corpId;

    /**
     * 线索编号
     */
    private String leadsNum;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 手机号1
     */
    private String mobile1;

    /**
     * 客户名称
     */
    private String name;

    /**
     * 性别
     */
    private Integer gender;

    /**
     * 所在城市
     */
    private String areaId;
}
