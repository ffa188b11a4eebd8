/*
 * Carries the maximum and remaining sizes for the temporary and private libraries. The zero
 * initializers apply to the no-argument constructor. The all-arguments constructor takes temporary
 * max, temporary remaining, private max and private remaining, in that order.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 库剩余容量返回参数
 */
@Data
@ApiModel("剩余库容量返回参数")
@AllArgsConstructor
@NoArgsConstructor
public class RemainLibCapacityDto {

    @ApiModelProperty("临时库最大容量")
    private Integer tempLibMaxCapacity = 0;

    @ApiModelProperty("临时库剩余容量")
    private Integer tempLibRemainCapacity = 0;

    @ApiModelProperty("私有库最大容量")
    private Integer privateLibMaxCapacity = 0;

    @ApiModelProperty("私有库剩余容量")
    private Integer privateLibRemainCapacity = 0;
}
