/** Stand-in for the maker's customer center (cn.mirevo.customer.center): a member bound to a customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户的绑定成员
 */
@Data
public class CustomerBindingResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 绑定成员id */
    private Long userId;
}
