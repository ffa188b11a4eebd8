/*
 * Bundles an unmatched-handling option, an allocation mode, target user or department ids, and a
 * rule's id, priority and weights, as a Lombok data object with a builder; its allocation mode
 * adds weighted mode 2 beyond the default rule's modes.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AllocRuleMatchResult {

    @ApiModelProperty(value = "未匹配的线索处理方式:0,直接推送到公海；1，指定分配到部门公海；2，分配到指定人员")
    private int option;

    @ApiModelProperty(value = "分配顺序：0，顺序分配；1，随机分配；2，权重分配")
    private int allocMode;

    @ApiModelProperty(value = "分配指定人员")
    private List<Long> userIds;

    @ApiModelProperty(value = "分配部门公海")
    private List<Long> deptIds;

    @ApiModelProperty(value = "规则id")
    private Long ruleId;

    @ApiModelProperty(value = "规则优先级")
    private Integer seq;

    /**
     * Weights are a separate list, and nothing here ties their length to userIds or deptIds.
     */
    @ApiModelProperty(value = "权重")
    private List<Integer> ratio;

}
