/** Stand-in for the maker's customer center (cn.mirevo.customer.center): one changed field of a customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户资料的字段变更
 */
@Data
public class CsFieldUpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 字段名 */
    private String name;

    /** 修改前 */
    private String before;

    /** 修改后 */
    private String after;
}
