/*
 * Request model for creating or editing a system allocation rule: filter expressions joined by one
 * logic flag, a sales line, a region, the people or departments to allocate to and their weights.
 * Callers run checkAdd before a create, or checkMod before an edit, which also requires num. Both
 * check the input and replace missing lists with empty ones, so later code can read memberIds,
 * ratio and each member's user and department lists without null checks.
 */
package cn.mirevo.crm.common.dto.conf.req;

import cn.mirevo.crm.common.enums.AllocAimType;
import cn.mirevo.crm.common.enums.AllocMode;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * *系统分配规则请求信息模型
 */
@ApiModel(value = "系统分配规则请求信息模型")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class AllocRuleReqDto {
    @ApiModelProperty(value = "编辑时使用")
    private String num;
    @ApiModelProperty(value = "分配模型")
    private int allocMode = AllocMode.ROUND.getValue();
    @ApiModelProperty(value = "表达式逻辑关系:and = 0;or=1")
    private int logic;
    @ApiModelProperty(value = "表达式列表")
    private List<ExpressionReqDto> expressionList;
    @ApiModelProperty(value = "销售线")
    private String productLineNum;
    @ApiModelProperty(value = "省")
    private String provinceId;
    @ApiModelProperty(value = "市")
    private String cityId;
    @ApiModelProperty(value = "区域")
    private List<String> areaCodes;
    @ApiModelProperty(value = "分配人员/部门")
    private List<AimDto> memberIds;
    @ApiModelProperty(value = "成员类型")
    private int memberType = AllocAimType.USER.getValue();
    @ApiModelProperty(value = "权重")
    private List<Integer> ratio;

    /**
     * An edit must name the rule it changes, so num is checked first; the rest of the rules are
     * the same as for a create.
     */
    public void checkMod() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null!");
        this.checkAdd();
    }

    public void checkAdd() {
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineNum), "productLineNum is null!");
        // Set to an empty list so that the loop at the end has something to iterate over, and so
        // that a public-pool rule sent with no members still passes.
        if (memberIds == null) {
            memberIds = Lists.newArrayList();
        }
        // Only non-public member types must list members, and weights are required only in ratio
        // mode. For example, memberType PUBLIC with no memberIds and no ratio passes and leaves
        // both as empty lists.
        if (AllocAimType.PUBLIC.getValue() != memberType) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(memberIds), "未指定分配人!");
            if (allocMode == AllocMode.RATIO.getValue()) {
                Preconditions.checkArgument(CollectionUtils.isNotEmpty(ratio), "未指定权重!");
            }
        }
        // Runs after the weight check, so an empty list here never hides a missing weight in ratio
        // mode.
        if (CollectionUtils.isEmpty(ratio)) {
            ratio = Lists.newArrayList();
        }
        // A null element in memberIds throws a NullPointerException here.
        for (AimDto aimDto : memberIds) {
            aimDto.validate();
        }
    }

    @ApiModel(value = "表达式模型")
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    @Data
    public static class ExpressionReqDto {
        @ApiModelProperty(value = "字段")
        private String fieldName;
        @ApiModelProperty(value = "字段类型")
        private Integer type;
        @ApiModelProperty(value = "操作符")
        private int op;
        /**
         * Holds a single right-hand operand; values holds the operand list for multi-value
         * operators.
         */
        @ApiModelProperty(value = "右侧值")
        private Object value;
        @ApiModelProperty(value = "右侧多值")
        private List<Object> values;
    }

    @ApiModel(value = "分配人员")
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    @Data
    public static class AimDto {
        @ApiModelProperty(value = "用户")
        private List<String> userIds;
        @ApiModelProperty(value = "部门")
        private List<String> deptIds;

        /**
         * Only replaces null user or department lists with empty ones; it accepts a member whose
         * lists are both empty.
         */
        public void validate() {
            if (userIds == null) {
                userIds = Lists.newArrayList();
            }
            if (deptIds == null) {
                deptIds = Lists.newArrayList();
            }
        }
    }
}
