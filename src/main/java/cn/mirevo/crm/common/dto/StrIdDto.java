/*
 * Request body that carries just one string identifier.
 */
package cn.mirevo.crm.common.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 编号参数
 */
@ApiModel("编号参数")
@Data
public class StrIdDto {

    @ApiModelProperty("编号")
    private String id;
}
