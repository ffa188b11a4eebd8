/*
 * Request body for transferring leads, naming user or department binding targets with per-target
 * weights, the allocation type, and the target and source library types; nothing here enforces
 * that the weight list lines up with the target lists.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@Data
@ApiModel("客户转移参数")
public class LeadsTransferReq {
    @ApiModelProperty("绑定ID集合")
    private List<String> bindingIds;

    @ApiModelProperty("绑定人")
    private List<String> bindingUserIds;

    @ApiModelProperty("绑定部门")
    private List<String> bindingDeptIds;
    /**
     * 该人员/部门自动分配所占总权重比
     */
    @ApiModelProperty("个数权重")
    private List<Integer> allocRatio;

    @ApiModelProperty("分配类型")
    private Integer allocType;

    @ApiModelProperty("库类型")
    private Integer leadsType;

    @ApiModelProperty("来源库类型")
    private Integer fromLeadsType;

    private Integer releaseToPublicLib;

    private Integer isSelectAll;
    private String selectParams;
}
