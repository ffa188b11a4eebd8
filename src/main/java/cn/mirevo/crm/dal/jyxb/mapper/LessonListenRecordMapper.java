/*
 * LessonListenRecord mapper that offers a single-record lookup by course, student and sub-course
 * id, plus a count and a paged listing over a time window.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.LessonListenRecord;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface LessonListenRecordMapper extends BaseMapper<LessonListenRecord> {

    LessonListenRecord selectByCourseIdStudentIdSubCourseIdLimitOne(@Param("courseId") Long courseId, @Param("studentId") Long studentId, @Param("subCourseId") Long subCourseId);

    /**
     * endTime is a primitive long and cannot be null, while startTime, start and pageSize are
     * boxed; countSuccess takes the same split.
     */
    List<LessonListenRecord> queryByTime(@Param("startTime") Long startTime, @Param("endTime") long endTime, @Param("start") Integer start, @Param("pageSize") Integer pageSize);

    Integer countSuccess(@Param("startTime") Long startTime, @Param("endTime") long endTime);
}
