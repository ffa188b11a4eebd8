/** Stand-in for the maker's customer center (cn.mirevo.customer.center): tag change in a follow record; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 标签变更
 */
@Data
public class TagInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 更新前标签 */
    private List<CsTag> oldTag;

    /** 更新后标签 */
    private List<CsTag> newTag;
}
