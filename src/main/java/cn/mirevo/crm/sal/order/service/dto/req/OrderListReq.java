/*
 * Request for the orders of one lead, with paging.
 */
package cn.mirevo.crm.sal.order.service.dto.req;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(value = "查询客户订单列表")
@Data
public class OrderListReq {
    @ApiModelProperty(value = "线索唯一编号")
    @JsonAlias({"id", "num", "leadsNum"})
    private String leadsNum;

    @ApiModelProperty(value = "分页查询参数")
    private PageDto pageDto;
}
