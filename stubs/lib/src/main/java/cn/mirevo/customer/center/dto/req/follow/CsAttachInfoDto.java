/** Stand-in for the maker's customer center (cn.mirevo.customer.center): attachment of a follow record; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

import java.io.Serializable;

/**
 * 跟进附件
 */
@Data
public class CsAttachInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 附件名 */
    private String name;

    /** 附件地址 */
    private String url;
}
