/*
 * One selectable option of a lead field, held in LeadsConfBaseDto.details and ordered by seq.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@ApiModel("线索字段选项信息")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LeadsConfDetailDto {

    /**
     * Primitive int, so an unset position defaults to 0.
     */
    @ApiModelProperty("显示顺序")
    private int seq;
    @ApiModelProperty("选项名")
    private String name;

}
