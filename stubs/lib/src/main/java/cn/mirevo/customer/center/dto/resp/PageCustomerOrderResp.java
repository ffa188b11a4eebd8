/** Stand-in for the maker's customer center (cn.mirevo.customer.center): one page of customer orders; written from how this code uses it. */
package cn.mirevo.customer.center.dto.resp;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 客户订单分页
 */
@Data
public class PageCustomerOrderResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 分页 */
    private PageDto pageDto;

    /** 订单 */
    private List<CustomerOrderInfoResp> list;
}
