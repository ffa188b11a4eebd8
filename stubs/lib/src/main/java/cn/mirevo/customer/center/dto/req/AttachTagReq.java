/** Stand-in for the maker's customer center (cn.mirevo.customer.center): request to add/remove tags of a customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

/**
 * 给客户加减标签
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AttachTagReq extends BaseReq {

    private static final long serialVersionUID = 1L;

    /** 产品线编号 */
    private String productLineId;

    /** 要添加的标签id */
    private List<String> addTagIds;

    /** 要移除的标签id */
    private List<String> removeTagIds;
}
