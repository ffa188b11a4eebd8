/*
 * Response model for one lead cleaning rule. It has the same expression and logic fields as the
 * allocation rule, plus province and city names and a list of cleaning assignments. Each
 * assignment pairs day numbers with users and departments.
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

@ApiModel("清洗规则返回信息模型")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ShuffleRuleRespDto {
    @ApiModelProperty("编号")
    private String num;
    /**
     * Uses the AllocMode codes 0, 1 and 2.
     */
    @ApiModelProperty("分配模型")
    private Integer allocMode;
    @ApiModelProperty("是否启用：0=false,1=true")
    private Integer enable;
    /**
     * 0 means all expressions must match; 1 means any one may match.
     */
    @ApiModelProperty("表达式逻辑关系:and = 0;or=1")
    private Integer logic;
    @ApiModelProperty("表达式列表")
    private List<ExpressionRespDto> expressionList;
    @ApiModelProperty("销售线")
    private StrIdAndNameDto productLine;
    @ApiModelProperty("省")
    private String provinceId;
    @ApiModelProperty("省名称")
    private String provinceName;
    @ApiModelProperty("市")
    private String cityId;
    @ApiModelProperty("市名称")
    private String cityName;
    /**
     * Each entry names who cleans leads on its listed days.
     */
    @ApiModelProperty("清洗人员")
    private List<AimDto> aims;
    @ApiModelProperty("顺序")
    private Integer seq;
    @ApiModelProperty("更新人")
    private String updateByName;
    @ApiModelProperty("更新时间")
    private Long updateTime;

    /**
     * Its own copy of the expression model, so changes here do not reach AllocRuleRespDto.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @ApiModel("表达式返回模型")
    public static class ExpressionRespDto {
        @ApiModelProperty("字段")
        private String fieldName;
        @ApiModelProperty("字段名称")
        private String name;
        @ApiModelProperty("字段类型")
        private Integer type;
        /**
         * A primitive int, so an absent operator reads as 0, which is EQ.
         */
        @ApiModelProperty("操作符")
        private int op;
        @ApiModelProperty("右侧值")
        private Object value;
        @ApiModelProperty("右侧多值")
        private List<Object> values;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @ApiModel("清洗人员")
    public static class AimDto {
        /**
         * Day numbers as integers; their meaning is set by the code that fills this field.
         */
        @ApiModelProperty("日期")
        private List<Integer> days;
        @ApiModelProperty("用户")
        private List<StrIdAndNameDto> users;
        @ApiModelProperty("部门")
        private List<StrIdAndNameDto> departments;
    }
}
