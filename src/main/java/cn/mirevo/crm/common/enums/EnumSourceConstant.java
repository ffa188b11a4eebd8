/*
 * Value-description pair for a SourceType constant, shaped like EnumConstant.
 */
package cn.mirevo.crm.common.enums;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 线索来源（录入方式）的展示模型
 */
@ApiModel("录入方式")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EnumSourceConstant {

    @ApiModelProperty("值")
    private Integer value;

    @ApiModelProperty("描述")
    private String desc;

    /**
     * Returns null when type is null; otherwise it copies the constant's getValue and getDesc.
     */
    public static EnumSourceConstant from(SourceType type) {
        if (type == null) {
            return null;
        }
        return new EnumSourceConstant(type.getValue(), type.getDesc());
    }
}
