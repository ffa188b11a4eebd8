/*
 * Request holding a business id, customer numbers and lead-library type codes used to filter
 * group-send customers.
 */
package cn.mirevo.crm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 群发按线索库过滤客户请求
 */
@Data
public class CrmGroupSendFilterQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务方id
     */
    private Long bizId;

    /**
     * 客户编号
     */
    private Set<String> customerNums;

    /**
     * 线索库类型，见 LeadsType
     */
    private List<Integer> leadsTypes;

    /**
     * Guava's checkArgument throws IllegalArgumentException when bizId is null; customerNums and
     * leadsTypes may be null or empty.
     */
    public void validate() {
        Preconditions.checkArgument(bizId != null, "bizId is null");
    }
}
