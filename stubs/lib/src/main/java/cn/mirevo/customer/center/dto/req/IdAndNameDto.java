/** Stand-in for the maker's customer center (cn.mirevo.customer.center): id and name pair of its follow contents and tags; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 编号和名称
 */
@Data
public class IdAndNameDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 编号 */
    private String id;

    /** 名称 */
    private String name;
}
