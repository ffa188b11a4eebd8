/** Stand-in for the maker's customer center (cn.mirevo.customer.center): request to set (or read) the tags of a customer; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

/**
 * 设置客户标签(查询时不传标签)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SetTagReq extends BaseReq {

    private static final long serialVersionUID = 1L;

    /** 产品线编号 */
    private String productLineId;

    /** 标签id, 覆盖原有标签 */
    private List<String> tagIds;
}
