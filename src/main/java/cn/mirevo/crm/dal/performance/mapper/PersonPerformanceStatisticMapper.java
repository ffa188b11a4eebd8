/*
 * MyBatis-Plus mapper for PersonPerformanceStatistic rows, with completed-amount queries that
 * match the target queries of PerformanceSettingMapper. Reads take a PerformanceSettingQuery, or a
 * bizId with year and month plus department, user or manage-node ids. The writes insertOrUpdate,
 * repairStatistic and updateUserDeptId each take a whole collection bound as list.
 */
package cn.mirevo.crm.dal.performance.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.performance.dto.PerformanceSettingQuery;
import cn.mirevo.crm.dal.performance.entity.PersonPerformanceStatistic;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface PersonPerformanceStatisticMapper extends BaseMapper<PersonPerformanceStatistic> {

    /**
     * Takes the same PerformanceSettingQuery as queryTotalTargetAmountByQuery, so a target total
     * and its completed total can be read from one query object.
     */
    Long queryTotalCompletedAmountByQuery(PerformanceSettingQuery query);

    List<PersonPerformanceStatistic> selectListByQuery(PerformanceSettingQuery query);

    @MapF2F
    Map<Long, Long> queryDeptCompletedAmountByParams(@Param("bizId") Long bizId, @Param("year") Integer year, @Param("month") Integer month, @Param("deptIds") Collection<Long> deptIds);

    List<PersonPerformanceStatistic> queryListBySettingQuery(PerformanceSettingQuery query);

    /**
     * Returns a single row, so the statement should match at most one row for these five keys;
     * MyBatis throws TooManyResultsException if it finds more.
     */
    PersonPerformanceStatistic selectByParams(@Param("bizId") Long bizId, @Param("year") Integer year, @Param("month") Integer month, @Param("deptId") Long deptId, @Param("userId") Long userId);

    void insertOrUpdate(@Param("list") Collection<PersonPerformanceStatistic> list);

    List<PersonPerformanceStatistic> selectByYearMonthUserIds(@Param("bizId") Long bizId, @Param("year") Integer year, @Param("month") Integer month, @Param("userIds") Collection<Long> userIds);

    /**
     * Takes the same collection shape as insertOrUpdate, bound under the name list.
     */
    void repairStatistic(@Param("list") Collection<PersonPerformanceStatistic> list);

    /**
     * Typed as a Collection here, while the PerformanceSettingMapper counterpart requires a List.
     */
    void updateUserDeptId(@Param("list") Collection<PersonPerformanceStatistic> statisticsToUpdate);

    /**
     * Takes the same four arguments as PerformanceSettingMapper.selectUserIdsByParams but returns
     * statistic rows.
     */
    List<PersonPerformanceStatistic> selectUserIdsByParams(@Param("bizId") Long bizId,
                                                           @Param("year") Integer year,
                                                           @Param("month") Integer month,
                                                           @Param("manageNodeIds") Collection<Long> manageNodeIds);
}
