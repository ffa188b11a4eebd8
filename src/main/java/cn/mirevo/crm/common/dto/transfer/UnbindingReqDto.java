/*
 * Request to unbind a list of leads, checked and completed in place by validate before use. An
 * empty lead list or a missing operator type makes validate throw IllegalArgumentException, and a
 * missing return type is filled in with the public pool.
 */
package cn.mirevo.crm.common.dto.transfer;

import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OperatorType;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

@Setter
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UnbindingReqDto {

    /**
     * 线索内部Id列表
     */
    private List<String> bindingInfoNumList;

    /**
     * 回流线索类型
     * 默认为公海池
     * {@link LeadsType}
     */
    private Integer toLeadsType;

    /**
     * 操作人类型
     */
    private OperatorType operatorType;

    /**
     * Call this before reading the fields, because it changes toLeadsType. The checks run in
     * order, so an empty list fails first even when operatorType is also null.
     */
    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(bindingInfoNumList),
                "线索列表为空");

        // Only null is replaced; any non-null integer is kept as given, even one matching no
        // LeadsType.
        if (Objects.isNull(toLeadsType)) {
            toLeadsType = LeadsType.PUBLIC_LIB.getValue();
        }

        Preconditions.checkArgument(Objects.nonNull(operatorType),
                "操作类型为空");

    }
}
