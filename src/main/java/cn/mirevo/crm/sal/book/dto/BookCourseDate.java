package cn.mirevo.crm.sal.book.dto;

import java.util.Date;

import lombok.Data;

/**
 * 约课的一个上课时段
 */
@Data
public class BookCourseDate {

    /**
     * 开始时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;
}
