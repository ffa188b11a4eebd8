/*
 * Builds one display row for a lead bound to a user. specifyBindingInfo copies both countdowns
 * from a LeadsBindingInfo record and merges them into a single release countdown. It then resolves
 * the bound user from userMap, chooses the latest follow time, maps the customer type to a library
 * label and attaches the lead's WeCom friends. When the binding record is null, no field is set.
 */
package cn.mirevo.crm.sal.leads;

import cn.mirevo.crm.common.annotations.FieldProperty;
import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;

import com.google.common.collect.Lists;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Date;
import java.util.List;
import java.util.Map;

@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString
public class LeadsManageResp extends LeadsCommonResp {

    @ApiModelProperty("跟进期限剩余天数")
    private Integer remainBindingDays;

    @ApiModelProperty("跟进频次剩余天数")
    private Integer followRateRemainDays;

    @ApiModelProperty("绑定人")
    private String bindingUserName;
    /**
     * The bound user's number from UserSimpleInfo, shown next to bindingUserName.
     */
    private String bindingUserNum;

    @FieldProperty(value = "绑定时间", groupName = "bindInfo", seq = 2)
    @ApiModelProperty("绑定时间")
    private Date bindTime;

    /**
     * Set to the same name as bindingUserName.
     */
    @FieldProperty(value = "绑定", groupName = "bindInfo", seq = 1)
    private String bindingName;

    @ApiModelProperty("库类型")
    @FieldProperty(value = "库类型", groupName = "bindInfo", seq = 4)
    private List<String> libTypeStrs;

    /**
     * Merged from the two countdowns in specifyBindingInfo; -1 means there is no countdown.
     */
    @ApiModelProperty("剩余时间")
    @FieldProperty(value = "剩余时间", groupName = "bindInfo", seq = 3)
    private Integer remainReleaseDays;

    @FieldProperty(value = "企微好友", groupName = "bindInfo", seq = 5)
    @ApiModelProperty("企微好友")
    private List<StrIdAndNameDto> weworkUserList;

    @Override
    public void specifyBindingInfo(LeadsBindingInfo leadsBindingInfo, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap,
                                   Map<Long, Integer> followCountMap, LeadsLib leads, Date followTime,
                                   Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
        // With no binding record, every field this method would set keeps its earlier value.
        if (leadsBindingInfo != null) {
            setRemainBindingDays(leadsBindingInfo.getRemainBindingDays());
            setFollowRateRemainDays(leadsBindingInfo.getFollowRateRemainDays());
            // If either countdown is missing, the merged value falls back to -1.
            if (remainBindingDays == null || followRateRemainDays == null) {
                setRemainReleaseDays(-1);
            } else {
                // Worked cases: 5 and 3 give 3; 5 and -1 give 5; -1 and -2 give -1.
                if (remainBindingDays > -1 && followRateRemainDays > -1) {
                    // 两个都大于-1，取小的那一个
                    setRemainReleaseDays(Math.min(remainBindingDays, followRateRemainDays));
                } else if (remainBindingDays <= -1 && followRateRemainDays <= -1) {
                    // 两个都不大于-1，取-1
                    setRemainReleaseDays(-1);
                } else {
                    // 一个大于-1一个不大于-1，取大的那一个
                    setRemainReleaseDays(Math.max(remainBindingDays, followRateRemainDays));
                }
            }

            // If the bound user is absent from userMap, bindingUserName, bindingUserNum and
            // bindingName stay unset.
            UserSimpleInfo simpleInfo = userMap.get(leadsBindingInfo.getBindingUserId());
            if (simpleInfo != null) {
                setBindingUserName(simpleInfo.getName());
                setBindingUserNum(simpleInfo.getNum());
                setBindingName(simpleInfo.getName());
            }
            // A followTime passed by the caller takes precedence over the time stored on the
            // binding record.
            if (followTime != null) {
                setLatestFollowTime(followTime);
            } else {
                setLatestFollowTime(leadsBindingInfo.getLatestFollowTime());
            }

            setBindTime(leadsBindingInfo.getBindingTime());
            // An unrecognised customer type leaves libTypeStrs unset.
            LeadsType leadsType = LeadsType.getType(leadsBindingInfo.getCustomerType());
            if (leadsType != null) {
                setLibTypeStrs(Lists.newArrayList(leadsType.getDesc()));
            }

            // The friend list is looked up by the binding record's lead id and is null when none
            // exists.
            setWeworkUserList(leadsId2WeworkUserMap.get(leadsBindingInfo.getLeadsId()));
        }
    }
}
