/** Stand-in for the maker's customer center (cn.mirevo.customer.center): details of a customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户资料
 */
@Data
public class CustomerDetailResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 渠道编号 */
    private String channelId;

    /** 手机号1(主) */
    private String mobile1;

    /** 手机号2 */
    private String mobile2;

    /** 企微联系人id */
    private String contactId;

    /** unionId */
    private String unionId;
}
