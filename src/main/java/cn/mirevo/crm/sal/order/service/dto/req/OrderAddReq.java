/*
 * Request for adding a customer order together with one trade record, carrying customer, order,
 * product and trade fields. Call validate() before use: it checks the four required fields and
 * defaults inContract to false.
 */
package cn.mirevo.crm.sal.order.service.dto.req;

import com.google.common.base.Preconditions;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@ApiModel(value = "添加客户订单（交易记录）")
@Data
public class OrderAddReq {

    @ApiModelProperty(value = "商户ID", required = true)
    private Long bizId;

    @ApiModelProperty(value = "企业ID")
    private String corpId;

    @ApiModelProperty(value = "客户手机号", required = true)
    private String mobile;

    @ApiModelProperty(value = "客户名称")
    private String name;

    @ApiModelProperty(value = "数据渠道ID")
    private Long channelId;

    @ApiModelProperty(value = "是否是新客：0=否，1=是")
    private Integer newLeads;

    @ApiModelProperty(value = "成交用户ID")
    private Long userId;

    @ApiModelProperty(value = "订单创建人ID")
    private Long orderCreatorId;

    @ApiModelProperty(value = "刷新规则类型")
    private Integer ruleType;

    @ApiModelProperty(value = "收款金额是否足以刷新到成交库")
    private Boolean inContract;

    @ApiModelProperty(value = "释放原因")
    private String releaseReason;

    @ApiModelProperty(value = "订单编号", required = true)
    private String orderNo;

    /**
     * Scaled by 10000, so 12.50 is sent as 125000; tradeAmount uses the same scale.
     */
    @ApiModelProperty(value = "订单金额（放大10000倍）")
    private Long orderAmount;

    @ApiModelProperty(value = "订单时间（毫秒时间戳）")
    private Long orderTime;

    @ApiModelProperty(value = "订单备注")
    private String orderRemark;

    @ApiModelProperty(value = "商品编号")
    private String skuNo;

    @ApiModelProperty(value = "商品名称")
    private String skuName;

    @ApiModelProperty(value = "商品名称列表（自动挂商品标签）")
    private List<String> skuNames;

    @ApiModelProperty(value = "交易编号")
    private String tradeNo;

    @ApiModelProperty(value = "交易渠道")
    private String tradeChannel;

    /**
     * 0 means a payment and 1 a refund; validate() checks only that the value is present.
     */
    @ApiModelProperty(value = "交易类型：0=收款，1=退款", required = true)
    private Integer tradeType;

    @ApiModelProperty(value = "交易金额（放大10000倍）")
    private Long tradeAmount;

    @ApiModelProperty(value = "交易时间（毫秒时间戳）")
    private Long tradeTime;

    @ApiModelProperty(value = "交易备注")
    private String tradeRemark;

    /**
     * checkArgument throws IllegalArgumentException carrying the message of the first check that
     * fails. Fields that are not required, such as amounts and times, are not checked.
     */
    public void validate() {
        Preconditions.checkArgument(bizId != null, "bizId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "mobile is blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNo), "orderNo is blank");
        Preconditions.checkArgument(tradeType != null, "tradeType is null");
        // After validation inContract is never null, so later code can unbox it.
        if (inContract == null) {
            inContract = Boolean.FALSE;
        }
    }
}
