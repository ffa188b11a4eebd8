/*
 * Carries one row of a department-level leads search result, grouping customer, resource,
 * follow-up, binding, order and call data into a single response object. Lombok @Data generates
 * the getters, setters, equals, hashCode and toString from the fields, so adding or renaming a
 * field changes the accessor API and the serialized shape. Most fields carry two annotations:
 * @ApiModelProperty for Swagger documentation, and @FieldProperty with a label plus, on many, a
 * groupName and seq placing the field within a named group. Groups used here are resourceInfo,
 * customerInfo, followStatistics, followRecord, customerTags, orderInfo and bindInfo.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import cn.mirevo.crm.common.annotations.FieldProperty;
import cn.mirevo.crm.common.dto.follow.FollowSimpleRespDto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;
import java.util.List;

@SuppressWarnings("checkstyle:MagicNumber")
@Data
public class DeptSearchResultDto {

    private Long leadsId;
    /**
     * Held as a String alongside the numeric leadsId, so the two identifiers are kept separately
     * and can be set independently.
     */
    private String leadsNum;

    /**
     * 数据渠道
     */
    @FieldProperty(value = "数据渠道", groupName = "resourceInfo", seq = 1)
    @ApiModelProperty(value = "数据渠道")
    private String channelName;

    /**
     * 刷新次数
     */
    @FieldProperty(value = "线索刷新", groupName = "resourceInfo", seq = 3)
    @ApiModelProperty(value = "刷新次数")
    private Integer refreshCount;

    /**
     * 录入方式
     */
    @FieldProperty(value = "录入方式")
    @ApiModelProperty(value = "录入方式")
    private String sourceType;

    /**
     * 城市
     */
    @FieldProperty(value = "所在城市", groupName = "customerInfo", seq = 3)
    @ApiModelProperty(value = "所在城市")
    private String area;

    /**
     * 名字
     */
    @FieldProperty(value = "客户名称", groupName = "customerInfo", seq = 1)
    @ApiModelProperty(value = "客户名称")
    private String name;

    /**
     * 手机号
     */
    @FieldProperty(value = "手机号", groupName = "customerInfo", seq = 2)
    @ApiModelProperty(value = "手机号")
    private List<String>  mobiles;

    /**
     * 导入时间
     */
    @FieldProperty(value = "入库时间", groupName = "resourceInfo", seq = 5)
    @ApiModelProperty(value = "入库时间")
    private Date importTime;

    /**
     * 跟进总数
     */
    @FieldProperty(value = "跟进次数", groupName = "followStatistics", seq = 4)
    @ApiModelProperty(value = "跟进次数")
    private Integer trackCount;

    /**
     * 跟进记录
     */
    @FieldProperty(value = "跟进记录", groupName = "followRecord", seq = 1)
    @ApiModelProperty(value = "跟进记录")
    private List<FollowSimpleRespDto> trackList;

    /**
     * The seq numbers within a group need not be contiguous: followStatistics uses seq 1 here, 2
     * on manualCall, 4 on trackCount and 5 on latestFollowTime, and resourceInfo likewise uses 1,
     * 3, 4 and 5.
     */
    @FieldProperty(value = "客户阶段", groupName = "followStatistics", seq = 1)
    @ApiModelProperty(value = "客户阶段")
    private String stage;

    @FieldProperty(value = "销售线")
    @ApiModelProperty(value = "销售线")
    private String productLineName;

    /**
     * 客户标签
     */
    @FieldProperty(value = "客户标签", groupName = "customerTags", seq = 1)
    @ApiModelProperty(value = "客户标签")
    private List<String> tags;

    /**
     * 最新刷新时间
     */
    @FieldProperty(value = "最新刷新时间")
    @ApiModelProperty(value = "最新刷新时间")
    private Date latestRefreshTime;

    /**
     * 录入人
     */
    @FieldProperty(value = "录入人", groupName = "resourceInfo", seq = 4)
    @ApiModelProperty(value = "录入人")
    private String importUserName;

    /**
     * 推广人
     */
    @FieldProperty(value = "推广人")
    @ApiModelProperty(value = "推广人")
    private String marketUserName;

    /**
     * 订单数量
     */
    @FieldProperty(value = "订单量", groupName = "orderInfo", seq = 1)
    @ApiModelProperty(value = "订单量")
    private Integer orderCount;

    /**
     * 订单实收总金额
     */
    @FieldProperty(value = "订单实收总金额", groupName = "orderInfo", seq = 2)
    @ApiModelProperty(value = "订单实收总金额")
    private Long orderCollectAmount;

    /**
     * 订单退款总金额
     */
    @FieldProperty(value = "订单退款总金额", groupName = "orderInfo", seq = 3)
    @ApiModelProperty(value = "订单退款总金额")
    private Long orderRefundAmount;

    /**
     * 客户编号
     */
    private String customerNum;

    /**
     * 商品线编码
     */
    private String productLineNum;

    @ApiModelProperty(value = "是否关联企微")
    private Integer isAssociateWework;

    /**
     * 绑定时间
     */
    @FieldProperty(value = "绑定时间", groupName = "bindInfo", seq = 2)
    @ApiModelProperty(value = "绑定时间")
    private Date bindTime;

    /**
     * 最新跟进时间
     */
    @FieldProperty(value = "最新跟进时间", groupName = "followStatistics", seq = 5)
    @ApiModelProperty(value = "最新跟进时间")
    private Date latestFollowTime;

    /**
     * 跟进期限剩余时间
     */
    @ApiModelProperty(value = "跟进期限剩余天数")
    private Integer remainBindingDays;


    /**
     * 跟进频次剩余天数
     */
    @ApiModelProperty(value = "跟进频次剩余天数")
    private Integer followRateRemainDays;

    /**
     * 绑定人
     */
    @ApiModelProperty(value = "绑定")
    @FieldProperty(value = "绑定", groupName = "bindInfo", seq = 1)
    private String bindingName;

    /**
     * 释放剩余时间
     */
    @FieldProperty(value = "剩余时间", groupName = "bindInfo", seq = 3)
    private Integer remainReleaseDays;

    /**
     * 库类型
     */
    @ApiModelProperty(value = "库类型")
    @FieldProperty(value = "库类型", groupName = "bindInfo", seq = 4)
    private List<String> libTypeStrs;

    /**
     * 人工外呼电话
     */
    @FieldProperty(value = "人工外呼", groupName = "followStatistics", seq = 2)
    private String manualCall;

    /**
     * 呼叫记录
     */
    @ApiModelProperty(value = "呼叫次数")
    private Integer totalCallCount;
    @ApiModelProperty(value = "通话成功次数")
    private Integer totalCallSuccessCount;

    /**
     * 最新释放原因
     */
    private String latestReleaseReason;

    /**
     * 微信互通
     */
    @FieldProperty(value = "微信互通", groupName = "customerInfo", seq = 4)
    private String wxChannel;

    /**
     * 是否关联公众号
     */
    private Integer isAssociateOfficial;
    /**
     * 是否关联小程序
     */
    private Integer isAssociateApplet;
    /**
     * unionId
     */
    @ApiModelProperty(value = "unionId")
    private List<String> unionIds;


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
}
