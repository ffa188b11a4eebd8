/*
 * Sales-line model with number, name and remark, buildable or JSON-bound.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@ApiModel("销售线")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProductLineDto {

    @ApiModelProperty("销售线编号")
    private String num;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("备注")
    private String remark;
}
