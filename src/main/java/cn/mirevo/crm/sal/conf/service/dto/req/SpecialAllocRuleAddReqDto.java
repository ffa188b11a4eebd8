/*
 * Request body for adding a special allocation rule, with a rule name and a set of effective
 * dates; validateParams throws IllegalArgumentException with the given message when the name is
 * blank or the date set is missing.
 */
package cn.mirevo.crm.sal.conf.service.dto.req;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class SpecialAllocRuleAddReqDto {

    /**
     * 规则名称
     */
    private String ruleName;

    /**
     * 规则生效日期
     */
    private Set<Date> validDates;


    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(ruleName), "规则名字不能为空");
        // CollectionUtils.isNotEmpty is false for both a null set and an empty one, so both are
        // rejected here.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(validDates), "生效日期不能为空");
    }
}
