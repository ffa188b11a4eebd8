/*
 * Request body for setting channel-department weights on a special-date allocation rule;
 * validation checks the rule id and the weight list, then hands each entry to its own
 * validateParams.
 */
package cn.mirevo.crm.sal.conf.service.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;

@Data
public class SpecialDateAllocRuleSetWeightReqDto {

    /**
     * 规则id
     */
    private Long ruleId;

    private List<AllocRuleSetWeightReqDto> channelDeptWeights;


    /**
     * 参数嘛校验
     */
    public void validateParams(){
        Preconditions.checkArgument(ruleId != null, "特殊日期分配规则id不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(channelDeptWeights),"渠道部门权重集合不能为空");

        // This runs only after the empty check above, so forEach never gets a null list; if one
        // entry's check throws, the entries after it are not checked.
        channelDeptWeights.forEach(AllocRuleSetWeightReqDto::validateParams);

    }
}
