/*
 * Request for a personal report over a time range; validate() requires both bounds and throws
 * IllegalArgumentException otherwise.
 */
package cn.mirevo.crm.jyxb.dto.req;

import com.google.common.base.Preconditions;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PersonReportReq {
    private Date statisticTimeBegin;
    private Date statisticTimeEnd;

    public void validate() {
        Preconditions.checkArgument(statisticTimeBegin != null, "statisticTimeBegin不能为空");
        Preconditions.checkArgument(statisticTimeEnd != null, "statisticTimeEnd不能为空");
        // Date.before is strict, so begin equal to end also fails with this message.
        Preconditions.checkArgument(statisticTimeBegin.before(statisticTimeEnd), "开始时间不能晚于结束时间");
    }

}
