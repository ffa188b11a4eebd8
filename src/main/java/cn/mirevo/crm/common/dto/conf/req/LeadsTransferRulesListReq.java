/*
 * Filter and paging input for listing lead transfer rules, with all ids passed as strings.
 */
package cn.mirevo.crm.common.dto.conf.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@ApiModel("客户流转设置列表查询参数")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LeadsTransferRulesListReq {

    /**
     * Department, user and updater filters may be null, which leaves that criterion unset.
     */
    @ApiModelProperty("部门ID")
    private String deptId;

    @ApiModelProperty("人员ID")
    private String userId;

    @ApiModelProperty("更新人ID")
    private String updateBy;

    @ApiModelProperty("分页信息")
    private PageDto pageDto;
}
