/*
 * Filters for the paged lead merge log list: a mobile number, the operating user's id and paging.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
@ApiModel("线索合并记录查询参数")
public class LeadsMergeLogListReq {

    @ApiModelProperty("手机号")
    private String mobile;

    @ApiModelProperty("操作人ID")
    private String opUserId;

    private PageDto pageDto;
}
