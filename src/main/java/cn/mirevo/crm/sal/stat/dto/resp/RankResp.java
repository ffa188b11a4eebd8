/*
 * One row of a sales ranking: a member, given by a string id and a name, with that member's
 * contract amount.
 */
package cn.mirevo.crm.sal.stat.dto.resp;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
@ApiModel("销售排行")
public class RankResp {

    @ApiModelProperty("成员")
    private StrIdAndNameDto user;

    @ApiModelProperty("合同金额")
    private Long amount;
}
