/*
 * Value-description pair built from any EnumService constant.
 */
package cn.mirevo.crm.common.enums;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 枚举值的展示模型（值 + 描述）
 */
@ApiModel("枚举值")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EnumConstant {

    @ApiModelProperty("值")
    private Integer value;

    @ApiModelProperty("描述")
    private String desc;

    /**
     * A null input gives null instead of throwing. The int value is boxed into the Integer field.
     */
    public static EnumConstant from(EnumService e) {
        if (e == null) {
            return null;
        }
        return new EnumConstant(e.getValue(), e.getDesc());
    }
}
