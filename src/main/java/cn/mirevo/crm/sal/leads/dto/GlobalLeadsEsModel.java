/*
 * Flattened search document for one global_lib record; Jackson's JsonProperty maps each field to a
 * snake_case key. Five creation constructors each run fillCommon, which copies the global record's
 * id, number and table name, the leads row, its extension counters and the customer's creation
 * time. Each then fills only the field group for its own library kind, and the other kinds' groups
 * stay null. A sixth constructor builds a partial document that carries only the id and the
 * binding fields. @NoArgsConstructor restores the empty constructor that the explicit ones would
 * otherwise suppress, which Jackson uses by default when reading documents back.
 */
package cn.mirevo.crm.sal.leads.dto;

import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.GlobalLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsExtInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

/**
 * 全局线索ES文档: 一条全局联动表(global_lib)记录 = 线索 + 扩展信息 + 客户 + 所在库表的记录。
 * 字段名与读取端(GlobalLeadsEsResp)一致。
 */
@Data
@NoArgsConstructor
public class GlobalLeadsEsModel {

    /**
     * 全局联动表id, 即ES文档id
     */
    @JsonProperty("id")
    private Long id;

    /**
     * 来源记录编号
     */
    @JsonProperty("num")
    private String num;

    /**
     * 来源表名
     */
    @JsonProperty("tb_name")
    private String tbName;

    /**
     * 业务id
     */
    @JsonProperty("biz_id")
    private Long bizId;

    /**
     * 企业id
     */
    @JsonProperty("corp_id")
    private String corpId;

    /**
     * 线索id
     */
    @JsonProperty("leads_id")
    private Long leadsId;

    /**
     * 线索编号
     */
    @JsonProperty("leads_lib_num")
    private String leadsLibNum;

    /**
     * 产品线
     */
    @JsonProperty("product_line_id")
    private Long productLineId;

    /**
     * 产品线编号
     */
    @JsonProperty("product_line_num")
    private String productLineNum;

    /**
     * 客户id
     */
    @JsonProperty("customer_id")
    private Long customerId;

    /**
     * 客户中心客户编号
     */
    @JsonProperty("customer_num")
    private String customerNum;

    /**
     * 所处阶段
     */
    @JsonProperty("stage_id")
    private Long stageId;

    /**
     * The primary number and the four extra slots are each copied one-to-one from the leads row;
     * the mobiles list is copied separately from the leads row's own list.
     */
    @JsonProperty("mobile")
    private String mobile;

    @JsonProperty("mobile1")
    private String mobile1;

    @JsonProperty("mobile2")
    private String mobile2;

    @JsonProperty("mobile3")
    private String mobile3;

    @JsonProperty("mobile4")
    private String mobile4;

    /**
     * 电话池中所有手机号
     */
    @JsonProperty("mobiles")
    private List<String> mobiles;

    @JsonProperty("name")
    private String name;

    @JsonProperty("id_num")
    private String idNum;

    /**
     * A String even though the key ends in _id, exactly as the leads row supplies it.
     */
    @JsonProperty("area_id")
    private String areaId;

    @JsonProperty("gender")
    private Integer gender;

    @JsonProperty("qq")
    private String qq;

    @JsonProperty("wechat")
    private String wechat;

    @JsonProperty("mail")
    private String mail;

    @JsonProperty("age")
    private Integer age;

    @JsonProperty("education")
    private String education;

    @JsonProperty("graduated")
    private String graduated;

    @JsonProperty("major")
    private String major;

    @JsonProperty("channel_id")
    private Long channelId;

    @JsonProperty("market_user_id")
    private Long marketUserId;

    @JsonProperty("remark")
    private String remark;

    @JsonProperty("status")
    private Integer status;

    @JsonProperty("source_type")
    private Integer sourceType;

    @JsonProperty("release_count")
    private Integer releaseCount;

    @JsonProperty("refresh_count")
    private Integer refreshCount;

    /**
     * The latest_release_* values come from the leads row; last_release_time further down is a
     * separate value taken from the public_lib record.
     */
    @JsonProperty("latest_release_reason")
    private String latestReleaseReason;

    @JsonProperty("latest_release_time")
    private Date latestReleaseTime;

    @JsonProperty("latest_release_user_id")
    private Long latestReleaseUserId;

    @JsonProperty("latest_refresh_time")
    private Date latestRefreshTime;

    /**
     * p1 to p20 copy the leads row's slots in the same order.
     */
    @JsonProperty("p1")
    private String p1;

    @JsonProperty("p2")
    private String p2;

    @JsonProperty("p3")
    private String p3;

    @JsonProperty("p4")
    private String p4;

    @JsonProperty("p5")
    private String p5;

    @JsonProperty("p6")
    private String p6;

    @JsonProperty("p7")
    private String p7;

    @JsonProperty("p8")
    private String p8;

    @JsonProperty("p9")
    private String p9;

    @JsonProperty("p10")
    private String p10;

    @JsonProperty("p11")
    private String p11;

    @JsonProperty("p12")
    private String p12;

    @JsonProperty("p13")
    private String p13;

    @JsonProperty("p14")
    private String p14;

    @JsonProperty("p15")
    private String p15;

    @JsonProperty("p16")
    private String p16;

    @JsonProperty("p17")
    private String p17;

    @JsonProperty("p18")
    private String p18;

    @JsonProperty("p19")
    private String p19;

    @JsonProperty("p20")
    private String p20;

    @JsonProperty("ext_type")
    private String extType;

    @JsonProperty("ext_value")
    private String extValue;

    /**
     * These leads row audit fields carry a leads_lib_ prefix so they don't clash with the other
     * tables' create times stored in the same document.
     */
    @JsonProperty("leads_lib_create_time")
    private Date leadsLibCreateTime;

    @JsonProperty("leads_lib_create_by")
    private Long leadsLibCreateBy;

    @JsonProperty("leads_lib_update_time")
    private Date leadsLibUpdateTime;

    @JsonProperty("leads_lib_update_by")
    private Long leadsLibUpdateBy;

    @JsonProperty("is_associate_wework")
    private Integer isAssociateWework;

    @JsonProperty("contact_id")
    private String contactId;

    /**
     * The key is is_associate_mini, and it is filled from the leads row's mini flag.
     */
    @JsonProperty("is_associate_mini")
    private Integer isAssociateMini;

    @JsonProperty("is_associate_official")
    private Integer isAssociateOfficial;

    @JsonProperty("auto_create_tag_ids")
    private List<String> autoCreateTagIds;

    /**
     * 线索扩展信息(leads_ext_info)
     */
    @JsonProperty("call_count")
    private Integer callCount;

    /**
     * Like every extension counter, this stays null, not zero, when no extension row is supplied.
     */
    @JsonProperty("call_success_count")
    private Integer callSuccessCount;

    @JsonProperty("tag_count")
    private Integer tagCount;

    @JsonProperty("follow_count")
    private Integer followCount;

    @JsonProperty("last_follow_time")
    private Date lastFollowTime;

    /**
     * The order count and amounts come from the extension row and stay null when that row is
     * absent.
     */
    @JsonProperty("order_count")
    private Integer orderCount;

    @JsonProperty("order_amount")
    private Long orderAmount;

    @JsonProperty("order_paid_amount")
    private Long orderPaidAmount;

    @JsonProperty("order_refund_amount")
    private Long orderRefundAmount;

    /**
     * Taken from the extension row, not counted from the binding records.
     */
    @JsonProperty("leads_binding_count")
    private Integer leadsBindingCount;

    /**
     * 线索关联客户时的创建时间
     */
    @JsonProperty("customer_lib_create_time")
    private Date customerLibCreateTime;

    /**
     * 未处理线索(raw_leads_lib)的分配类型
     */
    @JsonProperty("alloc_type")
    private Integer allocType;

    /**
     * 公海(public_lib)
     */
    @JsonProperty("public_lib_id")
    private Long publicLibId;

    /**
     * Set by both the public-pool and abandon constructors, each from its own record.
     */
    @JsonProperty("from_lib_type")
    private Integer fromLibType;

    /**
     * Set by both the public-pool and abandon constructors, each from its own record.
     */
    @JsonProperty("last_binding_user_id")
    private Long lastBindingUserId;

    /**
     * Filled only by the public-pool constructor.
     */
    @JsonProperty("last_release_time")
    private Date lastReleaseTime;

    @JsonProperty("public_lib_create_time")
    private Date publicLibCreateTime;

    /**
     * 部门公海(dept_lib)
     */
    @JsonProperty("dept_id")
    private Long deptId;

    @JsonProperty("dept_lib_create_time")
    private Date deptLibCreateTime;

    /**
     * remain_binding_days and dept_lib_remain_binding_days are both filled from the same dept_lib
     * value, so a dept-pool document carries it under two keys.
     */
    @JsonProperty("remain_binding_days")
    private Integer remainBindingDays;

    @JsonProperty("dept_lib_remain_binding_days")
    private Integer deptLibRemainBindingDays;

    /**
     * The operator time and id are filled only by the dept-pool constructor.
     */
    @JsonProperty("operator_time")
    private Date operatorTime;

    @JsonProperty("operator_id")
    private Long operatorId;

    /**
     * 个人库绑定(leads_binding_info)
     */
    @JsonProperty("binding_user_id")
    private Long bindingUserId;

    /**
     * The binding fields are also the only group the update constructor fills.
     */
    @JsonProperty("binding_dept_id")
    private Long bindingDeptId;

    @JsonProperty("customer_type")
    private Integer customerType;

    @JsonProperty("binding_time")
    private Date bindingTime;

    /**
     * Prefixed with the table name to keep it apart from the dept-pool remaining-days keys.
     */
    @JsonProperty("leads_binding_info_remain_binding_days")
    private Integer leadsBindingInfoRemainBindingDays;

    @JsonProperty("follow_rate_remain_days")
    private Integer followRateRemainDays;

    @JsonProperty("follow_stage_update_remain_days")
    private Integer followStageUpdateRemainDays;

    /**
     * 新增: 未处理线索
     */
    public GlobalLeadsEsModel(GlobalLib globalLib, LeadsLib leadsLib, LeadsExtInfo leadsExtInfo,
                              CustomerLib customerLib, RawLeadsLib rawLeadsLib) {
        // leadsLib and rawLeadsLib are both read without a null check, so they must be present;
        // globalLib, the extension info and the customer may be null.
        fillCommon(globalLib, leadsLib, leadsExtInfo, customerLib);
        // The allocation type is the only raw-leads field; the public, dept and binding groups
        // stay null.
        this.allocType = rawLeadsLib.getAllocType();
    }

    /**
     * 新增: 公海
     */
    public GlobalLeadsEsModel(GlobalLib globalLib, LeadsLib leadsLib, LeadsExtInfo leadsExtInfo,
                              CustomerLib customerLib, PublicLib publicLib) {
        // publicLib is read without a null check, so it must be present.
        fillCommon(globalLib, leadsLib, leadsExtInfo, customerLib);
        // The public record's own key is stored apart from id, which holds the global_lib key.
        this.publicLibId = publicLib.getId();
        this.fromLibType = publicLib.getFromLibType();
        this.lastBindingUserId = publicLib.getLastBindingUserId();
        this.lastReleaseTime = publicLib.getLastReleaseTime();
        this.publicLibCreateTime = publicLib.getCreateTime();
    }

    /**
     * 新增: 废弃库
     */
    public GlobalLeadsEsModel(GlobalLib globalLib, LeadsLib leadsLib, LeadsExtInfo leadsExtInfo,
                              CustomerLib customerLib, AbandonLib abandonLib) {
        fillCommon(globalLib, leadsLib, leadsExtInfo, customerLib);
        // Abandon records supply only these two values, reusing the public-pool keys;
        // public_lib_id and the public-pool times stay null.
        this.fromLibType = abandonLib.getFromLibType();
        this.lastBindingUserId = abandonLib.getLastBindingUserId();
    }

    /**
     * 新增: 个人库绑定
     */
    public GlobalLeadsEsModel(GlobalLib globalLib, LeadsLib leadsLib, LeadsExtInfo leadsExtInfo,
                              CustomerLib customerLib, LeadsBindingInfo bindingInfo) {
        fillCommon(globalLib, leadsLib, leadsExtInfo, customerLib);
        // Uses the same helper as the update constructor, so both documents write the binding keys
        // identically.
        fillBinding(bindingInfo);
    }

    /**
     * 新增: 部门公海
     */
    public GlobalLeadsEsModel(GlobalLib globalLib, LeadsLib leadsLib, LeadsExtInfo leadsExtInfo,
                              CustomerLib customerLib, DeptLib deptLib) {
        fillCommon(globalLib, leadsLib, leadsExtInfo, customerLib);
        // The dept-pool group is filled from deptLib, which must be present.
        this.deptId = deptLib.getDeptId();
        this.deptLibCreateTime = deptLib.getCreateTime();
        this.remainBindingDays = deptLib.getRemainBindingDays();
        // The same remaining-days value as the line above, written under the table-prefixed key.
        this.deptLibRemainBindingDays = deptLib.getRemainBindingDays();
        this.operatorTime = deptLib.getOperatorTime();
        this.operatorId = deptLib.getOperatorId();
    }

    /**
     * 更新: 只带绑定信息(其余字段为空, 更新时不覆盖)
     */
    public GlobalLeadsEsModel(Long globalLibId, LeadsBindingInfo bindingInfo) {
        // With no globalLib, the id is set directly; num, tb_name, the leads fields and every
        // other group stay null.
        this.id = globalLibId;
        fillBinding(bindingInfo);
    }

    /**
     * bindingInfo must be non-null; copies the seven binding values into the binding group.
     */
    private void fillBinding(LeadsBindingInfo bindingInfo) {
        this.bindingUserId = bindingInfo.getBindingUserId();
        this.bindingDeptId = bindingInfo.getBindingDeptId();
        this.customerType = bindingInfo.getCustomerType();
        this.bindingTime = bindingInfo.getBindingTime();
        this.leadsBindingInfoRemainBindingDays = bindingInfo.getRemainBindingDays();
        this.followRateRemainDays = bindingInfo.getFollowRateRemainDays();
        this.followStageUpdateRemainDays = bindingInfo.getFollowStageUpdateRemainDays();
    }

    private void fillCommon(GlobalLib globalLib, LeadsLib leadsLib, LeadsExtInfo leadsExtInfo, CustomerLib customerLib) {
        // A null global record leaves id, num and tb_name null, so the document has no id unless
        // one is set later.
        if (globalLib != null) {
            this.id = globalLib.getId();
            this.num = globalLib.getNum();
            this.tbName = globalLib.getTbName();
        }

        // leadsLib is read with no null check from here on, so it must be present.
        this.bizId = leadsLib.getBizId();
        this.corpId = leadsLib.getCorpId();
        this.leadsId = leadsLib.getId();
        this.leadsLibNum = leadsLib.getNum();
        this.productLineId = leadsLib.getProductLineId();
        this.productLineNum = leadsLib.getProductLineNum();
        this.customerId = leadsLib.getCustomerId();
        this.customerNum = leadsLib.getCustomerNum();
        this.stageId = leadsLib.getStageId();
        this.mobile = leadsLib.getMobile();
        this.mobile1 = leadsLib.getMobile1();
        this.mobile2 = leadsLib.getMobile2();
        this.mobile3 = leadsLib.getMobile3();
        this.mobile4 = leadsLib.getMobile4();
        // The list reference is taken as the leads row returns it.
        this.mobiles = leadsLib.getMobiles();
        this.name = leadsLib.getName();
        this.idNum = leadsLib.getIdNum();
        this.areaId = leadsLib.getAreaId();
        this.gender = leadsLib.getGender();
        this.qq = leadsLib.getQq();
        this.wechat = leadsLib.getWechat();
        this.mail = leadsLib.getMail();
        this.age = leadsLib.getAge();
        this.education = leadsLib.getEducation();
        this.graduated = leadsLib.getGraduated();
        this.major = leadsLib.getMajor();
        this.channelId = leadsLib.getChannelId();
        this.marketUserId = leadsLib.getMarketUserId();
        this.remark = leadsLib.getRemark();
        this.status = leadsLib.getStatus();
        this.sourceType = leadsLib.getSourceType();
        this.releaseCount = leadsLib.getReleaseCount();
        this.refreshCount = leadsLib.getRefreshCount();
        this.latestReleaseReason = leadsLib.getLatestReleaseReason();
        this.latestReleaseTime = leadsLib.getLatestReleaseTime();
        this.latestReleaseUserId = leadsLib.getLatestReleaseUserId();
        this.latestRefreshTime = leadsLib.getLatestRefreshTime();

        this.p1 = leadsLib.getP1();
        this.p2 = leadsLib.getP2();
        this.p3 = leadsLib.getP3();
        this.p4 = leadsLib.getP4();
        this.p5 = leadsLib.getP5();
        this.p6 = leadsLib.getP6();
        this.p7 = leadsLib.getP7();
        this.p8 = leadsLib.getP8();
        this.p9 = leadsLib.getP9();
        this.p10 = leadsLib.getP10();
        this.p11 = leadsLib.getP11();
        this.p12 = leadsLib.getP12();
        this.p13 = leadsLib.getP13();
        this.p14 = leadsLib.getP14();
        this.p15 = leadsLib.getP15();
        this.p16 = leadsLib.getP16();
        this.p17 = leadsLib.getP17();
        this.p18 = leadsLib.getP18();
        this.p19 = leadsLib.getP19();
        this.p20 = leadsLib.getP20();
        this.extType = leadsLib.getExtType();
        this.extValue = leadsLib.getExtValue();
        this.leadsLibCreateTime = leadsLib.getCreateTime();
        this.leadsLibCreateBy = leadsLib.getCreateBy();
        this.leadsLibUpdateTime = leadsLib.getUpdateTime();
        this.leadsLibUpdateBy = leadsLib.getUpdateBy();
        // The association flags and the contact id come from the leads row, not from the customer
        // record.
        this.isAssociateWework = leadsLib.getIsAssociateWework();
        this.contactId = leadsLib.getContactId();
        this.isAssociateMini = leadsLib.getIsAssociateMini();
        this.isAssociateOfficial = leadsLib.getIsAssociateOfficial();
        this.autoCreateTagIds = leadsLib.getAutoCreateTagIds();

        // Missing extension info is allowed; all ten extension values then stay null.
        if (leadsExtInfo != null) {
            this.callCount = leadsExtInfo.getCallCount();
            this.callSuccessCount = leadsExtInfo.getCallSuccessCount();
            this.tagCount = leadsExtInfo.getTagCount();
            this.followCount = leadsExtInfo.getFollowCount();
            this.lastFollowTime = leadsExtInfo.getLastFollowTime();
            this.orderCount = leadsExtInfo.getOrderCount();
            this.orderAmount = leadsExtInfo.getOrderAmount();
            this.orderPaidAmount = leadsExtInfo.getOrderPaidAmount();
            this.orderRefundAmount = leadsExtInfo.getOrderRefundAmount();
            this.leadsBindingCount = leadsExtInfo.getLeadsBindingCount();
        }
        // Only the customer's creation time is taken here; the customer id and number already come
        // from the leads row.
        if (customerLib != null) {
            this.customerLibCreateTime = customerLib.getCreateTime();
        }
    }
}
