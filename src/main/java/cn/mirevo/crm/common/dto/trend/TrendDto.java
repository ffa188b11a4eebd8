/*
 * Describes one customer activity entry: who acted, when, a type code, and the detail objects for
 * refresh, bind or release, profile, stage and tag changes. Lombok supplies the builder, accessors
 * and constructors.
 */
package cn.mirevo.crm.common.dto.trend;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor follows field declaration order, so moving a field changes callers'
 * argument positions.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@ApiModel("客户动态信息模型")
public class TrendDto {
    @ApiModelProperty("刷新内容")
    private RefreshDto refresh;
    @ApiModelProperty("绑定&释放")
    private TransDto bindRelease;
    @ApiModelProperty("客户资料更新")
    private CustomerDto customerUpdate;
    @ApiModelProperty("阶段更新")
    private StageUpdateDto stageUpdate;
    @ApiModelProperty("标签更新")
    private TagUpdateDto tagUpdate;
    @ApiModelProperty("操作人")
    private StrIdAndNameDto operator;
    /**
     * This is a boxed Long, so it stays null when the builder never sets it.
     */
    @ApiModelProperty("操作时间")
    private Long operatorTime;
    /**
     * This is boxed, unlike TransDto's int op, so an unset type reads as null rather than 0.
     */
    @ApiModelProperty("动态类型")
    private Integer trendType;
}
