/*
 * Request carrying a field config type and a list of field numbers for a field-sort operation; it
 * has no validation, so callers must check for null values themselves.
 */
package cn.mirevo.crm.common.dto.conf.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 排序信息
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@ApiModel(value = "字段排序模型")
@Data
public class LeadsConfSortReq {
    @ApiModelProperty(value = "字段类型")
    private Integer configType;
    @ApiModelProperty(value = "字段编号")
    private List<String> nums;
}
