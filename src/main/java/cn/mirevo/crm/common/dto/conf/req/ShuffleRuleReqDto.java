/*
 * Holds a request for a cleaning rule: the allocation mode, an and/or logic over field
 * expressions, the sales line, province, city and the people assigned per set of days. checkAdd
 * validates a new rule, checkMod also requires num and then runs checkAdd, and checkAim separately
 * checks the assignees and their days.
 */
package cn.mirevo.crm.common.dto.conf.req;

import cn.mirevo.crm.common.enums.AllocMode;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@ApiModel("清洗规则请求信息模型")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ShuffleRuleReqDto {
    /**
     * 仅在编辑时使用
     */
    @ApiModelProperty("编辑时使用")
    private String num;
    @ApiModelProperty("分配模型")
    private int allocMode = AllocMode.ROUND.getValue();
    @ApiModelProperty("表达式逻辑关系:and = 0;or=1")
    private int logic;

    @ApiModelProperty("表达式列表")
    private List<ExpressionReqDto> expressionList;

    @ApiModelProperty("销售线")
    private String productLineNum;
    @ApiModelProperty("省")
    private String provinceId;
    @ApiModelProperty("市")
    private String cityId;

    @ApiModelProperty("清洗人员")
    private List<AimDto> aims;

    public void checkMod(){
        // An edit must name the existing rule, and then passes the same checks as an add.
        Preconditions.checkArgument(StringUtils.isNotBlank(num),"num is null!");
        this.checkAdd();
    }

    /**
     * Throws IllegalArgumentException when productLineNum is blank or aims is null or empty, then
     * normalizes each aim; it does not run checkAim.
     */
    public void checkAdd(){
        Preconditions.checkArgument(StringUtils.isNotBlank(productLineNum),"productLineNum is null!");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(aims),"aims is null!");
        for (AimDto aim : aims) {
            aim.validate();
        }
    }

    /**
     * Every aim must list at least one user, and no day may appear twice across all aims.
     */
    public void checkAim(){
        Set<Integer> daySet = Sets.newHashSet();
        List<Integer> dayList = Lists.newArrayList();
        for (AimDto aimDto : aims) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(aimDto.getUserIds()), "未指定分配人");
            daySet.addAll(aimDto.days);
            dayList.addAll(aimDto.days);
        }
        // A set drops duplicates, so aims with days [1,2] and [2,3] give a set of 3 against a list
        // of 4, and the check fails.
        Preconditions.checkArgument(daySet.size() == dayList.size(), "日期不能重复！");
    }


    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @ApiModel("表达式模型")
    public static class ExpressionReqDto {
        @ApiModelProperty("字段")
        private String fieldName;
        @ApiModelProperty("字段类型")
        private Integer type;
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
    @ApiModel("分配人员")
    public static class AimDto {
        @ApiModelProperty("日期")
        private List<Integer> days;
        @ApiModelProperty("用户")
        private List<String> userIds;
        @ApiModelProperty("部门")
        private List<String> deptIds;

        /**
         * Replaces null user and department lists with empty mutable lists so later code can
         * iterate them; days is left untouched and nothing is thrown.
         */
        public void validate(){
            if(this.userIds == null){
                this.userIds = Lists.newArrayList();
            }
            if(this.deptIds == null){
                this.deptIds = Lists.newArrayList();
            }
        }
    }

}
