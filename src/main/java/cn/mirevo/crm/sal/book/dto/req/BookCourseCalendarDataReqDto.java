/*
 * Holds the year and month of a calendar query; validateParams throws IllegalArgumentException
 * unless year is positive and month is 1 to 12, so 0 or 13 are rejected.
 */
package cn.mirevo.crm.sal.book.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

/**
 * 试听课日历数据请求
 */
@Data
public class BookCourseCalendarDataReqDto {

    /**
     * 年份
     */
    private Integer year;

    /**
     * 月份（1-12）
     */
    private Integer month;

    /**
     * 参数校验
     */
    public void validateParams() {
        Preconditions.checkArgument(year != null && year > 0, "year不合法");
        Preconditions.checkArgument(month != null && month >= 1 && month <= 12, "month取值范围不正确");
    }
}
