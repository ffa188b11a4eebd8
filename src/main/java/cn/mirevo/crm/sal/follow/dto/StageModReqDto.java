/*
 * Request body for changing a lead's sales stage, holding the lead number, target stage id,
 * remark, customer and product line numbers, a final stage id and a stage reason.
 */
package cn.mirevo.crm.sal.follow.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok's builder needs this all-args constructor once a no-args one is declared; the no-args one
 * lets frameworks create empty instances.
 */
@AllArgsConstructor
@NoArgsConstructor
@ApiModel("阶段修改模型")
@Data
@Builder
public class StageModReqDto {
    @ApiModelProperty("线索编号")
    private String leadsNum;
    @ApiModelProperty("阶段id")
    private Long stageId;
    @ApiModelProperty("阶段备注")
    private String remark;
    @ApiModelProperty("客户ID")
    private String customerNum;
    @ApiModelProperty("销售线ID")
    private String productLineNum;
    private Long finalStageId;
    private String stageReason;
}
