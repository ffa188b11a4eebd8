/*
 * Carries one lead number, which JSON input may name id, num or leadsNum; all three bind to
 * leadsNum.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import com.fasterxml.jackson.annotation.JsonAlias;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class LeadsNumReq {

    /**
     * 线索ID
     */
    @ApiModelProperty("线索ID")
    @JsonAlias({"id", "num", "leadsNum"})
    private String leadsNum;
}
