/*
 * MyBatis-Plus mapper for OrderPerformanceDetail rows that adds custom statements to the
 * BaseMapper methods. Methods with @Param arguments bind each one by that name, while the two
 * methods taking PerformanceListQuery expose its properties directly. Reads filter by user ids and
 * time ranges, by ids, or by an extId and extType pair. Writes cover batch insert, insertOrUpdate,
 * status changes and user reassignment by id, and per-user totals come back as a Long-to-Long map.
 */
package cn.mirevo.crm.dal.performance.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.performance.dto.PerformanceIndexDto;
import cn.mirevo.crm.dal.performance.dto.PerformanceListQuery;
import cn.mirevo.crm.dal.performance.entity.OrderPerformanceDetail;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface OrderPerformanceDetailMapper extends BaseMapper<OrderPerformanceDetail> {

    /**
     * type is a boxed Integer and may be passed as null; the result comes back as a single
     * PerformanceIndexDto.
     */
    PerformanceIndexDto queryCountAndAmount(@Param("startTime") Date startTime, @Param("endTime") Date endTime, @Param("userIds") Collection<Long> userIds, @Param("type") Integer type);

    /**
     * queryList and countList take the same PerformanceListQuery, so one filter object can drive
     * both the rows and their count.
     */
    List<OrderPerformanceDetail> queryList(PerformanceListQuery analyzeQuery);

    Integer countList(PerformanceListQuery analyzeQuery);

    List<OrderPerformanceDetail> queryPerformanceDetailByExtIdAndType(@Param("extId") Long extId, @Param("extType") Integer extType);

    /**
     * isValid and status are separate Integer arguments applied to the same id collection.
     */
    void updateStatus(@Param("ids") Collection<Long> ids, @Param("isValid") Integer isValid, @Param("status") Integer status);

    void batchInsert(@Param("list") Collection<OrderPerformanceDetail> list);

    void insertOrUpdate(@Param("list") Collection<OrderPerformanceDetail> list);

    List<OrderPerformanceDetail> selectByIds(@Param("ids") Collection<Long> ids);

    /**
     * The caller supplies updateTime, so the stored stamp is whatever Date it passes.
     */
    void updateChangeUserIdByIds(@Param("userId") Long userId, @Param("updateTime") Date updateTime, @Param("ids") Collection<Long> ids);

    List<OrderPerformanceDetail> selectByUserIdAndTradeTime(@Param("userIds") Collection<Long> userIds, @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * 某段时间的实际业绩
     *
     * @param userIds        userIds
     * @param monthStartTime monthStartTime
     * @param monthEndTime   monthEndTime
     * @return Map<Long, Long>
     */
    @MapF2F
    Map<Long, Long> selectRealPerformanceAmountByUserIdAndTradeTime(@Param("userIds") Collection<Long> userIds, @Param("monthStartTime") Date monthStartTime, @Param("monthEndTime") Date monthEndTime);


}
