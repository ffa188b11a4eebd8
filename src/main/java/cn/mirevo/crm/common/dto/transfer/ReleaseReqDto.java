/*
 * Carries a request to release a list of binding records from one leads library type to another,
 * with a reason and an operator type. Lombok generates the accessors, builder and both
 * constructors. validate() holds all of the request's own checks and throws Guava's
 * IllegalArgumentException at the first rule that fails.
 */
package cn.mirevo.crm.common.dto.transfer;

import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ReleaseReqDto {

    /**
     * 绑定信息编号列表
     */
    private List<String> bindingInfoNumList;

    /**
     * 所在的线索库类型
     */
    private Integer fromLeadsType;

    /**
     * 目标线索库类型
     */
    private Integer toLeadsType;

    /**
     * 释放原因
     */
    private String reason;

    /**
     * 操作类型
     */
    private OperatorType operatorType;

    /**
     * 线索规则类型
     */
    private Integer ruleType;

    /**
     * validate() checks neither select-all field.
     */
    private Integer isSelectAll;
    private String selectParams;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(bindingInfoNumList), "线索列表为空");
        // Only these four library types are accepted as the source; toLeadsType and ruleType are
        // not checked.
        List<Integer> bindingFromTypeList = Lists.newArrayList(LeadsType.DEPT_LIB.getValue(),
                LeadsType.TEMP_LIB.getValue(),
                LeadsType.PRIVATE_LIB.getValue(),
                LeadsType.CONTRACT_LIB.getValue());
        Preconditions.checkArgument(bindingFromTypeList.contains(fromLeadsType), "释放的库类型不合法");
        // Only null fails; an empty reason passes.
        Preconditions.checkArgument(Objects.nonNull(reason), "释放原因为空");
        Preconditions.checkArgument(Objects.nonNull(operatorType), "操作类型为空");
    }
}
