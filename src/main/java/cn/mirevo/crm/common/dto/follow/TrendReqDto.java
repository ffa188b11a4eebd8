/*
 * Request model naming a lead by its number and a trend type, with Lombok-generated accessors,
 * builder and constructors.
 */
package cn.mirevo.crm.common.dto.follow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * 客户动态
 * </p>
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ApiModel("客户动态")
public class TrendReqDto {

    @ApiModelProperty("线索编号")
    private String leadsNum;

    @ApiModelProperty("客户动态")
    private Integer trendType;
}
