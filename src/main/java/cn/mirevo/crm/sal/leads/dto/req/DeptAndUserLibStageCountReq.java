/*
 * Request for stage counts over chosen departments and users; validate checks only libType, so
 * either id set may be null or empty.
 */
package cn.mirevo.crm.sal.leads.dto.req;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

@Data
public class DeptAndUserLibStageCountReq {

    private Set<String> selectDeptIds ;

    private Set<String> selectUserIds ;

    /**
     * 库类型，取值为[1,2]
     */
    private Integer libType ;

    public void validate() {
        // Objects.nonNull short-circuits before the comparisons unbox libType, so a null yields
        // the argument error.
        Preconditions.checkArgument(Objects.nonNull(this.libType) && 1 <= this.libType && this.libType <= 2,
                "libType不能为空,且取值为[1,2]");
    }
}
