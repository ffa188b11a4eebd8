/*
 * Reads online course data from the "jiayouxueba" data source. It counts completed lessons per
 * parent, gives total and latest course statistics per teacher, and gives free-lesson statistics
 * per teacher and parent inside a time window. It also lists courses in a time window page by
 * page, with a separate count for that window. Batch statistics come back as DTO lists rather than
 * entities.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.dto.teacher.FreeLessonRecordStatisticDto;
import cn.mirevo.crm.dal.dto.teacher.V3OnlineCourseStatisticDto;
import cn.mirevo.crm.dal.jyxb.entity.V3OnlineCourse;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface V3OnlineCourseMapper extends BaseMapper<V3OnlineCourse> {

    /**
     * 功能描述：统计当前家长已上完的课时
     *
     * @param parentId 家长ID
     * @param type     课节类型
     * @return 家长已上完的课时
     */
    Integer countLessonByParentIdType(@Param("parentId") String parentId, @Param("type") int type);

    /**
     * Takes the same teacherIds binding and DTO type as statisticLatestCourseByTeacherIds, so both
     * results can be read through the same fields.
     */
    List<V3OnlineCourseStatisticDto> statisticTotalCourseByTeacherIds(
        @Param("teacherIds") Collection<Long> teacherIds);

    /**
     * 批量查询最新一条排课
     */
    List<V3OnlineCourseStatisticDto> statisticLatestCourseByTeacherIds(
        @Param("teacherIds") Collection<Long> teacherIds);

    /**
     * The teacherIds argument accepts any Collection, but parentIds must be a Set; the time bounds
     * are boxed Longs.
     */
    List<FreeLessonRecordStatisticDto> statisticFreeCourseByTidsAndPids(
        @Param("teacherIds") Collection<Long> teacherIds,
        @Param("parentIds") Set<Long> parentIds,
        @Param("startTime") Long startTime,
        @Param("endTime") Long endTime);

    /**
     * Pages with start and pageSize through records selected by the same startTime/endTime pair
     * that countSuccess takes.
     */
    List<V3OnlineCourse> queryByTime(@Param("startTime") Long startTime,
                                     @Param("endTime") Long endTime,
                                     @Param("start") Integer start,
                                     @Param("pageSize") Integer pageSize);

    /**
     * This is an Integer wrapper: a statement that yields no row returns null, not zero.
     */
    Integer countSuccess(@Param("startTime") Long startTime,
                         @Param("endTime") Long endTime);

    /**
     * 根据家长id查询记录
     *
     * @param parentId 家长id
     * @return 记录数
     */
    Long existsByParentId(@Param("parentId") Long parentId);
}
