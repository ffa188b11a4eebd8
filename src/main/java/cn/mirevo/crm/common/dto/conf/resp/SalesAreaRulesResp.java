/*
 * Response row for one sales-area setting: managed areas, sales line, department, member and
 * updater, with a Date update time.
 */
package cn.mirevo.crm.common.dto.conf.resp;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.conf.ProductLineDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import lombok.Data;

@ApiModel("销售区域配置")
@Data
public class SalesAreaRulesResp {

    /**
     * A string id, unlike the num used by the rule responses.
     */
    @ApiModelProperty("编号")
    private String id;

    @ApiModelProperty("管理区域")
    private List<StrIdAndNameDto> areaInfoList;

    @ApiModelProperty("销售线")
    private ProductLineDto productLine;

    @ApiModelProperty("部门")
    private StrIdAndNameDto dept;

    @ApiModelProperty("成员")
    private StrIdAndNameDto user;

    @ApiModelProperty("更新人")
    private StrIdAndNameDto updateBy;

    @ApiModelProperty("更新时间")
    private Date updateTime;
}
