/*
 * Response row for the public pool that adds the reason the lead was last released. Its
 * public-library hook copies the import time from the lead's creation time and the release reason
 * from the lead record. The reason field is tagged for the followStatistics group at sequence 6.
 */
package cn.mirevo.crm.sal.leads;

import cn.mirevo.crm.common.annotations.FieldProperty;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.PublicLib;

import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Map;

@Data
@ApiModel("(部门)公海")
@EqualsAndHashCode(callSuper = true)
public class PublicLeadsResp extends LeadsCommonResp {


    @FieldProperty(groupName = "followStatistics", seq = 6, value = "末次释放原因")
    @ApiModelProperty("末次释放原因")
    private String latestReleaseReason;

    @Override
    protected void specifyPublicLibInfo(PublicLib lib, Map<Long, UserSimpleInfo> userMap, Map<Long, String> deptMap, Map<Long, Integer> followCountMap,
            LeadsLib leads) {
        // The import time is the lead's creation time, the same rule the search response uses.
        setImportTime(leads.getCreateTime());
        setLatestReleaseReason(leads.getLatestReleaseReason());
    }
}
