/*
 * Holds the reclaim settings. Each setting is a day count or a capacity, and most are paired with
 * a 0/1 switch stored as an Integer. Because of Builder.Default, the builder and the no-argument
 * constructor both start from the declared defaults. The all-arguments constructor takes every
 * value as given, null included.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ApiModel("回收设置")
public class ReleaseConf {

    /**
     * Defaults to 20 days, and the switch below defaults to 1, so this limit is on unless changed.
     */
    @ApiModelProperty("回收后原绑定人再绑定的限制天数")
    @Builder.Default
    private Integer bindingAfterReleaseLimit = 20;

    @ApiModelProperty("回收后原绑定人再绑定的限制天数 是否开启0=false；1=true")
    @Builder.Default
    private Integer openBindingAfterReleaseLimit = 1;

    /**
     * Defaults to 0, so by default the person who last released may not bind again.
     */
    @ApiModelProperty("是否允许上一次释放的人绑定0=false；1=true")
    @Builder.Default
    private Integer bindingAfterAbandon = 0;

    /**
     * Defaults to 7 days and, like the switch below, is on by default.
     */
    @ApiModelProperty("部门公海多少天无人绑定后回收")
    @Builder.Default
    private Integer deptRelease = 7;

    @ApiModelProperty("部门公海多少天无人绑定后回收设置是否开启0=false；1=true")
    @Builder.Default
    private Integer openDeptRelease = 1;

    /**
     * Both library capacities default to 0 and have no switch of their own.
     */
    @ApiModelProperty("临时库最大容量")
    @Builder.Default
    private Integer tmpLibMaxCapacity = 0;

    @ApiModelProperty("私有库最大容量")
    @Builder.Default
    private Integer privateLibMaxCapacity = 0;

    /**
     * This stage and each later one pair a maximum-day value with a flag; all default to 0, so
     * every stage limit starts off.
     */
    @ApiModelProperty("待跟进阶段最长绑定天数")
    @Builder.Default
    private Integer waitingFollowDay = 0;

    @ApiModelProperty("待跟进阶段绑定天数是否开启0=false；1=true")
    @Builder.Default
    private Integer enableWaitingFollowDay = 0;

    @ApiModelProperty("意向客户阶段最长绑定天数")
    @Builder.Default
    private Integer potentialCustomerDay = 0;

    @ApiModelProperty("意向客户阶段绑定天数是否开启0=false；1=true")
    @Builder.Default
    private Integer enablePotentialCustomerDay = 0;

    @ApiModelProperty("约课客户阶段最长绑定天数")
    @Builder.Default
    private Integer bookCourseCustomerDay = 0;

    @ApiModelProperty("约课客户阶段绑定天数是否开启0=false；1=true")
    @Builder.Default
    private Integer enableBookCourseCustomerDay = 0;

    @ApiModelProperty("已上试听课阶段最长绑定天数")
    @Builder.Default
    private Integer attendCourseDay = 0;

    @ApiModelProperty("已上试听课阶段绑定天数是否开启0=false；1=true")
    @Builder.Default
    private Integer enableAttendCourseDay = 0;

    @ApiModelProperty("首充、续费客户阶段最长绑定天数")
    @Builder.Default
    private Integer chargeCustomerDay = 0;

    @ApiModelProperty("首充、续费客户阶段绑定天数是否开启0=false；1=true")
    @Builder.Default
    private Integer enableChargeCustomerDay = 0;

    @ApiModelProperty("已退费阶段最长绑定天数")
    @Builder.Default
    private Integer refundAmountDay = 0;

    @ApiModelProperty("已退费阶段绑定天数是否开启0=false；1=true")
    @Builder.Default
    private Integer enableRefundAmountDay = 0;
}
