/*
 * FreeLessonRecord mapper whose two added queries return FreeLessonRecordStatisticDto rows rather
 * than entities; both filter by a collection of teacher ids, one adding a time window and the
 * other a set of parent ids.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.dto.teacher.FreeLessonRecordStatisticDto;
import cn.mirevo.crm.dal.jyxb.entity.FreeLessonRecord;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface FreeLessonRecordMapper extends BaseMapper<FreeLessonRecord> {
    List<FreeLessonRecordStatisticDto> statisticByTeacherIds(@Param("teacherIds") Collection<Long> teacherIds,
                                           @Param("startTime") Long startTime, @Param("endTime") Long endTime);

    /**
     * parentIds is typed as a Set, so it cannot carry duplicate ids, while teacherIds may be any
     * Collection.
     */
    List<FreeLessonRecordStatisticDto>  statisticByTeacherIdsAndParentIds(@Param("teacherIds") Collection<Long> teacherIds,
                                                                          @Param("parentIds") Set<Long> parentIds);
}
