/*
 * Adds three custom queries to the CRUD inherited from BaseMapper: an existence check keyed by
 * course type plus extension data id, a bulk insert, and a duration ranking for one course type
 * within a time window.
 */
package cn.mirevo.crm.dal.statistics.mapper;

import cn.mirevo.crm.dal.statistics.entity.CourseDurationTopDto;
import cn.mirevo.crm.dal.statistics.entity.StudentCourseTime;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 学生课程时长 Mapper 接口
 */
public interface StudentCourseTimeMapper extends BaseMapper<StudentCourseTime> {

    Boolean checkExtDataIsExit(@Param("courseType") Integer courseType, @Param("extDataId") Long extDataId);

    /**
     * The statement sees the collection under the name list.
     */
    void batchInsert(@Param("list")Collection<StudentCourseTime> list);

    List<CourseDurationTopDto> selectByCourseTypeAndTime(@Param("courseType") Integer courseType,
                                                         @Param("startTime") Date startTime,
                                                         @Param("endTime") Date endTime);
}
