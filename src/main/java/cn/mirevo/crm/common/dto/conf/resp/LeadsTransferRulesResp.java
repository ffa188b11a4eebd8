/*
 * Response row for one lead transfer setting, adding department, member and updater as id-name
 * pairs to the shared rule fields.
 */
package cn.mirevo.crm.common.dto.conf.resp;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.conf.LeadsTransferRulesCommonDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@ApiModel("客户流转设置")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class LeadsTransferRulesResp extends LeadsTransferRulesCommonDto {

    @ApiModelProperty("部门")
    private StrIdAndNameDto dept;

    @ApiModelProperty("成员")
    private StrIdAndNameDto user;

    @ApiModelProperty("更新人")
    private StrIdAndNameDto updateBy;

    @ApiModelProperty("更新时间")
    private Date updateTime;
}
