/*
 * Request naming a business, customer number and contact id, with a 0/1 isAssociate flag for that
 * customer.
 */
package cn.mirevo.crm.common.service.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 同步客户关联企微/小程序/公众号状态请求
 */
@Data
public class CrmCustomerIsAssociateReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务方id
     */
    private Long bizId;

    /**
     * 客户编号
     */
    private String customerNum;

    /**
     * 企微联系人id
     */
    private String contactId;

    /**
     * 是否关联：0=否，1=是
     */
    private Integer isAssociate;
}
