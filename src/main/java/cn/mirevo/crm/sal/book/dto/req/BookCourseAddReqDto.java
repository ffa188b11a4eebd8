/*
 * Carries an add-booking request and checks it in validateParams; every failed check throws
 * IllegalArgumentException with the message given. The checks split on courseId: a booking against
 * an existing pending record needs only leadsNum, a valid courseBookType if one is given, and
 * teacherId. A new booking must also give the course type, grade, subject and time slots, and the
 * shape of those slots depends on courseBookPattern.
 */
package cn.mirevo.crm.sal.book.dto.req;

import cn.mirevo.crm.sal.book.dto.BookCourseDate;
import cn.mirevo.crm.sal.book.enums.CourseBookPatternEnum;
import cn.mirevo.crm.sal.book.enums.CourseBookTypeEnum;
import cn.mirevo.crm.sal.book.enums.CourseTypeEnum;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 添加约课请求
 */
@Data
public class BookCourseAddReqDto {

    /**
     * 课程类型：1-1对1试听课，2-1对1正价课
     */
    private Integer courseType;

    /**
     * 商机编号
     */
    private String leadsNum;

    /**
     * 年级id
     */
    private Long gradeId;

    /**
     * 科目id
     */
    private Long subjectId;

    /**
     * 老师编号
     */
    private String teacherId;

    /**
     * 约课类型：1-立即约课，2-待排课
     */
    private Integer courseBookType;

    /**
     * 课程价格（分）
     */
    private Long coursePrice;

    /**
     * 待排课的约课记录id（对待排课记录发起约课时传）
     */
    private Long courseId;

    /**
     * 约课模式：1-单次约课，2-循环约课
     */
    private Integer courseBookPattern;

    /**
     * 循环约课：每个周期的上课时段
     */
    private List<List<BookCourseDate>> circularBookTimes;

    /**
     * 单次约课的上课时段
     */
    private List<BookCourseDate> bookCourseTimes;

    /**
     * 参数校验
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(leadsNum), "leadsNum不能为空");
        // courseBookType is optional; only a non-null value must map to a CourseBookTypeEnum
        // constant.
        if (courseBookType != null) {
            Preconditions.checkArgument(CourseBookTypeEnum.get(courseBookType) != null, "courseBookType不合法");
        }
        // Returning here skips every later check, so type, grade, subject, price and times go
        // unchecked on this path.
        if (courseId != null) {
            // 对已有的待排课记录发起约课，课程信息取自该记录
            Preconditions.checkArgument(StringUtils.isNotBlank(teacherId), "teacherId不能为空");
            return;
        }
        Preconditions.checkArgument(courseType != null && CourseTypeEnum.get(courseType) != null, "courseType不合法");
        Preconditions.checkArgument(gradeId != null, "gradeId不能为空");
        Preconditions.checkArgument(subjectId != null, "subjectId不能为空");
        // Only a TO_BOOK request may leave the teacher blank; a null courseBookType still needs a
        // teacher.
        if (courseBookType == null || courseBookType != CourseBookTypeEnum.TO_BOOK.getValue()) {
            Preconditions.checkArgument(StringUtils.isNotBlank(teacherId), "teacherId不能为空");
        }
        // A null price passes and zero is accepted; only negative values fail.
        if (coursePrice != null) {
            Preconditions.checkArgument(coursePrice >= 0, "coursePrice不能为负数");
        }
        // For MULTI, checkDates runs on each inner list, so one empty period fails the whole
        // request; a null or any other pattern falls to single-slot checking.
        if (courseBookPattern != null && courseBookPattern == CourseBookPatternEnum.MULTI.getValue()) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(circularBookTimes), "循环约课时间不能为空");
            circularBookTimes.forEach(BookCourseAddReqDto::checkDates);
        } else {
            Preconditions.checkArgument(courseBookPattern == null
                    || CourseBookPatternEnum.get(courseBookPattern) != null, "courseBookPattern不合法");
            checkDates(bookCourseTimes);
        }
    }

    /**
     * Needs a non-empty list in which every slot has both times and starts strictly before it
     * ends, so equal times such as 10:00 to 10:00 fail.
     */
    private static void checkDates(List<BookCourseDate> dates) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(dates), "约课时间不能为空");
        for (BookCourseDate date : dates) {
            Preconditions.checkArgument(date != null && date.getStartTime() != null && date.getEndTime() != null,
                    "约课开始时间和结束时间不能为空");
            Preconditions.checkArgument(date.getStartTime().before(date.getEndTime()), "约课开始时间需要早于结束时间");
        }
    }
}
