/*
 * Data access for the links between bookings and schedule times. It covers batch insert,
 * collecting schedule ids in a business line and time window, and fetching link rows by business
 * line plus either schedule ids or booking ids. Generic CRUD comes from BaseMapper.
 */
package cn.mirevo.crm.dal.book.mapper;

import cn.mirevo.crm.dal.book.entity.BookCourseTime;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 *  Mapper 接口
 * </p>
 *
 */
public interface BookCourseTimeMapper extends BaseMapper<BookCourseTime> {

    /**
     * The whole list is bound as bookCourseTimes and passed in one call.
     */
    void batchAddSave(@Param("bookCourseTimes") List<BookCourseTime> bookCourseTimes);
    /**
     * The result is a Set, so a schedule id found on several rows is returned once.
     */
    Set<Long> selectScheduleIdsByParams(@Param("bizId") Long bizId, @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * 查询指定业务线下的课程绑定的课次
     * @param bizId
     * @param scheduleIds
     * @return
     */
    List<BookCourseTime> selectByBizIdAndScheduleIds(@Param("bizId") Long bizId, @Param("scheduleIds") Collection<Long> scheduleIds);

    /**
     * Same shape as selectByBizIdAndScheduleIds, but filtered by booking ids instead of schedule
     * ids.
     */
    List<BookCourseTime> selectByBizIdAndBookCourseIds(@Param("bizId") Long bizId, @Param("bookCourseIds") Collection<Long> bookCourseIds);
}
