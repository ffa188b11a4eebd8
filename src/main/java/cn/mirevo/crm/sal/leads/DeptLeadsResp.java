/*
 * Builds one display row for a lead held in a department pool. The overriding specifyDeptLibInfo
 * fills the row from a DeptLib record, the source lead and lookup maps passed in by the caller.
 * Fields tagged with FieldProperty share the group "bindInfo" and are ordered by their seq values.
 */
package cn.mirevo.crm.sal.leads;

import cn.mirevo.crm.common.annotations.FieldProperty;
import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.dal.leads.entity.DeptLib;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;

import com.google.common.collect.Lists;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 部门公海返回对象
 */
@ApiModel("部门公海")
@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString
public class DeptLeadsResp extends LeadsCommonResp {

    /**
     * Holds the same value as remainBindingDays; it is null rather than negative when the record
     * has no remaining days.
     */
    @ApiModelProperty("剩余释放时间")
    private Integer remainReleaseDays;

    @ApiModelProperty("归属部门")
    private String deptName;

    @FieldProperty(value = "绑定时间", groupName = "bindInfo", seq = 2)
    @ApiModelProperty("绑定时间")
    private Date bindTime;

    /**
     * Holds the department name, not a user name, because a department-pool lead is bound to a
     * department.
     */
    @FieldProperty(value = "绑定", groupName = "bindInfo", seq = 1)
    private String bindingName;

    @ApiModelProperty("跟进期限剩余天数")
    private Integer remainBindingDays;

    @ApiModelProperty("库类型")
    @FieldProperty(value = "库类型", groupName = "bindInfo", seq = 4)
    private List<String> libTypeStrs;

    @FieldProperty(value = "企微好友", groupName = "bindInfo", seq = 5)
    @ApiModelProperty("企微好友")
    private List<StrIdAndNameDto> weworkUserList;

    /**
     * Only the DeptLib record, deptMap, the lead and the WeCom friend map are read here; userMap
     * and followCountMap are not used.
     */
    @Override
    protected void specifyDeptLibInfo(DeptLib deptLib, Map<Long, UserSimpleInfo> userMap,
                                      Map<Long, String> deptMap, Map<Long, Integer> followCountMap,
                                      LeadsLib leads, Map<Long, List<StrIdAndNameDto>> leadsId2WeworkUserMap) {
        // The import time shown is the lead's own creation time, not the time it entered the pool.
        setImportTime(leads.getCreateTime());
        // A negative remaining count is shown as blank, so 3 stays 3 and -1 becomes null.
        setRemainReleaseDays(deptLib.getRemainBindingDays() >= 0 ? deptLib.getRemainBindingDays() : null);
        setDeptName(deptMap.get(deptLib.getDeptId()));
        setBindingName(deptMap.get(deptLib.getDeptId()));
        setBindTime(deptLib.getCreateTime());
        setRemainBindingDays(deptLib.getRemainBindingDays() >= 0 ? deptLib.getRemainBindingDays() : null);
        // The library type is always the department-pool label, as a one-element list.
        setLibTypeStrs(Lists.newArrayList(LeadsType.DEPT_LIB.getDesc()));
        // Null when the map has no friend entry for this lead.
        setWeworkUserList(leadsId2WeworkUserMap.get(deptLib.getLeadsId()));
    }
}
