/*
 * Holds one global-search hit for a lead as a flat bean, and Lombok @Data supplies its accessors,
 * equals, hashCode and toString, so the class declares only fields. Most fields carry a
 * @FieldProperty label, and many also carry a groupName and seq that place them in groups such as
 * resourceInfo, customerInfo, followStatistics, bindInfo and orderInfo. @ApiModelProperty gives
 * the Swagger description. Identifier fields and the p-numbered fields carry neither annotation.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import cn.mirevo.crm.common.annotations.FieldProperty;
import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.follow.FollowSimpleRespDto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * No constructor is declared, so instances are built through Lombok's generated no-argument
 * constructor and filled through setters.
 */
@Data
public class GlobalSearchResultDto {
    private Long leadsId;

    private String leadsNum;

    /**
     * Within resourceInfo, channelName, refreshCount, importUserName and importTime take seq 1, 3,
     * 4 and 5; no field in this class takes seq 2 there.
     */
    @FieldProperty(value = "数据渠道", seq = 1, groupName = "resourceInfo")
    @ApiModelProperty(value = "数据渠道")
    private String channelName;

    @FieldProperty(value = "线索刷新", seq = 3, groupName = "resourceInfo")
    @ApiModelProperty("刷新次数")
    private Integer refreshCount;

    /**
     * This label sets no seq or groupName, and neither do productLineName, latestRefreshTime or
     * marketUserName, so the annotation's defaults apply to them.
     */
    @FieldProperty(value = "录入方式")
    @ApiModelProperty("录入方式")
    private String sourceType;

    @FieldProperty(value = "所在城市", seq = 3, groupName = "customerInfo")
    @ApiModelProperty("所在城市")
    private String area;

    @FieldProperty(value = "客户名称", seq = 1, groupName = "customerInfo")
    @ApiModelProperty("客户名称")
    private String name;

    @FieldProperty(value = "手机号", seq = 2, groupName = "customerInfo")
    @ApiModelProperty("手机号")
    private List<String> mobiles;

    @FieldProperty(value = "入库时间", seq = 5, groupName = "resourceInfo")
    @ApiModelProperty("入库时间")
    private Date importTime;

    /**
     * Every numeric field here is a boxed wrapper, so null (not filled) stays distinct from a real
     * zero count or amount.
     */
    @FieldProperty(value = "跟进次数", seq = 4, groupName = "followStatistics")
    @ApiModelProperty("跟进次数")
    private Integer trackCount;

    @FieldProperty(value = "跟进记录", seq = 1, groupName = "followRecord")
    @ApiModelProperty("跟进记录")
    private List<FollowSimpleRespDto> trackList;

    /**
     * Within followStatistics, stage, manualCall, trackCount and latestFollowTime take seq 1, 2, 4
     * and 5.
     */
    @FieldProperty(value = "客户阶段", seq = 1, groupName = "followStatistics")
    @ApiModelProperty("客户阶段")
    private String stage;

    @FieldProperty("销售线")
    @ApiModelProperty("销售线")
    private String productLineName;

    @FieldProperty(value = "客户标签", seq = 1, groupName = "customerTags")
    @ApiModelProperty("客户标签")
    private List<String> tags;

    @FieldProperty(value = "最新刷新时间")
    @ApiModelProperty("最新刷新时间")
    private Date latestRefreshTime;

    @FieldProperty(value = "录入人", seq = 4, groupName = "resourceInfo")
    @ApiModelProperty("录入人")
    private String importUserName;

    @FieldProperty(value = "推广人")
    @ApiModelProperty("推广人")
    private String marketUserName;

    @FieldProperty(value = "订单量", seq = 1, groupName = "orderInfo")
    @ApiModelProperty("订单量")
    private Integer orderCount;

    @FieldProperty(value = "订单实收总金额", seq = 2, groupName = "orderInfo")
    @ApiModelProperty("订单实收总金额")
    private Long orderCollectAmount;

    @FieldProperty(value = "订单退款总金额", seq = 3, groupName = "orderInfo")
    @ApiModelProperty("订单退款总金额")
    private Long orderRefundAmount;

    private String customerNum;

    private String productLineNum;

    /**
     * This Integer flag has a Swagger description but no display label, unlike the bindInfo fields
     * that follow.
     */
    @ApiModelProperty("是否关联企微")
    private Integer isAssociateWework;
    /**
     * Within bindInfo, bindingName, bindTime, remainReleaseDays, libTypeStrs and weworkUserList
     * take seq 1 to 5 in order.
     */
    @FieldProperty(value = "绑定时间", seq = 2, groupName = "bindInfo")
    @ApiModelProperty("绑定时间")
    private Date bindTime;

    @FieldProperty(value = "最新跟进时间", seq = 5, groupName = "followStatistics")
    @ApiModelProperty("最新跟进时间")
    private Date latestFollowTime;

    /**
     * remainBindingDays and followRateRemainDays are described for Swagger only, while
     * remainReleaseDays carries a display label but no Swagger text.
     */
    @ApiModelProperty("跟进期限剩余天数")
    private Integer remainBindingDays;

    @ApiModelProperty("跟进频次剩余天数")
    private Integer followRateRemainDays;

    @ApiModelProperty("绑定")
    @FieldProperty(value = "绑定", seq = 1, groupName = "bindInfo")
    private String bindingName;

    /**
     * bindingIds is one String, not a list, beside the labelled bindingName.
     */
    private String bindingIds;

    @FieldProperty(value = "剩余时间", seq = 3, groupName = "bindInfo")
    private Integer remainReleaseDays;

    @ApiModelProperty("库类型")
    @FieldProperty(value = "库类型", seq = 4, groupName = "bindInfo")
    private List<String> libTypeStrs;

    @FieldProperty(value = "人工外呼", seq = 2, groupName = "followStatistics")
    private String manualCall;

    @ApiModelProperty("呼叫次数")
    private Integer totalCallCount;

    @ApiModelProperty("通话成功次数")
    private Integer totalCallSuccessCount;

    private String latestReleaseReason;

    @FieldProperty(value = "微信互通", seq = 4, groupName = "customerInfo")
    private String wxChannel;

    private Integer isAssociateOfficial;
    private Integer isAssociateApplet;
    private String contactId;

    @ApiModelProperty("unionId")
    private List<String> unionIds;
    private Map<String, String> mobileContactMap;
    private String p1;
    private String p2;
    private String p3;
    private String p4;
    private String p5;
    private String p6;
    private String p7;
    private String p8;
    private String p9;
    private String p10;
    private String p11;
    private String p12;
    private String p13;
    private String p14;
    private String p15;
    private String p16;
    private String p17;
    private String p18;
    private String p19;
    private String p20;

    @ApiModelProperty("跟进人")
    private String belongUserNames;

    /**
     * weworkUserList is the fifth bindInfo field, and each of its entries is a StrIdAndNameDto.
     */
    @FieldProperty(value = "企微好友", seq = 5, groupName = "bindInfo")
    @ApiModelProperty("企微好友")
    private List<StrIdAndNameDto> weworkUserList;
}
