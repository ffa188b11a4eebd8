/*
 * Holds the lead-transfer settings that requests share: a capacity for the temporary and private
 * libraries, and for the temporary, private and contract libraries a follow-up period, a stage
 * period and a contract period, each paired with an Integer switch, plus a post-recycle handling
 * type. Lombok generates the accessors, equals, hashCode, toString, a no-args constructor and an
 * all-args constructor whose parameters follow field declaration order. commonValidate holds the
 * only logic and is meant to run after binding, before the values are used.
 */
package cn.mirevo.crm.common.dto.conf;

import com.google.common.base.Preconditions;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 客户流转设置重复的属性
 **/
@Data
@ApiModel("客户流转设置公共参数")
@AllArgsConstructor
@NoArgsConstructor
public class LeadsTransferRulesCommonDto {
    /**
     * commonValidate never checks id, so it can still be null after validation passes.
     */
    @ApiModelProperty("id信息")
    private String id;
    /**
     * Validation only requires a value here; zero or a negative number still passes.
     */
    @ApiModelProperty("临时库容量")
    private Integer tempLibCapacity;
    @ApiModelProperty("临时库流转跟进天数")
    private Integer tempLibFollowPeriod;
    @ApiModelProperty("临时库流转跟进天数-开关")
    private Integer tempLibFollowPeriodSwitch;

    @ApiModelProperty("临时库流转跟进阶段天数")
    private Integer tempLibStagePeriod;
    @ApiModelProperty("临时库流转跟进阶段天数-开关")
    private Integer tempLibStagePeriodSwitch;

    @ApiModelProperty("临时库流转成单期限")
    private Integer tempLibContractPeriod;
    @ApiModelProperty("临时库流转成单期限-开关")
    private Integer tempLibContractPeriodSwitch;

    @ApiModelProperty("私有库容量")
    private Integer privateLibCapacity;
    @ApiModelProperty("私有库流转跟进天数")
    private Integer privateLibFollowPeriod;
    @ApiModelProperty("私有库流转跟进天数-开关")
    private Integer privateLibFollowPeriodSwitch;

    @ApiModelProperty("私有库流转跟进阶段天数")
    private Integer privateLibStagePeriod;
    @ApiModelProperty("私有库流转跟进阶段天数-开关")
    private Integer privateLibStagePeriodSwitch;

    @ApiModelProperty("私有库流转成单期限")
    private Integer privateLibContractPeriod;
    @ApiModelProperty("私有库流转成单期限-开关")
    private Integer privateLibContractPeriodSwitch;

    @ApiModelProperty("成交库流转跟进天数")
    private Integer contractLibFollowPeriod;
    @ApiModelProperty("成交库流转跟进天数-开关")
    private Integer contractLibFollowPeriodSwitch;

    @ApiModelProperty("成交库流转跟进阶段天数")
    private Integer contractLibStagePeriod;
    @ApiModelProperty("成交库流转跟进阶段天数-开关")
    private Integer contractLibStagePeriodSwitch;

    @ApiModelProperty("成交库流转成单期限")
    private Integer contractLibContractPeriod;
    @ApiModelProperty("成交库流转成单期限-开关")
    private Integer contractLibContractPeriodSwitch;

    /**
     * commonValidate accepts only 1, 2 or 3 here.
     */
    @ApiModelProperty("回收后处理方式")
    private Integer recycleHandleType;


    /**
     * Runs Guava checkArgument in order and throws IllegalArgumentException carrying the message
     * of the first failing check, so later checks are not reached; returning normally means each
     * checked field is set.
     */
    public void commonValidate(){
        Preconditions.checkArgument(tempLibCapacity != null, "临时库容量为空");
        Preconditions.checkArgument(tempLibFollowPeriod != null, "临时库流转跟进天数为空");
        Preconditions.checkArgument(tempLibStagePeriod != null, "临时库流转跟进阶段天数为空");
        Preconditions.checkArgument(tempLibContractPeriod != null, "临时库流转成单期限为空");
        Preconditions.checkArgument(privateLibCapacity != null, "私有库容量为空");
        Preconditions.checkArgument(privateLibFollowPeriod != null, "私有库流转跟进天数为空");
        Preconditions.checkArgument(privateLibContractPeriod != null, "私有库流转成单期限为空");
        Preconditions.checkArgument(contractLibFollowPeriod != null, "成交库流转跟进天数为空");
        Preconditions.checkArgument(contractLibStagePeriod != null, "成交库流转跟进阶段天数为空");
        Preconditions.checkArgument(contractLibContractPeriod != null, "成交库流转成单期限为空");

        // Switch checks come after the period checks, so a request missing both a period and its
        // switch reports the period.
        Preconditions.checkArgument(tempLibFollowPeriodSwitch != null, "临时库流转跟进天数设置为空");
        Preconditions.checkArgument(tempLibStagePeriodSwitch != null, "临时库流转跟进阶段天数设置为空");
        Preconditions.checkArgument(tempLibContractPeriodSwitch != null, "临时库容量设置为空");
        Preconditions.checkArgument(privateLibFollowPeriodSwitch != null, "私有库流转跟进天数设置为空");
        Preconditions.checkArgument(privateLibContractPeriodSwitch != null, "私有库流转成单期限设置为空");
        Preconditions.checkArgument(contractLibFollowPeriodSwitch != null, "成交库流转跟进天数设置为空");
        Preconditions.checkArgument(contractLibStagePeriodSwitch != null, "成交库流转跟进阶段天数设置为空");
        Preconditions.checkArgument(contractLibContractPeriodSwitch != null, "成交库流转成单期限设置为空");
        // The null test short-circuits before the comparisons unbox the value; for example 2
        // passes, while 0 or 4 throws.
        Preconditions.checkArgument(recycleHandleType != null && recycleHandleType >= 1 && recycleHandleType <= 3, "回收后处理类型值不对");
    }
}
