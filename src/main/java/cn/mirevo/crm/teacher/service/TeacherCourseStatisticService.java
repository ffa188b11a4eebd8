/*
 * Declares three ways to refresh teacher course statistics: two without arguments and one driven
 * by a condition object.
 */
package cn.mirevo.crm.teacher.service;

import cn.mirevo.crm.teacher.dto.req.TeacherCourseStatisticByCondition;

public interface TeacherCourseStatisticService {
    /**
     * 1小时一次
     */
    void teacherCourseStatisticOneHour();

    /**
     * Like the hourly method, this takes no arguments and returns nothing.
     */
    void teacherCourseStatisticThreeClock();

    /**
     * 根据条件更新统计
     * @param condition
     */
    void teacherCourseStatisticByCondition(TeacherCourseStatisticByCondition condition);
}
