/*
 * Carries the details shown when a booked course is reviewed: the lead and teacher contacts,
 * course type, subject, grade, scheduled times, price, associated courses and follow-up feedback.
 */
package cn.mirevo.crm.sal.book.dto.resp;

import cn.mirevo.crm.sal.book.dto.BookCourseDate;
import lombok.Data;

import java.util.List;

@Data
public class BookReviewInfoResp {
    private Long bookCourseId;
    private String leadsName;
    private String leadsMobile;
    private String teacherName;
    private String teacherMobile;
    /**
     * 课程类型
     */
    private String courseTypeDesc;
    /**
     * 上课科目
     */
    private String subject;
    /**
     * 上课年级
     */
    private String grade;
    /**
     * 上课具体时间
     */
    private List<BookCourseDate> bookCourseTimes;
    /**
     * 学习费用
     */
    private Long coursePrice;
    /**
     * 关联课程
     */
    private List<BookCouseInfo> assoCourses;

    /**
     * 跟进反馈
     */
    private String followReason;
}
