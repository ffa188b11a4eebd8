/*
 * Holds the result of matching a cleansing rule: allocation order, unmatched-lead handling, the
 * user ids to assign, and the matched rule's id and priority.
 */
package cn.mirevo.crm.common.dto.conf;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShuffleRuleMatchResult {

    @ApiModelProperty("分配顺序：0，顺序分配；1，随机分配")
    private int allocMode;

    @ApiModelProperty("未匹配的线索处理方案：0，存留在未处理的线索中；1，直接转入系统自动分配；2，选择指定人员分配")
    private int option;

    @ApiModelProperty("指定分配的人员")
    private List<Long> userIds;

    @ApiModelProperty("规则id")
    private Long ruleId;

    /**
     * This is a boxed Integer, unlike the int mode fields, so it stays null when unset.
     */
    @ApiModelProperty("规则优先级")
    private Integer seq;

}
