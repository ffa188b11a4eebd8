/** Stand-in for the maker's customer center (cn.mirevo.customer.center): one page of follow records; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 跟进记录分页
 */
@Data
public class FollowListResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 分页 */
    private PageDto pageDto;

    /** 跟进记录 */
    private List<FollowResp> list;
}
