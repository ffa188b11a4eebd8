/** Stand-in for the maker's customer center (cn.mirevo.customer.center): tag in a follow record; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

import java.io.Serializable;

/**
 * 跟进记录中的标签
 */
@Data
public class CsTag implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 标签id */
    private String tagId;

    /** 标签名称 */
    private String tagName;
}
