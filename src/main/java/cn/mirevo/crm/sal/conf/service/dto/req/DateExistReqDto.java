/*
 * Request carrying the effective date whose existence is queried.
 */
package cn.mirevo.crm.sal.conf.service.dto.req;

import com.google.common.base.Preconditions;
import lombok.Data;

import java.util.Date;

@Data
public class DateExistReqDto {

    private Date validDate;

    /**
     * Throws IllegalArgumentException if validDate is null.
     */
    public void validateParams() {
        Preconditions.checkArgument(validDate != null, "生效日期不能为空");
    }
}
