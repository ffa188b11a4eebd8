/*
 * Response row shared by the leads list screens, with accessors generated by Lombok's @Data. Each
 * specify overload takes a library record of a different kind. It copies that record's number into
 * id and the leads entity's id into leadsId. It then hands off to a protected hook that does
 * nothing in this class; a subclass overrides the hook for a given library kind to fill its
 * remaining fields. The FieldProperty annotations give selected fields a label, a group name and a
 * sequence within that group.
 */
package cn.mirevo.crm.sal.leads;

import cn.mirevo.crm.common.annotations.FieldProperty;
import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.follow.FollowSimpleRespDto;
import cn.mirevo.crm.common.enums.EnumSourceConstant;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;

import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 线索列表(客户管理/公海/部门公海/查重)的通用返回参数。
 * <p>
 * 先按线索填好公共字段, 再按线索所在的每条库记录(绑定/部门公海/公海/废弃库/未处理)复制一份,
 * 由 specify 填入该记录的编号, 并交给子类补充各自的字段。
 */
@Data
@ApiModel("线索列表通用返回参数")
public class LeadsCommonResp {

    /**
     * A String because it holds the library record's number, not a numeric key; rows for one leads
     * from different libraries differ in id but share leadsId.
     */
    @ApiModelProperty("所在库记录ID")
    private String id;

    /**
     * Always taken from the leads entity passed to specify, never from the library record.
     */
    private Long leadsId;

    private String leadsNum;

    @FieldProperty(value = "客户名称", groupName = "customerInfo", seq = 1)
    @ApiModelProperty("客户名称")
    private String name;

    @FieldProperty(value = "手机号", groupName = "customerInfo", seq = 2)
    @ApiModelProperty("手机号")
    private String mobile;
    /**
     * Extra phone slots without display annotations, carried alongside the primary mobile.
     */
    private String mobile1;
    private String mobile2;
    private String mobile3;
    private String mobile4;

    @FieldProperty(value = "所在城市", groupName = "customerInfo", seq = 3)
    @ApiModelProperty("所在城市")
    private String area;

    @ApiModelProperty("销售线")
    private String productLineName;
    private String productLineNum;

    @FieldProperty(value = "数据渠道", groupName = "resourceInfo", seq = 1)
    @ApiModelProperty("数据渠道")
    private String channelName;

    @ApiModelProperty("录入方式")
    private EnumSourceConstant sourceType;

    @FieldProperty(value = "线索刷新", groupName = "resourceInfo", seq = 3)
    @ApiModelProperty("刷新次数")
    private Integer refreshCount;

    @ApiModelProperty("释放次数")
    private Integer releaseCount;

    @ApiModelProperty("最新刷新时间")
    private Date latestRefreshTime;

    @FieldProperty(value = "录入人", groupName = "resourceInfo", seq = 4)
    @ApiModelProperty("录入人")
    private String importUserName;

    @FieldProperty(value = "入库时间", groupName = "resourceInfo", seq = 5)
    private Date importTime;

    @ApiModelProperty("推广人")
    private String marketUserName;

    @FieldProperty(value = "客户阶段", groupName = "followStatistics", seq = 1)
    @ApiModelProperty("客户阶段")
    private String stage;

    @FieldProperty(value = "跟进次数", groupName = "followStatistics", seq = 4)
    @ApiModelProperty("跟进次数")
    private Integer trackCount;

    @FieldProperty(value = "最新跟进时间", groupName = "followStatistics", seq = 5)
    @ApiModelProperty("最新跟进时间")
    private Date latestFollowTime;

    @FieldProperty(value = "跟进记录", groupName = "followRecord", seq = 1)
    @ApiModelProperty("跟进记录")
    private List<FollowSimpleRespDto> trackList;

    @FieldProperty(value = "客户标签", groupName = "customerTags", seq = 1)
    @ApiModelProperty("客户标签")
    private List<String> tags;

    /**
     * Call totals; this class never fills them, so they stay null unless a subclass hook or the
     * caller sets them.
     */
    private Integer totalCallCount;
    private Integer totalCallSuccessCount;
    /**
     * A primitive, so it reads false when never set rather than null.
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
    /**
     * 企业微信关联id
     */
    private String contactId;
    /**
     * 产品系上的unionId
     */
    private List<String> unionIds;

    /**
     * The order figures are grouped under orderInfo with sequences 1 to 3.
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
     * p1 to p20 are generic string slots that all carry the same API description.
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
     * 按个人库绑定信息填充
     */
    public void specify(LeadsBindingInfo leadsBindingInfo, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap,
                        Map<Long, Integer> followCountMap, LeadsLib leads, Date followTime,
                        Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
        // id becomes the binding record's number; the binding hook is the only one that receives
        // every argument, including followTime and the wework-user map.
        setId(leadsBindingInfo.getNum());
        setLeadsId(leads.getId());
        specifyBindingInfo(leadsBindingInfo, userMap, deptMap, followCountMap, leads, followTime, leadsId2WeworkUserMap);
    }

    /**
     * 按部门公海记录填充
     */
    public void specify(DeptLib deptLib, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap,
                        Map<Long, Integer> followCountMap, LeadsLib leads, Date followTime,
                        Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
        // The dept hook receives the wework-user map but not followTime, so followTime goes unused
        // on this path.
        setId(deptLib.getNum());
        setLeadsId(leads.getId());
        specifyDeptLibInfo(deptLib, userMap, deptMap, followCountMap, leads, leadsId2WeworkUserMap);
    }

    /**
     * 按公海记录填充
     */
    public void specify(PublicLib publicLib, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap,
                        Map<Long, Integer> followCountMap, LeadsLib leads, Date followTime,
                        Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
        // Public-pool path: neither followTime nor the wework-user map is passed on, so an
        // override cannot use them here.
        setId(publicLib.getNum());
        setLeadsId(leads.getId());
        specifyPublicLibInfo(publicLib, userMap, deptMap, followCountMap, leads);
    }

    /**
     * 按废弃库记录填充
     */
    public void specify(AbandonLib abandonLib, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap,
                        Map<Long, Integer> followCountMap, LeadsLib leads, Date followTime,
                        Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
        // Same shape as the public path: only the record, the user and department lookups, the
        // follow counts and the leads reach the hook.
        setId(abandonLib.getNum());
        setLeadsId(leads.getId());
        specifyAbandonInfo(abandonLib, userMap, deptMap, followCountMap, leads);
    }

    /**
     * 按未处理线索记录填充
     */
    public void specify(RawLeadsLib rawLeadsLib, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap,
                        Map<Long, Integer> followCountMap, LeadsLib leads, Date followTime,
                        Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
        // Raw-leads path; as on the public and abandon paths, followTime and the wework-user map
        // are not forwarded.
        setId(rawLeadsLib.getNum());
        setLeadsId(leads.getId());
        specifyRawLibInfo(rawLeadsLib, userMap, deptMap, followCountMap, leads);
    }

    /**
     * Empty hook for a subclass to fill binding-specific fields; it runs after id and leadsId are
     * set, so an override can read them.
     */
    protected void specifyBindingInfo(LeadsBindingInfo leadsBindingInfo, Map<Long, UserSimpleInfo> userMap,
                                      Map<Long, String> deptMap, Map<Long, Integer> followCountMap, LeadsLib leads,
                                      Date followTime, Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
    }

    /**
     * Empty dept-pool hook, called after id and leadsId are set; it has no followTime parameter.
     */
    protected void specifyDeptLibInfo(DeptLib deptLib, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap,
                                      Map<Long, Integer> followCountMap, LeadsLib leads,
                                      Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
    }

    /**
     * Empty public-pool hook; its argument list has no followTime or wework-user map.
     */
    protected void specifyPublicLibInfo(PublicLib lib, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap,
                                        Map<Long, Integer> followCountMap, LeadsLib leads) {
    }

    /**
     * Empty abandon-library hook with the same reduced arguments as the public-pool hook.
     */
    protected void specifyAbandonInfo(AbandonLib lib, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap,
                                      Map<Long, Integer> followCountMap, LeadsLib leads) {
    }

    /**
     * Empty raw-leads hook with the same reduced arguments as the public-pool hook.
     */
    protected void specifyRawLibInfo(RawLeadsLib rawLeadsLib, Map<Long, UserSimpleInfo> userMap,
                                     Map<Long, String> deptMap, Map<Long, Integer> followCountMap, LeadsLib leads) {
    }
}
