/*
 * Plain data carrier for a user's id, customer number and library type code, with Lombok supplying
 * accessors, equals/hashCode, a builder and both all-field and empty constructors.
 */
package cn.mirevo.crm.sal.leads.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@ApiModel(value = "基本用户绑定信息")
public class SimpleUserBindInfo {
    @ApiModelProperty(value = "用户id")
    private Long userId;
    @ApiModelProperty(value = "客户编号")
    private String userNum;
    @ApiModelProperty(value = "库类型：5=临时库，6=私有库，7=成交库")
    private Integer type;
}
