/** Stand-in for the maker's customer center (cn.mirevo.customer.center): query of the orders of customers; written from how this code uses it. */
package cn.mirevo.customer.center.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 查询客户订单列表
 */
@Data
public class QueryOrderListReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 商户id */
    private Long bizId;

    /** 客户编号 */
    private List<String> customerNums;

    /** 分页 */
    private PageDto pageDto;
}
