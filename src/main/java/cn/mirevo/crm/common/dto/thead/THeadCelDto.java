/*
 * Describes one column of a configurable table header: its display name, the leads field it links
 * to, extension-field type and options, required flag and position. Lombok generates accessors,
 * equals/hashCode, a builder and both constructors.
 */
package cn.mirevo.crm.common.dto.thead;

import cn.mirevo.crm.common.dto.conf.LeadsConfDetailDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@ApiModel("表头单元")
public class THeadCelDto {
    @ApiModelProperty("字段名")
    private String fieldName;
    @ApiModelProperty("关联字段（用于跟线索表字段关联）")
    private String relateFieldName;
    @ApiModelProperty("名称")
    private String name;
    /**
     * type, isRequired and seq are primitive ints, so an instance built without setting them holds
     * 0 rather than null.
     */
    @ApiModelProperty("字段类型：针对扩展字段")
    private int type;
    @ApiModelProperty("是否必填")
    private int isRequired;
    private int seq;
    @ApiModelProperty("字段详情：针对扩展字段")
    private List<LeadsConfDetailDto> details;
}
