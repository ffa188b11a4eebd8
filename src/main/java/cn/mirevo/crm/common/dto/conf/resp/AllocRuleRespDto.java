/*
 * Response model for one system allocation rule, with its condition expressions joined by and or
 * or, the sales line, region scope, target members and optional weights. Nested expressions carry
 * an operator code and either a single value or a list.
 */
package cn.mirevo.crm.common.dto.conf.resp;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统分配规则返回信息模型
 */
@ApiModel(value = "系统分配规则返回信息模型")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class AllocRuleRespDto {
    @ApiModelProperty(value = "编号")
    private String num;
    /**
     * Same codes as AllocMode: 0 for round order, 1 for random, 2 for weighted.
     */
    @ApiModelProperty(value = "分配模型")
    private Integer allocMode;
    @ApiModelProperty(value = "是否启用：0=false,1=true")
    private Integer enable;
    @ApiModelProperty(value = "表达式逻辑关系:and = 0;or=1")
    private Integer logic;
    @ApiModelProperty(value = "表达式列表")
    private List<ExpressionRespDto> expressionList;
    @ApiModelProperty(value = "销售线")
    private StrIdAndNameDto productLine;
    @ApiModelProperty(value = "省")
    private String provinceId;
    @ApiModelProperty(value = "市")
    private String cityId;
    @ApiModelProperty(value = "区域")
    private List<StrIdAndNameDto> areas;
    /**
     * Same codes as AllocAimType: 0 for employee, 1 for department, 2 for the public pool.
     */
    @ApiModelProperty(value = "成员类型")
    private Integer memberType;
    @ApiModelProperty(value = "分配人员/部门")
    private List<AllocMemberInfoDto> memberList;
    /**
     * Integer weights, read together with allocMode for weighted allocation.
     */
    @ApiModelProperty(value = "权重")
    private List<Integer> ratio;
    @ApiModelProperty(value = "顺序")
    private Integer seq;
    @ApiModelProperty(value = "更新人")
    private String updateByName;
    /**
     * A number rather than a Date, so the caller does any formatting.
     */
    @ApiModelProperty(value = "更新时间")
    private Long updateTime;

    /**
     * A separate class from ShuffleRuleRespDto.ExpressionRespDto even though their fields match,
     * so the two cannot be used in place of each other.
     */
    @ApiModel(value = "表达式返回模型")
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ExpressionRespDto {
        @ApiModelProperty(value = "字段")
        private String fieldName;
        @ApiModelProperty(value = "字段名称")
        private String name;
        @ApiModelProperty(value = "字段类型")
        private Integer type;
        /**
         * A primitive int, so a missing operator becomes 0, which ExpressionOp defines as EQ.
         */
        @ApiModelProperty(value = "操作符")
        private int op;
        @ApiModelProperty(value = "右侧值")
        private Object value;
        /**
         * Set for operators that compare against several values; single-value operators use value.
         */
        @ApiModelProperty(value = "右侧多值")
        private List<Object> values;
    }
}
