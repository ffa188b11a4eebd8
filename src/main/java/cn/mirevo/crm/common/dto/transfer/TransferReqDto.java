/*
 * Carries a request to transfer binding records to a target user. validate() checks the list, the
 * target user id and the operator type in that order, and throws Guava's IllegalArgumentException
 * at the first one that is empty or null.
 */
package cn.mirevo.crm.common.dto.transfer;

import cn.mirevo.crm.common.enums.OperatorType;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 线索转移请求
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TransferReqDto {

    /**
     * 线索绑定信息编号列表
     */
    private List<String> bindingInfoNumList;

    /**
     * 转移目标人id
     */
    private Long toBindingUserId;

    /**
     * 操作类型
     */
    private OperatorType operatorType;

    /**
     * 线索类型
     */
    private Integer leadsType;

    /**
     * leadsType is not checked, so a request may leave it null.
     */
    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(bindingInfoNumList), "线索列表为空");
        Preconditions.checkArgument(Objects.nonNull(toBindingUserId), "转移人为空");
        Preconditions.checkArgument(Objects.nonNull(operatorType), "操作类型为空");
    }
}
