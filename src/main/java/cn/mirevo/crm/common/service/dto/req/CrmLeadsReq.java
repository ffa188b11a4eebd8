/*
 * Request for adding or updating a lead. It identifies the business, lead and operator, and
 * carries customer profile fields, channel, stage and tag ids, custom field values, allocation
 * settings and twenty string extension slots, p1 to p20. Several integer fields hold codes of the
 * enums named in their comments. The allocation fields say which employee or department receives
 * the lead and how full libraries and full-amount customers are handled. validate is the only
 * logic, and it checks just three ids.
 */
package cn.mirevo.crm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 新增/修改线索请求
 */
@Data
public class CrmLeadsReq implements Serializable {

    /**
     * Explicit serial version: without it the JVM derives one from the class shape, so adding a
     * field would break deserialization of payloads written before the change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 企业编码
     */
    private String corpId;

    /**
     * 业务方id
     */
    private Long bizId;

    /**
     * 创建人id
     */
    private Long creatorId;

    /**
     * 操作人id
     */
    private Long operator;

    /**
     * 销售线id
     */
    private Long productLineId;

    /**
     * 线索id
     */
    private Long leadId;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 手机号1
     */
    private String mobile1;

    /**
     * 新手机号
     */
    private String newMobile;

    /**
     * 新手机号1
     */
    private String newMobile1;

    /**
     * 客户名称
     */
    private String name;

    /**
     * 性别
     */
    private Integer gender;

    /**
     * 年龄
     */
    private Integer age;

    /**
     * 身份证号
     */
    private String idNum;

    /**
     * 所在城市
     */
    private String areaId;

    /**
     * QQ
     */
    private String qq;

    /**
     * 微信
     */
    private String wechat;

    /**
     * 邮箱
     */
    private String mail;

    /**
     * 毕业院校
     */
    private String graduated;

    /**
     * 学历
     */
    private String education;

    /**
     * 专业
     */
    private String major;

    /**
     * 数据渠道id
     */
    private Long channelId;

    /**
     * 客户阶段id
     */
    private Long stageId;

    /**
     * 推广人id
     */
    private Long marketUserId;

    /**
     * 标签id
     */
    private List<String> tagIds;

    /**
     * 按业务字段/渠道自动生成的标签id
     */
    private List<String> autoCreateTagIds;

    /**
     * 自定义字段名称与值
     */
    private Map<String, String> customFieldAndVal;

    /**
     * 线索已存在时是否覆盖字段值：1=覆盖
     */
    private Integer coverFieldValue;

    /**
     * 来源类型，见 SourceType
     */
    private Integer sourceType;

    /**
     * 业务规则类型，见 RuleType
     */
    private Integer ruleType;

    /**
     * 分配规则，见 RawLeadsAllocRule
     */
    private Integer allocRule;

    /**
     * 分配到的员工id
     */
    private Long allocUserId;

    /**
     * 合并线索时目标线索的绑定人id，多个用逗号分隔
     */
    private String allocUserIds;

    /**
     * 分配到的部门id
     */
    private Long allocNodeId;

    /**
     * 分配的目标客户库，见 AllocTargetCustomerTypeEnum
     */
    private Integer allocTargetCustomerType;

    /**
     * 满额订单的客户处理，见 FullAmountCustomerTypeEnum
     */
    private Integer fullAmountCustomerType;

    /**
     * 库容量满额后的处理，见 LibCapacityLimitedEnum
     */
    private Integer libCapacityLimited;

    /**
     * 交易金额（分）
     */
    private Long tradeAmount;

    /**
     * 是否关联企微：0=否，1=是
     */
    private Integer isAssociateWework;

    /**
     * 扩展字段
     */
    private String p1;

    /**
     * p2 through p20 have no comments of their own; like p1, each is a plain string extension slot
     * and none is validated here.
     */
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

    /**
     * Fails fast with IllegalArgumentException on the first missing value among bizId, leadId and
     * operator, checked in that order; mobile, name and every other field may still be null.
     */
    public void validate() {
        Preconditions.checkArgument(bizId != null, "bizId is null");
        // Any request passed through validate must carry a leadId, whether it adds a lead or
        // updates one.
        Preconditions.checkArgument(leadId != null, "leadId is null");
        // operator is required but creatorId is not checked, so creatorId may stay null.
        Preconditions.checkArgument(operator != null, "operator is null");
    }
}
