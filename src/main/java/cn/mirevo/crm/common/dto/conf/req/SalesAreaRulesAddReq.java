/*
 * Request body for adding sales-area settings: it holds lists of department and member IDs, one
 * product line number and a list of area IDs, with Lombok accessors and constructors.
 */
package cn.mirevo.crm.common.dto.conf.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@ApiModel("销售区域设置添加参数")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SalesAreaRulesAddReq {

    /**
     * Unlike the other ID fields, this is a single string rather than a list.
     */
    @ApiModelProperty("ID")
    private String id;

    @ApiModelProperty("部门ID")
    private List<String> deptIds;

    @ApiModelProperty("成员ID")
    private List<String> userIds;

    @ApiModelProperty("销售线ID")
    private String productLineNum;

    @ApiModelProperty("地区")
    private List<String> areaIds;

}
