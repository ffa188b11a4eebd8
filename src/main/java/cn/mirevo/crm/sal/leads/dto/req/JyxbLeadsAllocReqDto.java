/*
 * Validates a request to assign leads to departments or users. validateParams checks, in order,
 * the lead list, the targets, the library type and the allocation mode. In mode 2 the ratio list
 * must pair one-to-one with the targets, and its counts must add up to the number of leads. Guava
 * checks throw IllegalArgumentException, while missing targets throw BusinessException with
 * PARAM_ERROR.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import cn.mirevo.crm.common.enums.LeadsType;

import com.google.common.base.Preconditions;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 教育小班线索分配请求对象
 *
 */
@Data
public class JyxbLeadsAllocReqDto {

    /**
     * 要分配的客户ID集合
     */
    private List<String> leadsIds;

    /**
     * 要分配的部门ID集合
     */
    private List<String> bindingDeptIds;

    /**
     * 要分配的员工ID集合
     */
    private List<String> bindingUserIds;

    /**
     * 库类型
     * @see cn.mirevo.crm.common.enums.LeadsType
     */
    private Integer libType;

    /**
     * 分配模式，取值1或2，为2时按比例分配
     */
    private Integer allocType;

    /**
     * 分配比例中每个部门或者员工要分配的个数,分配模式为按比例时必填
     */
    private List<Integer> allocRatio;

    public void validateParams() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsIds), "要分配的客户不能为空");
        // Both lists may be given; this only demands that at least one is non-empty, which the
        // size lookup in mode 2 relies on.
        if(CollectionUtils.isEmpty(bindingDeptIds) && CollectionUtils.isEmpty(bindingUserIds)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请选择要转移的部门或员工");
        }
        Preconditions.checkArgument(libType != null, "库类型不能为空");
        LeadsType leadsType = LeadsType.getType(libType);
        Preconditions.checkArgument(leadsType != null, "库类型值不合法");

        Preconditions.checkArgument(allocType != null, "分配模式不能为空");
        Preconditions.checkArgument(allocType == 1 || allocType == 2, "分配模式值不合法");
        // Example: three department ids with allocRatio [2,1,1] require exactly four lead ids;
        // [2,1] fails the size check, and [2,2,1] fails the sum check.
        if(allocType == 2) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(allocRatio), "分配个数集合不能为空");
            int bindingSize;
            // Departments take priority: when both lists are present, only bindingDeptIds is
            // compared against allocRatio. The else branch is reached only with a non-empty user
            // list, because of the earlier check.
            if(CollectionUtils.isNotEmpty(bindingDeptIds)) {
                bindingSize = bindingDeptIds.size();
            }else {
                bindingSize = bindingUserIds.size();
            }
            Preconditions.checkArgument(bindingSize == allocRatio.size(), "分配个数和要转移的部门/成员不匹配");
            int sum = allocRatio.stream().mapToInt(i -> i).sum();
            Preconditions.checkArgument(leadsIds.size() == sum, "客户个数与分配个数总和不匹配");
        }
    }
}
