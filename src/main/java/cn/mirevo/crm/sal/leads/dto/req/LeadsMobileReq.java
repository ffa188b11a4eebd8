/*
 * Duplicate-check query for leads by mobile, customer name or a free search word, paged through
 * pageDto.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
@ApiModel("线索查重参数")
public class LeadsMobileReq {

    @ApiModelProperty("手机号")
    private String mobile;

    @ApiModelProperty("客户名称")
    private String name;

    @ApiModelProperty("搜索词")
    private String query;

    private PageDto pageDto;
}
