/*
 * MyBatis-Plus mapper for PerformanceSetting rows keyed by business, year and month. Several
 * methods parallel PersonPerformanceStatisticMapper and take the same PerformanceSettingQuery or
 * the same bizId, year, month and id-collection arguments.
 */
package cn.mirevo.crm.dal.performance.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.performance.dto.PerformanceSettingQuery;
import cn.mirevo.crm.dal.performance.entity.PerformanceSetting;
import cn.mirevo.crm.dal.performance.entity.PersonPerformanceStatistic;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface PerformanceSettingMapper extends BaseMapper<PerformanceSetting> {

    Long queryTotalTargetAmountByQuery(PerformanceSettingQuery query);

    List<PerformanceSetting> selectListByQuery(PerformanceSettingQuery query);

    void batchAddOrUpdate(List<PerformanceSetting> list);

    /**
     * Year and month are separate Integer arguments, and the result is a Map with Long keys and
     * Long values.
     */
    @MapF2F
    Map<Long, Long> queryDeptTargetAmountByParams(@Param("bizId") Long bizId, @Param("year") Integer year, @Param("month") Integer month, @Param("deptIds") Collection<Long> deptIds);

    List<PerformanceSetting> queryListBySettingQuery(PerformanceSettingQuery query);

    /**
     * Takes PersonPerformanceStatistic rows, not PerformanceSetting rows, as its input list.
     */
    void updateUserDeptId(@Param("list") List<PersonPerformanceStatistic> statisticsToUpdate);

    List<PerformanceSetting> selectUserIdsByParams(@Param("bizId") Long bizId, @Param("year") Integer year, @Param("month") Integer month, @Param("manageNodeIds") Collection<Long> manageNodeIds);


}
