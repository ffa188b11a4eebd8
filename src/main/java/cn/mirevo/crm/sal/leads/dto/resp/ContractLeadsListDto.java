/*
 * Row model for the closed-deal library list, which THeadModelEnum maps to the contractLib header
 * key. Fields carrying @FieldProperty declare a column label, a group name and a seq within that
 * group. Fields without it, such as mobile1 to mobile4, p1 to p20 and the call counters, have no
 * such entry. Lombok supplies accessors, a builder and both constructors, and the builder starts
 * payPrice and refundPrice at 0 instead of null.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import cn.mirevo.crm.common.annotations.FieldProperty;
import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.follow.FollowSimpleRespDto;
import cn.mirevo.crm.common.enums.EnumSourceConstant;

import com.kuaike.scrm.common.service.dto.resp.WeworkContactResp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ApiModel("成交库列表信息")
public class ContractLeadsListDto {
    private String num;
    private String bindingNum;
    @FieldProperty(value = "客户名称", groupName = "customerInfo", seq = 1)
    @ApiModelProperty("客户名称")
    private String name;
    @FieldProperty(value = "手机号", groupName = "customerInfo", seq = 2)
    @ApiModelProperty("手机号")
    private String mobile;
    /**
     * Extra phone slots beside mobile; only mobile has a column entry, under customerInfo seq 2.
     */
    private String mobile1;
    private String mobile2;
    private String mobile3;
    private String mobile4;
    @ApiModelProperty("性别")
    private String gender;
    @FieldProperty(value = "所在城市", groupName = "customerInfo", seq = 3)
    @ApiModelProperty("所在城市")
    private String area;
    /**
     * Group followStatistics uses seq 4, 1 and 5 for trackCount, stage and latestFollowTime, which
     * are spread through the class, so declaration order does not match seq order.
     */
    @FieldProperty(value = "跟进次数", groupName = "followStatistics", seq = 4)
    @ApiModelProperty("跟进次数")
    private Integer trackCount;
    @FieldProperty(value = "跟进记录", groupName = "followRecord", seq = 1)
    @ApiModelProperty("跟进记录")
    private List<FollowSimpleRespDto> trackList;
    /**
     * trackInfo is a plain string kept beside trackList and has no column entry of its own.
     */
    private String trackInfo;
    @FieldProperty(value = "数据渠道", groupName = "resourceInfo", seq = 1)
    @ApiModelProperty("数据渠道")
    private String channelName;
    @ApiModelProperty("推广人")
    private String marketUserName;
    @ApiModelProperty("销售线")
    private String productLineName;
    private String productLineNum;
    @FieldProperty(value = "线索刷新", groupName = "resourceInfo", seq = 3)
    @ApiModelProperty("刷新次数")
    private Integer refreshCount;
    /**
     * sourceType is the EnumSourceConstant itself here, while ReleaseLeadsListDto carries the same
     * label as a String.
     */
    @ApiModelProperty("录入方式")
    private EnumSourceConstant sourceType;
    @FieldProperty(value = "客户阶段", groupName = "followStatistics", seq = 1)
    @ApiModelProperty("客户阶段")
    private String stage;
    @FieldProperty(value = "录入人", groupName = "resourceInfo", seq = 4)
    @ApiModelProperty("录入人")
    private String createUser;
    /**
     * importTime is a Date while bindTime is a Long, so the two time columns arrive in different
     * types.
     */
    @FieldProperty(value = "入库时间", groupName = "resourceInfo", seq = 5)
    private Date importTime;
    @FieldProperty(value = "客户标签", groupName = "customerTags", seq = 1)
    @ApiModelProperty("客户标签")
    private List<String> tags;
    // 关联的企微客户
    private List<WeworkContactResp> contacts;
    /**
     * Group bindInfo runs seq 1 to 5 over bindingName, bindTime, remainReleaseDays, libTypeStrs
     * and weworkUserList, but they are declared in the order bindTime, bindingName,
     * remainReleaseDays, libTypeStrs, weworkUserList.
     */
    @FieldProperty(value = "绑定时间", groupName = "bindInfo", seq = 2)
    @ApiModelProperty("绑定时间")
    private Long bindTime;
    @FieldProperty(value = "最新跟进时间", groupName = "followStatistics", seq = 5)
    @ApiModelProperty("最新跟进时间")
    private Date latestFollowTime;
    @ApiModelProperty("最新刷新时间")
    private Date lastRefreshTime;
    @ApiModelProperty("跟进期限剩余天数")
    private Integer remainBindingDays;
    @ApiModelProperty("跟进频次剩余天数")
    private Integer followRateRemainDays;
    @FieldProperty(value = "绑定", groupName = "bindInfo", seq = 1)
    private String bindingName;
    @FieldProperty(value = "剩余时间", groupName = "bindInfo", seq = 3)
    private Integer remainReleaseDays;
    @ApiModelProperty("库类型")
    @FieldProperty(value = "库类型", groupName = "bindInfo", seq = 4)
    private List<String> libTypeStrs;
    private Integer totalCallCount;
    private Integer totalCallSuccessCount;
    private String latestReleaseReason;
    /**
     * A primitive boolean, so it reads false unless set; Lombok names its getter isCalled.
     */
    private boolean called;

    private String customerNum;
    /**
     * 是否关联企微
     */
    @ApiModelProperty("是否关联企微")
    private Integer isAssociateWework;
    /**
     * 是否关联微信公众号
     */
    private Integer isAssociateOfficial;
    /**
     * 是否关联微信小程序
     */
    private Integer isAssociateApplet;

    @ApiModelProperty("订单编号")
    private List<String> orderNos;
    @ApiModelProperty("实付金额")
    @Builder.Default
    private Long payPrice = 0L;
    @ApiModelProperty("退款金额")
    @Builder.Default
    private Long refundPrice = 0L;

    /**
     * Order count and the two totals form group orderInfo at seq 1 to 3, apart from orderNos,
     * payPrice and refundPrice, which have no column entry.
     */
    @FieldProperty(value = "订单量", groupName = "orderInfo", seq = 1)
    @ApiModelProperty("订单量")
    private Integer orderCount;
    @FieldProperty(value = "订单实收总金额", groupName = "orderInfo", seq = 2)
    @ApiModelProperty("订单实收总金额")
    private Long orderCollectAmount;
    @FieldProperty(value = "订单退款总金额", groupName = "orderInfo", seq = 3)
    @ApiModelProperty("订单退款总金额")
    private Long orderRefundAmount;
    /**
     * p1 to p20 are untyped string slots, the same twenty names LeadsBusinessInfo carries.
     */
    @ApiModelProperty("extend_field")
    private String p1;
    @ApiModelProperty("extend_field")
    private String p2;
    @ApiModelProperty("extend_field")
    private String p3;
    @ApiModelProperty("extend_field")
    private String p4;
    @ApiModelProperty("extend_field")
    private String p5;
    @ApiModelProperty("extend_field")
    private String p6;
    @ApiModelProperty("extend_field")
    private String p7;
    @ApiModelProperty("extend_field")
    private String p8;
    @ApiModelProperty("extend_field")
    private String p9;
    @ApiModelProperty("extend_field")
    private String p10;
    @ApiModelProperty("extend_field")
    private String p11;
    @ApiModelProperty("extend_field")
    private String p12;
    @ApiModelProperty("extend_field")
    private String p13;
    @ApiModelProperty("extend_field")
    private String p14;
    @ApiModelProperty("extend_field")
    private String p15;
    @ApiModelProperty("extend_field")
    private String p16;
    @ApiModelProperty("extend_field")
    private String p17;
    @ApiModelProperty("extend_field")
    private String p18;
    @ApiModelProperty("extend_field")
    private String p19;
    @ApiModelProperty("extend_field")
    private String p20;
    @FieldProperty(value = "企微好友", groupName = "bindInfo", seq = 5)
    @ApiModelProperty("企微好友")
    private List<StrIdAndNameDto> weworkUserList;
}
