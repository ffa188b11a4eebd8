/** Stand-in for the maker's customer center (cn.mirevo.customer.center): query of follow records; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req.follow;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 跟进记录查询条件
 */
@Data
public class FollowQueryParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 商户id */
    private Long bizId;

    /** 客户编号 */
    private String customerNum;

    /** 客户编号(批量) */
    private List<String> customerNums;

    /** 跟进类型, 见 CustomerFollowType */
    private List<Integer> followTypes;

    /** 分页 */
    private PageDto pageDto;
}
