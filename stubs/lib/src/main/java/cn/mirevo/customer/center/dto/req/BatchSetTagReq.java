/** Stand-in for the maker's customer center (cn.mirevo.customer.center): batch request to set tags of customers; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 批量设置客户标签
 */
@Data
public class BatchSetTagReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 商户id */
    private Long bizId;

    /** 调用来源 */
    private String source;

    /** 各客户的标签 */
    private List<CustomerTagReq> list;
}
