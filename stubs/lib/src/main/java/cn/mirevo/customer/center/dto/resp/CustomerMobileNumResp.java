/** Stand-in for the maker's customer center (cn.mirevo.customer.center): a mobile and its customer number; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 手机号及其客户编号
 */
@Data
public class CustomerMobileNumResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 客户编号 */
    private String num;

    /** 手机号 */
    private String mobile;
}
