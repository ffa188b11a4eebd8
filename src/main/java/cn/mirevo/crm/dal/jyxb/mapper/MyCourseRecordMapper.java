/*
 * MyCourseRecord mapper that adds a single-entity lookup by course and student id.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.MyCourseRecord;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface MyCourseRecordMapper extends BaseMapper<MyCourseRecord> {
    /**
     * Parameters come in courseId, studentId order, the reverse of the method name.
     */
    MyCourseRecord selectByStudentIdAndCourseIdLimitOne(@Param("courseId") Long courseId, @Param("studentId") Long studentId);
}
