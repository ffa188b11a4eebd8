/*
 * Recursive node for cascading area selection: value is the area id, label its name, and children
 * the next level down, to any depth.
 */
package cn.mirevo.crm.common.dto.conf.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@ApiModel("区域（级联选择）")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CrmAreaDto {

    @ApiModelProperty("区域ID")
    private String value;

    @ApiModelProperty("区域名称")
    private String label;

    @ApiModelProperty("下级区域")
    private List<CrmAreaDto> children;
}
