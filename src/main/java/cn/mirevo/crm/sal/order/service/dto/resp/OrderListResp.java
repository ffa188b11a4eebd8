/*
 * One order row returned by the order list queries, carrying product, amounts, refund details and
 * the people involved.
 */
package cn.mirevo.crm.sal.order.service.dto.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@ApiModel(value = "客户订单")
@Data
public class OrderListResp {

    @ApiModelProperty("订单编号（唯一标识）")
    private String orderNo;

    @ApiModelProperty("订单日期")
    private Date orderTime;

    @ApiModelProperty("商品编号")
    private String skuNo;

    @ApiModelProperty("商品名称")
    private String skuName;

    /**
     * Amounts are integers scaled by 10000, so a value of 123400 means 12.34; paid and refund
     * amounts use the same scale.
     */
    @ApiModelProperty("订单金额（放大10000倍）")
    private Long orderPrice;

    @ApiModelProperty("实收金额（放大10000倍）")
    private Long paidAmount;

    @ApiModelProperty("退款金额（放大10000倍）")
    private Long refundAmount;

    @ApiModelProperty("退款时间")
    private Date refundTime;

    @ApiModelProperty("成交用户")
    private String userName;

    @ApiModelProperty("订单创建人")
    private String creatorName;

    /**
     * Unlike the other fields, it has no API description.
     */
    private String customerName1;

    @ApiModelProperty("客户名称")
    private String customerName;
}
