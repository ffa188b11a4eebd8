package cn.mirevo.crm.sal.book.dto.resp;

import cn.mirevo.crm.sal.book.dto.BookCourseDate;

import java.util.List;

import lombok.Data;

/**
 * 跟进时关联的课程信息
 */
@Data
public class BookCouseInfo {

    /**
     * 课程类型
     */
    private String courseTypeDesc;

    /**
     * 年级
     */
    private String grade;

    /**
     * 科目
     */
    private String subject;

    /**
     * 上课时段
     */
    private List<BookCourseDate> bookCourseTimes;

    /**
     * 课程价格（分）
     */
    private Long coursePrice;
}
