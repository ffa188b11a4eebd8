/*
 * Pairs one stage with its customer count for stage statistics.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import com.kuaike.scrm.common.service.dto.resp.StageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ApiModel("阶段统计")
public class StageStatisticsDto {

    @ApiModelProperty("阶段")
    private StageDto stageDto;

    /**
     * count is a boxed Integer, so a builder call that skips it leaves null rather than 0.
     */
    @ApiModelProperty("客户数")
    private Integer count;
}
