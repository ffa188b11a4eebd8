/*
 * Data-access operations for course bookings. They cover paged listing from a query object, daily
 * and monthly statistics for a business line, user and date range, batch insert, lookups within
 * time windows, and several updates keyed by schedule ids, lead and teacher, or booking id.
 * Generic single-row CRUD is inherited from BaseMapper. Each @Param name is the key the mapped
 * statement uses for that argument, so renaming one breaks the binding.
 */
package cn.mirevo.crm.dal.book.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.book.dto.BookCourseQuery;
import cn.mirevo.crm.dal.book.dto.BookCourseStatisticDto;
import cn.mirevo.crm.dal.book.entity.BookCourse;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.github.pagehelper.Page;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 预约课信息 Mapper 接口
 * </p>
 *
 */
public interface BookCourseMapper extends BaseMapper<BookCourse> {

    /**
     * 根据条件分页查询列表
     * @param query 查询条件
     * @return 结果列表
     */
    Page<BookCourse> selectListByQuery(BookCourseQuery query);

    /**
     * 报表查询数据统计
     * @param bizId 业务线
     * @param userId 用户id
     * @param monthBeginDate 开始时间
     * @param monthEndDate 结束时间
     * @return 日维度课程数据
     */
    List<BookCourseStatisticDto> queryDailyStatisticData(@Param("bizId") Long bizId,
                                                         @Param("userId") Long userId,
                                                         @Param("monthBeginDate") Date monthBeginDate,
                                                         @Param("monthEndDate") Date monthEndDate);

    /**
     * 课程月度总计信息统计
     * @param bizId 业务线
     * @param userId 用户id
     * @param monthBeginDate 开始时间
     * @param monthEndDate 结束时间
     * @return <日期,数量> 结果集
     */
    @MapF2F
    Map<Date, Integer> queryTotalStatisticDate(@Param("bizId") Long bizId,
                                               @Param("userId") Long userId,
                                               @Param("monthBeginDate") Date monthBeginDate,
                                               @Param("monthEndDate") Date monthEndDate);

    /**
     * 根据课程id批量修改课程出勤状态
     * @param bizId 业务线
     * @param attendCourseStatus 出勤状态
     * @param ids 课程id集合
     */
    void updateAttendCourseStatusByScheduleIds(@Param("bizId") Long bizId, @Param("status") Integer attendCourseStatus, @Param("scheduleIds") Collection<Long> ids);

    /**
     * The whole list is bound as one parameter named bookCourses, so all rows are handed over in a
     * single mapper call rather than one call per element.
     */
    void batchInsert(@Param("bookCourses") List<BookCourse> bookCourses);

    /**
     * No status value is passed in, so the value written is fixed by the mapped statement. It
     * returns void, so callers cannot learn how many rows matched.
     */
    void updateAttendCourseStatusByParams(@Param("leadsId") Long leadsId, @Param("teacherId") Long teacherId,
                                          @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * This returns only ids, filtered by one upper time bound and a business line. The resulting
     * collection has the shape that updateAttendCourseStatusToAbsentByIds accepts.
     */
    List<Long> selectIdsByMaxTime(@Param("maxTime") Date maxTime, @Param("bizId") Long bizId);

    /**
     * It receives bizId along with the ids.
     */
    void updateAttendCourseStatusToAbsentByIds(@Param("ids") Collection<Long> ids, @Param("bizId") Long bizId);

    /**
     * This returns a wrapper Long, not a boolean. When the statement yields no row, MyBatis
     * returns null, so callers must handle null as well as a number.
     */
    Long existsByLeadsId(@Param("leadsId") Long leadsId);

    /**
     * Despite its name, it returns whole BookCourse rows. It takes the same bizId, userId and
     * month-range parameters as the two statistics queries above.
     */
    List<BookCourse> queryLeadsIdByDate(@Param("bizId") Long bizId,
                                        @Param("userId") Long userId,
                                        @Param("monthBeginDate") Date monthBeginDate,
                                        @Param("monthEndDate") Date monthEndDate);

    /**
     * The window is bounded on course start time by startTimeBegin and startTimeEnd.
     */
    List<BookCourse> queryWaitAttendCourse(@Param("bizId") Long bizId,
                                           @Param("startTimeBegin") Date startTimeBegin,
                                           @Param("startTimeEnd") Date startTimeEnd);

    /**
     * Unlike queryWaitAttendCourse, the window here is bounded on end time.
     */
    List<BookCourse> queryAbsentCourse(@Param("bizId") Long bizId,
                                       @Param("endTimeStart") Date endTimeStart,
                                       @Param("endTimeEnd") Date endTimeEnd);

    /**
     * It sets effective, absent flag, review status and updater on one row, selected by id, in a
     * single call.
     */
    void updateCourseEffectiveById(@Param("id") Long id,
                                   @Param("updateBy") Long updateBy,
                                   @Param("effective") Integer effective,
                                   @Param("absentFlag") Integer absentFlag,
                                   @Param("reviewStatus") Integer reviewStatus);
}
