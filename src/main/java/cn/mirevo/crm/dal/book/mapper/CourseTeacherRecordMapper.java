/*
 * Single-row create, read, update and delete by primary key for course teacher records.
 */
package cn.mirevo.crm.dal.book.mapper;

import cn.mirevo.crm.dal.book.entity.CourseTeacherRecord;

public interface CourseTeacherRecordMapper {
    /**
     * Each int result is the affected row count, so 0 means no row had that id.
     */
    int deleteByPrimaryKey(Long id);

    int insert(CourseTeacherRecord record);

    int insertSelective(CourseTeacherRecord record);

    CourseTeacherRecord selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(CourseTeacherRecord record);

    int updateByPrimaryKey(CourseTeacherRecord record);
}
