/*
 * Looks up one lead by its number, with paging carried in pageDto.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class LeadsInfoReq {

    @ApiModelProperty("线索ID")
    private String leadsNum;

    private PageDto pageDto;
}
