/*
 * Carries a request to bind lead numbers to a target lead type and target users for an operator
 * type; validate() checks the inputs before use.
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
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DeptLibBindingReqDto {


    /**
     * 线索号
     */
    private List<String> deptLibNumList;

    /**
     *
     * 绑定到 线索类型
     * @see LeadsType
     */
    private Integer toLeadsType;

    /**
     * 绑定给用户id
     */
    private List<Long> toBindingUserIdList;

    /**
     * validate() does not check this list, so it may be null or empty.
     */
    private List<Long> deptLibIdList;

    /**
     * 操作人
     * @see OperatorType
     */
    private OperatorType operatorType;

    /**
     * Runs its checks in order and throws IllegalArgumentException carrying the message of the
     * first check that fails.
     */
    public void validate() {

        Preconditions.checkArgument(CollectionUtils.isNotEmpty(deptLibNumList), "线索列表为空");

        // Only the temp-lib and private-lib values are accepted as binding targets; any other type
        // fails.
        List<Integer> bindingToTypeList = Lists.newArrayList(LeadsType.TEMP_LIB.getValue(), LeadsType.PRIVATE_LIB.getValue());
        Preconditions.checkArgument(bindingToTypeList.contains(toLeadsType), "绑定后的线索类型不合法");

        // Rejects a null or empty list but does not check the ids inside it.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(toBindingUserIdList), "绑定人为空");

        Preconditions.checkArgument(Objects.nonNull(operatorType), "操作类型为空");

    }



}
