package cn.mirevo.crm.sal.leads.dto.req;

import cn.mirevo.crm.common.dto.TagGroupPair;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

/**
 * 绑定查询请求类
 */
@ApiModel("客户绑定查询参数")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LeadsBindingQueryReq extends LeadsQueryReq {

    /**
     * 绑定时间-开始
     */
    @ApiModelProperty("绑定时间-开始")
    private Date bindingTimeBegin;

    /**
     * 绑定时间-结束
     */
    @ApiModelProperty(value = "绑定时间-结束")
    private Date bindingTimeEnd;

    /**
     * 剩余释放天数-开始
     */
    @ApiModelProperty(value = "剩余释放天数-开始")
    private Integer remainDaysFrom;

    /**
     * 剩余释放天数-结束
     */
    @ApiModelProperty(value = "剩余释放天数-结束")
    private Integer remainDaysTo;

    /**
     * 剩余释放天数
     */
    @ApiModelProperty(value = "剩余释放天数")
    private Integer remainReleaseDays;

    /**
     * 库类型
     */
    @ApiModelProperty(value = "库类型")
    private Integer libType;

    /**
     * 订单成交人
     */
    @ApiModelProperty(value = "订单成交人")
    private List<String> orderUserIds;

    /**
     * 商品编号
     */
    @ApiModelProperty(value = "商品编号")
    private String productId;

    /**
     * 自定义商品编号
     */
    @ApiModelProperty(value = "自定义商品编号")
    private String outProductId;

    /**
     * 订单编号
     */
    @ApiModelProperty(value = "订单编号")
    private String orderNo;

    /**
     * 全选标识
     */
    private Integer isSelectAll;
    /**
     * 标签
     */
    @ApiModelProperty(value = "标签")
    private List<String> tagIds;

    /**
     * 标签条件
     */
    private Integer tagCondition;

    /**
     * 包含标签
     */
    private List<TagGroupPair> includeTags;

    /**
     * 排除组合标签类型
     */
    private Integer excludeFilterType;

    /**
     * 排除组合标签
     */
    private List<TagGroupPair> excludeTags;

    /**
     * 下单次数-开始
     */
    private Integer orderStartCount;
    /**
     * 下单次数-结束
     */
    private Integer orderEndCount;
    /**
     * 成交金额-开始
     */
    private Long paidAmountStart;
    /**
     * 成交金额-结束
     */
    private Long paidAmountEnd;
    /**
     * 订单来源
     */
    private String orderSource;
    /**
     * 下单时间-开始
     */
    private Date orderTimeStart;
    /**
     * 下单时间-结束
     */
    private Date orderTimeEnd;

    /**
     * 跟进数start
     */
    private Integer followCountFrom;

    /**
     * 跟进数end
     */
    private Integer followCountTo;

}
