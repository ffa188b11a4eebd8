/*
 * Holds booked-course counts by outcome for one date and course type, with Lombok-generated
 * accessors.
 */
package cn.mirevo.crm.dal.book.dto;

import java.util.Date;

import lombok.Data;

@Data
public class BookCourseStatisticDto {

    private Date bookDate;

    private Integer courseType;

    /**
     * Counts are boxed Integers, so an unset count is null, not zero.
     */
    private Integer attendedCount;

    private Integer absentCount;

    private Integer waitCount;

    private Integer canceledCount;

    private Integer warnCount;

    private Integer explainCount;

    private Integer totalBookCourseCount;
}
