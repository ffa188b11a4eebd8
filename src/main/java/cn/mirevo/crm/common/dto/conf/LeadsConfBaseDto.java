/*
 * Describes one configurable lead field: its label, backing field name, type code, group and
 * display position, plus an ordered list of selectable options.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@ApiModel("简单字段模型")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LeadsConfBaseDto {

    @ApiModelProperty("名称：0=false,1=true")
    private String name;
    @ApiModelProperty("对应字段名：0=false,1=true")
    private String fieldName;
    /**
     * Primitive int, so an unset flag reads as 0, meaning not required.
     */
    @ApiModelProperty("是否必填：0=false,1=true")
    private int isRequired;
    /**
     * Codes 0 to 5 match LeadsConfigDataType values; that enum also defines 6 for datetime.
     */
    @ApiModelProperty("字段类型：0=字符串,1=整数型，2=浮点型，3=日期，4=单选文本，5=多选文本")
    private int type;
    @ApiModelProperty("字段类型：0基础信息；1，业务字段")
    private int configType;
    @ApiModelProperty("显示顺序")
    private int seq;
    @ApiModelProperty("字段选项")
    private List<LeadsConfDetailDto> details;
}
