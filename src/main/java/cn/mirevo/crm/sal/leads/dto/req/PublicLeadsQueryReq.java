/*
 * Carries the filter criteria for querying public-pool leads, adding tag, import, refresh, order
 * and follow-up conditions to the inherited lead query fields. Lombok generates accessors, equals
 * and hashCode that include superclass state, a no-argument constructor, and a constructor over
 * only this class's own fields; the explicit ToString leaves inherited fields out of the string.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import cn.mirevo.crm.common.dto.TagGroupPair;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Date;
import java.util.List;

/**
 * @desc : 公海文客过滤条件
 **/
@ApiModel("公海商机查询参数")
@EqualsAndHashCode(callSuper = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PublicLeadsQueryReq extends LeadsQueryReq {
    /**
     * 标签
     */
    @ApiModelProperty("标签")
    private List<String> tagIds;
    /**
     * Integer code whose values are not checked here; its meaning is set by whatever reads this
     * request.
     */
    private Integer tagCondition;

    /**
     * Tag include and exclude lists are held apart from tagIds, and the exclude list has its own
     * integer setting.
     */
    private List<TagGroupPair> includeTags;
    private Integer excludeFilterType;
    private List<TagGroupPair> excludeTags;

    /**
     * 入库时间 起始
     */
    @ApiModelProperty("入库时间-开始")
    private Date importTimeBegin;

    /**
     * 入库时间 结束
     */
    @ApiModelProperty("入库时间-结束")
    private Date importTimeEnd;

    @ApiModelProperty("导入任务名称，部门公海有")
    private String importTaskName;

    /**
     * 最近刷新时间-开始
     */
    @ApiModelProperty("最近刷新时间-开始")
    private Date flushTimeBegin;

    /**
     * 最近刷新时间-结束
     */
    @ApiModelProperty("最近刷新时间-结束")
    private Date flushTimeEnd;

    @ApiModelProperty("订单成交人")
    private List<String> orderUserIds;
    @ApiModelProperty("商品编号")
    private String productId;
    @ApiModelProperty("自定义商品编号")
    private String outProductId;
    @ApiModelProperty("订单编号")
    private String orderNo;

    private Integer isSelectAll;

    /**
     * Each paired start and end field below bounds a range, and nothing here checks that the lower
     * bound stays at or below the upper.
     */
    private Integer orderStartCount;

    private Integer orderEndCount;

    private Long paidAmountStart;

    private Long paidAmountEnd;

    private String orderSource;

    private Date orderTimeStart;

    private Date orderTimeEnd;

    private Integer followCountFrom;

    private Integer followCountTo;

}
