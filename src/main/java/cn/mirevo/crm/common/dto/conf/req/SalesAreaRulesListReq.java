/*
 * Query parameters for listing sales-area settings. Each filter is a single ID string, unlike the
 * lists in the add request, and paging is held in a nested PageDto.
 */
package cn.mirevo.crm.common.dto.conf.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@ApiModel
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SalesAreaRulesListReq {

    @ApiModelProperty("产品线ID")
    private String productLineNum;

    @ApiModelProperty("地区ID")
    private String areaId;

    @ApiModelProperty("部门ID")
    private String deptId;

    @ApiModelProperty("人员ID")
    private String userId;

    /**
     * Paging settings come as one nested object rather than as separate fields.
     */
    @ApiModelProperty("分页信息")
    private PageDto pageDto;

}
