/*
 * Holds the details of one bind or release action on a customer record, documented for Swagger.
 * Lombok generates the accessors, equals, hashCode, toString, a builder and both constructors.
 */
package cn.mirevo.crm.common.dto.trend;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.alloc.LeadsAllocRulesDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes fields in declaration order, so reordering fields changes its
 * signature.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@ApiModel("客户动态操作模型")
public class TransDto {
    /**
     * This is a primitive int, so an unset value reads as 0, never null.
     */
    @ApiModelProperty("操作类型")
    private int op;

    @ApiModelProperty("释放原因")
    private String releaseReason;

    @ApiModelProperty("任务名称")
    private String taskName;

    @ApiModelProperty("释放源")
    private StrIdAndNameDto releaseFrom;

    /**
     * 绑定目标
     */
    @ApiModelProperty("绑定目标")
    private StrIdAndNameDto bindTo;

    /**
     * 绑定(释放)人
     */
    @ApiModelProperty("绑定或者释放人")
    private StrIdAndNameDto opUser;

    @ApiModelProperty("分配日志")
    private LeadsAllocRulesDto allocRuleDto;
}
