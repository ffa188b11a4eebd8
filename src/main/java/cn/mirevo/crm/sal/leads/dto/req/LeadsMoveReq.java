/*
 * Holds the parameters for transferring leads to staff: lead IDs, target user IDs, per-user count
 * weights and an allocation type, plus a select-all flag and a filter-parameter string.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Lombok's all-args constructor takes the six fields in declaration order, so reordering the
 * fields changes its signature.
 */
@Data
@ApiModel(description = "线索转移参数")
@AllArgsConstructor
@NoArgsConstructor
public class LeadsMoveReq {

    /**
     * 线索ID
     */
    @ApiModelProperty("线索ID")
    private List<String> ids;

    /**
     * 人员ID
     */
    @ApiModelProperty("人员ID")
    private List<String> userIds;

    /**
     * 个数权重
     */
    @ApiModelProperty("个数权重")
    private List<Integer> allocRatio;


    /**
     * 分配类型
     */
    @ApiModelProperty("分配类型")
    private Integer allocType;

    /**
     * 是否选中全部
     */
    private Integer isSelectAll;
    /**
     * 筛选参数
     */
    private String selectParams;
}
