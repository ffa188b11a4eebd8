/*
 * Bulk tagging request: lead numbers, tag ids as strings, a page type code, and a select-all flag
 * with its raw selectParams string.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

@Data
@ApiModel("批量打标签参数")
public class LeadsBatchTagsReq {

    @ApiModelProperty("线索编号")
    private List<String> nums;

    @ApiModelProperty("标签id")
    private List<String> tags;

    @ApiModelProperty("页面来源类型")
    private Integer type;

    private Integer isSelectAll;

    private String selectParams;
}
