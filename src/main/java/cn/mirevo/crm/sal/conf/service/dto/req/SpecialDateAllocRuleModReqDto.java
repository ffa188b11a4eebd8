/*
 * Request body for modifying a special-date allocation rule, found by ruleId and given a new name
 * and date set.
 */
package cn.mirevo.crm.sal.conf.service.dto.req;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class SpecialDateAllocRuleModReqDto {

    /**
     * 规则id
     */
    private Long ruleId;

    /**
     * 规则名字
     */
    private String ruleName;

    /**
     * 生效日期集合
     */
    private Set<Date> validDates;


    /**
     * 校验参数
     */
    public void validateParams(){
        Preconditions.checkArgument(ruleId != null, "规则id不能为空");
        // Only the id and name are required, and validDates is not checked, so a null or empty
        // date set passes validation.
        Preconditions.checkArgument(StringUtils.isNotBlank(ruleName), "规则名称不能为空");
    }
}
