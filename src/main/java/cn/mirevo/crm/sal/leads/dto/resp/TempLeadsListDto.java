/*
 * Holds one row of the temporary/private library list as a Lombok data object with no logic of its
 * own. Lombok generates the accessors, equals, hashCode, toString, a builder and both
 * constructors. Many fields carry a FieldProperty label, often with a groupName and seq placing
 * them in customerInfo, followStatistics, resourceInfo, bindInfo, orderInfo and similar groups.
 * Fields without FieldProperty still take part in the generated accessors and builder.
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
@ApiModel("临时库/私有库列表信息")
public class TempLeadsListDto {
    private String num;
    private String bindingNum;
    /**
     * The customerInfo group uses seq 1 here, 2 on mobile, 3 on area and 4 on wxChannel, which are
     * declared far apart.
     */
    @FieldProperty(value = "客户名称", groupName = "customerInfo", seq = 1)
    @ApiModelProperty("客户名称")
    private String name;
    @FieldProperty(value = "手机号", groupName = "customerInfo", seq = 2)
    @ApiModelProperty("手机号")
    private String mobile;
    /**
     * Unlike mobile, these four numbers carry no FieldProperty or Swagger annotation and are
     * reached only through the generated accessors and builder.
     */
    private String mobile1;
    private String mobile2;
    private String mobile3;
    private String mobile4;
    @ApiModelProperty("身份证号")
    @FieldProperty("身份证号")
    private String idNum;
    @FieldProperty(value = "所在城市", groupName = "customerInfo", seq = 3)
    @ApiModelProperty("所在城市")
    private String area;
    /**
     * The followStatistics group is spread over stage (1), manualCall (2), this field (4) and
     * latestFollowTime (5).
     */
    @FieldProperty(value = "跟进次数", groupName = "followStatistics", seq = 4)
    @ApiModelProperty("跟进次数")
    private Integer trackCount;
    /**
     * This is the only member of the followRecord group.
     */
    @FieldProperty(value = "跟进记录", groupName = "followRecord", seq = 1)
    @ApiModelProperty("跟进记录")
    private List<FollowSimpleRespDto> trackList;
    /**
     * Only a label is given, with no groupName or seq, as on idNum, qq, wechat, mail and several
     * fields below.
     */
    @FieldProperty("性别")
    @ApiModelProperty("性别")
    private Integer gender;
    @FieldProperty("QQ")
    @ApiModelProperty("QQ")
    private String qq;
    @FieldProperty("微信")
    @ApiModelProperty("微信")
    private String wechat;
    @FieldProperty("邮箱")
    @ApiModelProperty("邮箱")
    private String mail;
    @FieldProperty("学历")
    @ApiModelProperty("学历")
    private String education;
    @FieldProperty("毕业院校")
    @ApiModelProperty("毕业院校")
    private String graduated;
    @FieldProperty("专业")
    @ApiModelProperty("专业")
    private String major;
    @FieldProperty("年龄")
    @ApiModelProperty("年龄")
    private Integer age;
    /**
     * The resourceInfo group runs through this field (1), refreshCount (3), importUserName (4) and
     * importTime (5).
     */
    @FieldProperty(value = "数据渠道", groupName = "resourceInfo", seq = 1)
    @ApiModelProperty("数据渠道")
    private String channelName;
    @FieldProperty("推广人")
    @ApiModelProperty("推广人")
    private String marketUserName;
    @FieldProperty("销售线")
    @ApiModelProperty("销售线")
    private String productLineName;
    private String productLineNum;
    @FieldProperty(value = "线索刷新", groupName = "resourceInfo", seq = 3)
    @ApiModelProperty("刷新次数")
    private Integer refreshCount;
    @FieldProperty("录入方式")
    @ApiModelProperty("录入方式")
    private EnumSourceConstant sourceType;
    @FieldProperty(value = "客户阶段", groupName = "followStatistics", seq = 1)
    @ApiModelProperty("客户阶段")
    private String stage;
    @FieldProperty(value = "录入人", groupName = "resourceInfo", seq = 4)
    @ApiModelProperty("录入人")
    private String importUserName;
    @FieldProperty(value = "入库时间", groupName = "resourceInfo", seq = 5)
    private Date importTime;
    /**
     * This is the only member of the customerTags group.
     */
    @FieldProperty(value = "客户标签", groupName = "customerTags", seq = 1)
    @ApiModelProperty("客户标签")
    private List<String> tags;
    // 关联的企微客户
    private List<WeworkContactResp> contacts;
    @FieldProperty(value = "绑定时间", groupName = "bindInfo", seq = 2)
    @ApiModelProperty("绑定时间")
    private Date bindTime;
    @FieldProperty(value = "最新跟进时间", groupName = "followStatistics", seq = 5)
    @ApiModelProperty("最新跟进时间")
    private Date latestFollowTime;
    @FieldProperty("最新刷新时间")
    @ApiModelProperty("最新刷新时间")
    private Long lastRefreshTime;
    private String trackInfo;
    @ApiModelProperty("跟进期限剩余天数")
    private Integer remainBindingDays;
    @ApiModelProperty("跟进频次剩余天数")
    private Integer followRateRemainDays;
    /**
     * The bindInfo group is ordered by seq as bindingName (1), bindTime (2), remainReleaseDays
     * (3), libTypeStrs (4) and weworkUserList (5) at the end of the class.
     */
    @FieldProperty(value = "绑定", groupName = "bindInfo", seq = 1)
    private String bindingName;
    @FieldProperty(value = "剩余时间", groupName = "bindInfo", seq = 3)
    private Integer remainReleaseDays;
    @ApiModelProperty("库类型")
    @FieldProperty(value = "库类型", groupName = "bindInfo", seq = 4)
    private List<String> libTypeStrs;
    @FieldProperty(value = "人工外呼", groupName = "followStatistics", seq = 2)
    private String manualCall;
    /**
     * The boxed counters stay null unless a caller sets them, since neither the builder nor the
     * no-argument constructor gives them a value.
     */
    private Integer totalCallCount;
    private Integer totalCallSuccessCount;
    private String latestReleaseReason;
    /**
     * A primitive boolean cannot be null and is false unless set; Lombok names its getter isCalled
     * rather than getCalled.
     */
    private boolean called;

    private String customerNum;
    /**
     * 微信互通
     */
    @FieldProperty(value = "微信互通", groupName = "customerInfo", seq = 4)
    private String wxChannel;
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

    /**
     * The orderInfo group is numbered 1 to 3 across the count and the two Long amounts.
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
     * The twenty string slots p1 to p20 share the same Swagger label and carry no FieldProperty.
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
    /**
     * This field closes the bindInfo group at seq 5.
     */
    @FieldProperty(value = "企微好友", groupName = "bindInfo", seq = 5)
    @ApiModelProperty("企微好友")
    private List<StrIdAndNameDto> weworkUserList;
}
