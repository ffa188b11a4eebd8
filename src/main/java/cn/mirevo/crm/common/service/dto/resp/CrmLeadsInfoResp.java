/*
 * Lead summary: lead id and number, business, customer id and number, product line number, name,
 * two mobiles, and the bound employee and department. Ids are Long values while numbers are String
 * codes, so id and num are distinct keys.
 */
package cn.mirevo.crm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 线索信息
 */
@Data
public class CrmLeadsInfoResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 线索id
     */
    private Long id;

    /**
     * 线索编号
     */
    private String num;

    /**
     * 业务方id
     */
    private Long bizId;

    /**
     * 客户id
     */
    private Long customerId;

    /**
     * 客户编号
     */
    private String customerNum;

    /**
     * 销售线编号
     */
    private String productLineNum;

    /**
     * 客户名称
     */
    private String name;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 手机号1
     */
    private String mobile1;

    /**
     * 绑定人id
     */
    private Long bindingUserId;

    /**
     * 绑定部门id
     */
    private Long bindingDeptId;
}
