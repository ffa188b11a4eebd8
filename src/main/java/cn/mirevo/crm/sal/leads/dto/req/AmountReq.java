/*
 * Request for an amount lookup on one lead; validate rejects a blank lead number or a type outside
 * 1 to 3 with Guava's IllegalArgumentException.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AmountReq {

    /**
     * 线索编号
     */
    private String leadsNum;

    /**
     * 查询金额类型，取值范围为[1,3]
     */
    private Integer type;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(leadsNum), "leadsNum不能为空");
        // The null test runs first, so unboxing in the range comparisons cannot fail.
        Preconditions.checkArgument(type != null && 1 <= type && type <= 3, "type不能为空,且取值范围为[1,3]");
    }
}
