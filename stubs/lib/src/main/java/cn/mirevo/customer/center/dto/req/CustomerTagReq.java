/** Stand-in for the maker's customer center (cn.mirevo.customer.center): one customer in a batch tag request; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 批量设置标签中的一个客户
 */
@Data
public class CustomerTagReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 客户编号 */
    private String customerNum;

    /** 产品线编号 */
    private String productLineId;

    /** 标签id */
    private List<String> tagIds;
}
