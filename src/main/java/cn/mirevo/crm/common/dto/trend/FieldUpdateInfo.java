/*
 * One changed field for display: its name plus before and after values, both kept as strings
 * whatever the field's type.
 */
package cn.mirevo.crm.common.dto.trend;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel("字段修改信息")
@Data
public class FieldUpdateInfo {

    @ApiModelProperty("字段名称")
    private String name;

    @ApiModelProperty("修改前")
    private String before;

    @ApiModelProperty("修改后")
    private String after;
}
