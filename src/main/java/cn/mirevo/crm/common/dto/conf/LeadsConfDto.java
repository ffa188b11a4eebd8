/*
 * API model for one lead field configuration, with its options, sales-line reference and
 * last-update info. The builder and both constructors allow server-side assembly and JSON binding.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@ApiModel("字段配置模型")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LeadsConfDto {

    @ApiModelProperty("编号")
    private String num;
    @ApiModelProperty("名称")
    private String name;
    @ApiModelProperty("对应字段名")
    private String fieldName;
    /**
     * Flags are primitive ints, so an unset flag builds or deserializes as 0, meaning false.
     */
    @ApiModelProperty("是否必填：0=false,1=true")
    private int isRequired;
    @ApiModelProperty("是否启用：0=false,1=true")
    private int isEnable;
    @ApiModelProperty("是否可编辑：0=false,1=true")
    private int editable;
    @ApiModelProperty("是否系统字段：0=false,1=true")
    private int isSystem;
    /**
     * Only codes 0 to 5 are described, and type 4 or 5 would be the ones with option details.
     */
    @ApiModelProperty("字段类型：0=字符串,1=整数型，2=浮点型，3=日期，4=单选文本，5=多选文本")
    private int type;
    @ApiModelProperty("字段类型：0基础信息；1，业务字段")
    private int configType;
    @ApiModelProperty("显示顺序")
    private int seq;
    /**
     * This flag is boxed, unlike the others, so null can mean "not given" instead of 0.
     */
    @ApiModelProperty("是否生成标签组：0=false,1=true")
    private Integer isNeedMakeGroupTag;
    @ApiModelProperty("字段选项")
    private List<LeadsConfDetailDto> details;
    @ApiModelProperty("销售线编号")
    private String productLineNum;
    @ApiModelProperty("销售线名称")
    private String productLineName;
    @ApiModelProperty("更新人")
    private String updateByName;
    /**
     * Kept as a Long number, unlike the Date used by some response DTOs.
     */
    @ApiModelProperty("更新时间")
    private Long updateTime;
}
