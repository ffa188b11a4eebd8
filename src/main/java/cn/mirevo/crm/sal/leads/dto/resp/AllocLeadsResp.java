/*
 * Response DTO for allocated leads that adds the allocation time, its target and follow-up details
 * to the LeadsBaseResp fields. Equals/hashCode ignore the inherited fields.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;

@Data
@ApiModel("已分配线索参数")
@EqualsAndHashCode(callSuper = false)
public class AllocLeadsResp extends LeadsBaseResp {

    @ApiModelProperty(value = "分配时间")
    private Date allocTime;

    @ApiModelProperty(value = "分配人/部门")
    private String allocToTargetName;

    @ApiModelProperty(value = "跟进时间")
    private Date followTime;

    @ApiModelProperty(value = "跟进记录")
    private String followContent;

}
