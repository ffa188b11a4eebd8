package cn.mirevo.crm.sal.leads.dto.resp;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * @desc: 全局公海线索ES返回
 */
@Data
public class GlobalLeadsEsResp implements Serializable {

    /**
     * 公海id
     */
    @JSONField(name = "public_lib_id")
    public Long publicLibId;

    /**
     *公海主键
     */
    private String num;

    /**
     * 业务id
     */
    @JSONField(name = "biz_id")
    private Long bizId;

    /**
     * 企业id
     */
    @JSONField(name = "corp_id")
    private String corpId;

    /**
     * 线索id
     */
    @JSONField(name = "leads_id")
    private Long leadsId;

    /**
     * 公海池类型：线索公海：1，部门公海：2，商机公海：3
     */
    @JSONField(name = "from_lib_type")
    private Integer fromLibType;

    /**
     * 来源公海为客户/部门公海时，前一个线索归属人
     */
    @JSONField(name = "last_binding_user_id")
    private Long lastBindingUserId;

    /**
     * 最后一次进入公海的时间
     */
    @JSONField(name = "last_release_time")
    private Date lastReleaseTime;

    /**
     * 公海创建时间
     */
    @JSONField(name = "public_lib_create_time")
    private Date publicLibCreateTime;

    /**
     * 线索主键
     */
    @JSONField(name = "leads_lib_num")
    private String leadsLibNum;

    /**
     * 跟进产品线
     */
    @JSONField(name = "product_line_id")
    private Long productLineId;

    /**
     * 客户id
     */
    @JSONField(name = "customer_id")
    private Long customerId;

    /**
     * 所处阶段
     */
    @JSONField(name = "stage_id")
    private Long stageId;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 电话1
     */
    private String mobile1;

    /**
     * 电话2
     */
    private String mobile2;

    /**
     * 电话3
     */
    private String mobile3;

    /**
     * 电话4
     */
    private String mobile4;

    /**
     * 姓名
     */
    private String name;

    /**
     * 身份证
     */
    @JSONField(name = "id_num")
    private String idNum;

    /**
     * 地区id
     */
    @JSONField(name = "area_id")
    private String areaId;

    /**
     * 性别:0-男，1-女
     */
    private Integer gender;

    /**
     * qq
     */
    private String qq;

    /**
     * 微信号
     */
    private String wechat;

    /**
     * 邮箱
     */
    private String mail;

    /**
     * 年龄
     */
    private Integer age;

    /**
     * 学历
     */
    private String education;

    /**
     * 毕业学校
     */
    private String graduated;

    /**
     * 专业
     */
    private String major;

    /**
     * 渠道id
     */
    @JSONField(name = "channel_id")
    private Long channelId;

    /**
     * 市场销售
     */
    @JSONField(name = "market_user_id")
    private Long marketUserId;

    /**
     * 备注
     */
    private String remark;

    /**
     * 线索状态，1正常，0删除
     */
    private Integer status;

    /**
     * 数据源
     */
    @JSONField(name = "source_type")
    private Integer sourceType;

    /**
     * 释放次数
     */
    @JSONField(name = "release_count")
    private Integer releaseCount;

    /**
     * 刷新次数
     */
    @JSONField(name = "refresh_count")
    private Integer refreshCount;

    /**
     * 最近一次释放原因
     */
    @JSONField(name = "latest_release_reason")
    private String latestReleaseReason;

    /**
     * 最近一次释放时间
     */
    @JSONField(name = "latest_release_time")
    private Date latestReleaseTime;

    /**
     * 最近一次释放人
     */
    @JSONField(name = "latest_release_user_id")
    private Long latestReleaseUserId;

    /**
     * 最近一次刷新时间
     */
    @JSONField(name = "latest_refresh_time")
    private Date latestRefreshTime;

    /**
     * 自定义字段p1
     */
    private String p1;

    /**
     * 自定义字段p2
     */
    private String p2;

    /**
     * 自定义字段p3
     */
    private String p3;

    /**
     * 自定义字段p4
     */
    private String p4;

    /**
     * 自定义字段p5
     */
    private String p5;

    /**
     * 自定义字段p6
     */
    private String p6;

    /**
     * 自定义字段p7
     */
    private String p7;

    /**
     * 自定义字段p8
     */
    private String p8;

    /**
     * 自定义字段p9
     */
    private String p9;

    /**
     * 自定义字段p10
     */
    private String p10;

    /**
     * 自定义字段p11
     */
    private String p11;

    /**
     * 自定义字段p12
     */
    private String p12;

    /**
     * 自定义字段p13
     */
    private String p13;

    /**
     * 自定义字段p14
     */
    private String p14;

    /**
     * 自定义字段p15
     */
    private String p15;

    /**
     * 自定义字段p16
     */
    private String p16;

    /**
     * 自定义字段p17
     */
    private String p17;

    /**
     * 自定义字段p18
     */
    private String p18;

    /**
     * 自定义字段p19
     */
    private String p19;

    /**
     * 自定义字段p20
     */
    private String p20;

    /**
     * 扩展类型
     */
    @JSONField(name = "ext_type")
    private String extType;

    /**
     * 扩展值
     */
    @JSONField(name = "ext_value")
    private String extValue;

    /**
     * 创建时间
     */
    @JSONField(name = "leads_lib_create_time")
    private Date leadsLibCreateTime;

    /**
     * 创建人
     */
    @JSONField(name = "leads_lib_create_by")
    private Long leadsLibCreateBy;

    /**
     * 最后更新时间
     */
    @JSONField(name = "leads_lib_update_time")
    private Date leadsLibUpdateTime;

    /**
     * 更新人
     */
    @JSONField(name = "leads_lib_update_by")
    private Long leadsLibUpdateBy;

    /**
     * 客户主键
     */
    @JSONField(name = "customer_num")
    private String customerNum;

    /**
     * 产品线主键
     */
    @JSONField(name = "product_line_num")
    private String productLineNum;

    /**
     * 是否企业微信关联，1为已关联0为未关联
     */
    @JSONField(name = "is_associate_wework")
    private Integer isAssociateWework;

    /**
     * 企业微信关联id
     */
    @JSONField(name = "contact_id")
    private String contactId;


    /**
     * 是否小程序关联，1为已关联0为未关联
     */
    @JSONField(name = "is_associate_mini")
    private Integer isAssociateMini;


    /**
     * 是否微信公众号关联，1为已关联0为未关联
     */
    @JSONField(name = "is_associate_official")
    private Integer isAssociateOfficial;

    /**
     * 电话池中所有手机号
     */
    private List<String> mobiles;

    /**
     * 自动创建的标签id（企业微信）
     */
    private List<String> autoCreateTagIds;

    /**
     * 拨打总数
     */
    @JSONField(name = "call_count")
    private Integer callCount;

    /**
     * 接通总数
     */
    @JSONField(name = "call_success_count")
    private Integer callSuccessCount;

    /**
     * 标签总数
     */
    @JSONField(name = "tag_count")
    private Integer tagCount;

    /**
     * 跟进总数
     */
    @JSONField(name = "follow_count")
    private Integer followCount;

    /**
     * 最后跟进时间
     */
    @JSONField(name = "last_follow_time")
    private Date lastFollowTime;

    /**
     * 订单总数
     */
    @JSONField(name = "order_count")
    private Integer orderCount;

    /**
     * 订单总额
     */
    @JSONField(name = "order_amount")
    private Long orderAmount;

    /**
     * 订单已支付金额
     */
    @JSONField(name = "order_paid_amount")
    private Long orderPaidAmount;

    /**
     * 订单已退款金额
     */
    @JSONField(name = "order_refund_amount")
    private Long orderRefundAmount;

    /**
     * 转介绍人数
     */
    @JSONField(name = "leads_binding_count")
    private Integer leadsBindingCount;

    /**
     * 线索关联客户时的创建时间
     */
    @JSONField(name = "customer_lib_create_time")
    private Date customerLibCreateTime;

    /**
     * 部门库创建时间
     */
    @JSONField(name = "dept_lib_create_time")
    private Date deptLibCreateTime;

    /**
     * 剩余领取天数
     */
    @JSONField(name = "remain_binding_days")
    private Integer remainBindingDays;

    /**
     * 线索剩余分配天数，跟进人所在部门有配置阀值时有值
     */
    @JSONField(name = "leads_binding_info_remain_binding_days")
    private Integer leadsBindingInfoRemainBindingDays;

    /**
     * 跟进率剩余天数，跟进人部门有配置该阀值时有值
     */
    @JSONField(name = "follow_rate_remain_days")
    private Integer followRateRemainDays;

    /**
     * 领取人ID
     */
    @JSONField(name = "binding_user_id")
    private Long bindingUserId;

    /**
     * 客户类型(1-所有的, 4-仅客户, 5-我的客户)
     */
    @JSONField(name = "customer_type")
    private Integer customerType;

    /**
     * 领取时间
     */
    @JSONField(name = "binding_time")
    private Date bindingTime;

    /**
     * 转移释放时间
     */
    @JSONField(name = "operator_time")
    private Date operatorTime;

    /**
     * 操作人
     */
    @JSONField(name = "operator_id")
    private Long operatorId;

    /**
     * 释放部门id
     */
    @JSONField(name = "dept_id")
    private Long deptId;

    /**
     * 领取部门id
     */
    @JSONField(name = "binding_dept_id")
    private Long bindingDeptId;

    /**
     * 剩余转移天数，该线索所处阶段所在部门为全员可见且有配置跟进阶阀值时有值
     */
    @JSONField(name = "follow_stage_update_remain_days")
    private Integer followStageUpdateRemainDays;

    /**
     * 线索剩余转移天数，离入公海时间的剩余天数，跟进人所在部门有配置线索公海阀值时有值
     * <p>
     * 客户阀值优先级大于部门阀值
     */
    @JSONField(name = "dept_lib_remain_binding_days")
    private Integer deptLibRemainBindingDays;


}
