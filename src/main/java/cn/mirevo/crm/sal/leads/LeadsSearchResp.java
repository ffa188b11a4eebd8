/*
 * Response row for a leads search that records which library a lead is in, when it was imported
 * and, for bound or department-held leads, who holds it. It overrides hooks from LeadsCommonResp,
 * one per library kind. Each hook gets that library's record, prebuilt user, department and
 * follow-count maps, and the lead itself. Every hook sets the library type and copies the lead's
 * creation time as the import time. Only the binding and department hooks fill the holder fields.
 */
package cn.mirevo.crm.sal.leads;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.enums.EnumConstant;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.dal.leads.entity.AbandonLib;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;

import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;
import java.util.Map;

@Data
@ApiModel("商机返回结果")
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class LeadsSearchResp extends LeadsCommonResp {

    /**
     * Taken from the lead's creation time in every hook, never from the library record's own
     * timestamps.
     */
    @ApiModelProperty(value = "入库时间")
    private Date importTime;

    /**
     * The bound user's name for bound leads, or the department name for department-library leads.
     */
    @ApiModelProperty(value = "绑定人")
    private String bindingTargetName;

    /**
     * The bound user's number, set only by the binding hook, so it stays unset for
     * department-library leads.
     */
    private String bindingTargetNum;

    /**
     * A fixed constant in each hook except the binding hook, where it is derived from the
     * binding's customer type.
     */
    @ApiModelProperty(value = "库类型")
    private EnumConstant leadsType;

    @Override
    protected void specifyAbandonInfo(AbandonLib lib, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap, Map<Long, Integer> followCountMap,
            LeadsLib leads) {
        setLeadsType(EnumConstant.from(LeadsType.ABANDON_LIB));
        setImportTime(leads.getCreateTime());
    }

    @Override
    protected void specifyBindingInfo(LeadsBindingInfo leadsBindingInfo, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap,
            Map<Long, Integer> followCountMap, LeadsLib leads, Date followTime, Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
        // Unlike the other hooks, the type here depends on the data: it comes from the binding's
        // customer type rather than a constant.
        LeadsType type = LeadsType.getType(leadsBindingInfo.getCustomerType());
        setLeadsType(EnumConstant.from(type));
        // If the bound user id is missing from userMap, the name and number are left untouched,
        // which is null on a freshly built object.
        UserSimpleInfo userSimpleInfo = userMap.get(leadsBindingInfo.getBindingUserId());
        if (userSimpleInfo != null) {
            setBindingTargetName(userSimpleInfo.getName());
            setBindingTargetNum(userSimpleInfo.getNum());
        }
        setImportTime(leads.getCreateTime());
    }

    @Override
    protected void specifyPublicLibInfo(PublicLib lib, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap, Map<Long, Integer> followCountMap,
            LeadsLib leads) {
        setLeadsType(EnumConstant.from(LeadsType.PUBLIC_LIB));
        setImportTime(leads.getCreateTime());
    }

    @Override
    protected void specifyDeptLibInfo(DeptLib deptLib, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap, Map<Long, Integer> followCountMap,
            LeadsLib leads, Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
        setLeadsType(EnumConstant.from(LeadsType.DEPT_LIB));
        // Map.get returns null for a department id absent from deptMap, so the holder name becomes
        // null in that case.
        setBindingTargetName(deptMap.get(deptLib.getDeptId()));
        setImportTime(leads.getCreateTime());
    }

    @Override
    protected void specifyRawLibInfo(RawLeadsLib rawLeadsLib, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap, Map<Long, Integer> followCountMap,
            LeadsLib leads) {
        // Leads in the raw library are reported with the unallocated-customer type.
        setLeadsType(EnumConstant.from(LeadsType.UN_ALLOC_CUSTOMER));
        setImportTime(leads.getCreateTime());
    }

}
