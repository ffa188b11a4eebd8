/*
 * Request for global-search table headers, scoped by corp code, employee number and product line
 * number, all passed as strings.
 */
package cn.mirevo.crm.common.service.dto.req.global;

import java.io.Serializable;

import lombok.Data;

/**
 * 全局搜索表头请求
 */
@Data
public class CrmGlobalCustomerReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 企业编码
     */
    private String corpId;

    /**
     * 员工编号
     */
    private String userId;

    /**
     * 销售线编号
     */
    private String productLineNum;
}
