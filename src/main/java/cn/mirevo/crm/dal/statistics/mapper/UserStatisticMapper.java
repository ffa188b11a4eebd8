package cn.mirevo.crm.dal.statistics.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.dto.UserStatisticQuery;
import cn.mirevo.crm.dal.statistics.entity.UserStatistic;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * 员工工作统计 Mapper 接口
 */
public interface UserStatisticMapper extends BaseMapper<UserStatistic> {

    /**
     * 统计总量
     * @param startTime 统计时段-开始时间
     * @param endTime 统计时段-结束时间
     * @param userIds 员工ID集合
     * @return UserStatistic 统计结果
     */
    UserStatistic sumByTimeAndUserIds(@Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                      @Param("userIds") Collection<Long> userIds);

    List<UserStatistic> selectListByQuery(UserStatisticQuery query);

    /**
     * 查询员工工作统计
     *
     * @param userId 员工id
     */
    List<UserStatistic> queryByUserIdAndTime(@Param("userId") Long userId, @Param("date") Date date);

    /**
     * This takes the same date range as selectTopByMonthCount. Both must apply the same filter, or
     * the page and the total will disagree.
     */
    List<UserStatistic> selectTopByMonth(@Param("startTime") LocalDate startTime, @Param("endTime") LocalDate endTime, @Param("pageDto")PageDto pageDto);

    /**
     * This gives the total for paging selectTopByMonth. It takes no PageDto, because it counts
     * every matching row.
     */
    Integer selectTopByMonthCount(@Param("startTime") LocalDate startTime, @Param("endTime") LocalDate endTime);

    void insertOrUpdate(@Param("collect") Collection<UserStatistic> collect);

    /**
     * 查找指定时间工作统计的记录
     * @param bizId 业务id
     */
    Set<Long> queryUserIdByTime(@Param("bizId")Long bizId, @Param("date") Date date);

    /**
     * 查找指定时间工作统计的记录
     *
     * @param startTime   开始时间
     * @param endTime     结束时间
     * @param userIds   员工ID（筛选条件）
     * @return Set<Long> 用户id集合
     */
    Set<Long> queryUserIdsByStartAndEndTime(@Param("startTime") Date startTime,
                                            @Param("endTime") Date endTime,
                                            @Param("userIds") Collection<Long> userIds);

    /**
     * 查询用户所属部门Id
     * @param bizId 业务id
     * @param date 统计日期
     * @param userIds 用户id
     */
    @MapF2F
    Map<Long, Long> queryUserDeptId(@Param("bizId") Long bizId,
                                    @Param("startTime") Date date,
                                    @Param("userIds") Collection<Long> userIds);
}
