/*
 * Carries the optional filters and paging for a customer order search.
 */
package cn.mirevo.crm.sal.order.service.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(value = "用户客户列表请求参数")
@Data
public class CustomerOrderListReq {
    @ApiModelProperty(value = "商品名称")
    private String skuName;

    @ApiModelProperty(value = "客户名称")
    private String customerName;
    
    /**
     * Both time bounds are boxed Long values, so either one can be null when the client leaves it
     * out.
     */
    @ApiModelProperty(value = "订单日期筛选开始")
    private Long orderTimeBegin;

    @ApiModelProperty(value = "订单日期筛选结束")
    private Long orderTimeEnd;
    @ApiModelProperty(value = "分页查询参数")
    private PageDto pageDto;

}
