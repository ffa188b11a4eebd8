/*
 * Request that rebuilds personal performance statistics for one month. validateParams() checks the
 * year and month and fills in monthStartTime and monthEndTime, so call it before reading either
 * field.
 */
package cn.mirevo.crm.sal.performance.dto.req;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 修复个人业绩统计
 */
@Data
public class RepairPersonalPerformanceReq {
    private Integer year;
    /**
     * 月份（1-12）
     */
    private Integer month;
    /**
     * 员工ID，为空时修复当月所有有数据的员工
     */
    private List<Long> userIds;
    /**
     * 当月开始时间（validateParams时计算）
     */
    private Date monthStartTime;
    /**
     * 当月结束时间（validateParams时计算）
     */
    private Date monthEndTime;

    /**
     * 校验年月，并计算当月的起止时间
     */
    public void validateParams() {
        if (year == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "年份不能为空");
        }
        if (month == null || month < 1 || month > 12) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "月份不合法");
        }
        // The calendar uses the default time zone. clear() zeroes every field, milliseconds
        // included, which set() would otherwise leave at the current value. The end is the next
        // month's start minus one second: for month 12 the start is 1 December 00:00:00, adding a
        // month rolls over to 1 January of the next year, and the end comes to 31 December
        // 23:59:59.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1, 0, 0, 0);
        monthStartTime = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.SECOND, -1);
        monthEndTime = calendar.getTime();
    }
}
