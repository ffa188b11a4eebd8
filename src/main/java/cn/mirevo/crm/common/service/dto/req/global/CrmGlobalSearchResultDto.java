/*
 * Holds one row of a global lead search result as a Serializable data carrier: lead identity,
 * phone numbers, tags, the lead libraries it sits in, follow-up and order statistics, binding and
 * release countdowns, and call counts. Lombok's @Data generates getters, setters, equals, hashCode
 * and toString from every declared field, so adding or removing a field changes all of them and
 * the serialized shape. Follow-up content is nested as lists of CrmFollowRecordDto, and the
 * association flags are Integer rather than boolean, so like every object field here they stay
 * null until set.
 */
package cn.mirevo.crm.common.service.dto.req.global;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 全局搜索返回结果
 */
@Data
public class CrmGlobalSearchResultDto implements Serializable {

    /**
     * 线索ID
     */
    private Long leadsId;

    /**
     * 姓名
     */
    private String name;

    /**
     * 手机号
     */
    private List<String> mobiles;

    /**
     * 省市区
     */
    private String area;

    /**
     * 标签
     */
    private List<String> tagNames;

    /**
     * 导入者
     */
    private String importUserName;

    /**
     * 导入时间
     */
    private Date importTime;

    /**
     * 所在线索库
     */
    private List<String> libs;

    /**
     * 阶段
     */
    private String stage;

    /**
     * 沟通记录次数
     */
    private Integer followCount;

    /**
     * 最新跟进记录
     */
    private List<CrmFollowRecordDto> latestFollowContent;

    /**
     * 订单笔数
     */
    private Integer orderCount;

    /**
     * 收款金额
     */
    private Long orderCollectAmount;

    /**
     * 退款金额
     */
    private Long orderRefundAmount;

    /**
     * 渠道名称
     */
    private String channelName;

    /**
     * 数据来源
     */
    private String sourceType;

    /**
     * 产品线名称
     */
    private String productLineName;

    /**
     * 最新更新时间
     */
    private Date latestRefreshTime;

    /**
     * 市场人员
     */
    private String marketUserName;

    /**
     * 绑定人
     */
    private String bindUserName;

    /**
     * 客户编号
     */
    private String customerNum;

    /**
     * 产品线编号
     */
    private String productLineNum;

    /**
     * 是否关联企微
     */
    private Integer isAssociateWework;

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
    private List<String> unionIds;

    /**
     * 刷新次数
     */
    private Integer refreshCount;

    /**
     * 跟进次数
     */
    private Integer trackCount;

    /**
     * 跟进内容
     */
    private List<CrmFollowRecordDto> trackList;

    /**
     * 产品线标签
     */
    private List<String> tags;

    /**
     * 绑定时间: 新增绑定时间/编辑绑定时间
     */
    private Date bindTime;

    /**
     * 最新私聊互动时间
     */
    private Date latestFollowTime;

    /**
     * 当前绑定天数
     */
    private Integer remainBindingDays;

    /**
     * 当前跟进率考核天数
     */
    private Integer followRateRemainDays;

    /**
     * 当前所在线索库类型
     */
    private List<String> libTypeStrs;

    /**
     * 绑定人当前所在线索库名称
     */
    private String bindingName;

    /**
     * 距进入释放池天数
     */
    private Integer remainReleaseDays;

    /**
     * 总通话次数
     */
    private Integer totalCallCount;

    /**
     * 总通话成功次数
     */
    private Integer totalCallSuccessCount;

    /**
     * Twenty extra String fields follow with no declared meaning in this class; Lombok gives each
     * a getter and setter such as getP1 and setP1, and each takes part in equals, hashCode and
     * toString like the named fields.
     */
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

    /**
     * The numbered run stops at p20, and all twenty fields stay null until a setter assigns them.
     */
    private String p20;
}
