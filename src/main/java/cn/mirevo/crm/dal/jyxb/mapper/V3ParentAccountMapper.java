/*
 * Queries parent account transactions in the "jiayouxueba" data source. It covers consumption
 * sums, charge and refund statistics, first and latest records, and paged lists of successful and
 * gift entries. Most lookups have a form for one parent id and a batch form over a collection of
 * ids; the batch sums and times come back as Long-to-Long maps under @MapF2F. The listings come in
 * count/query pairs that share one start and end timestamp pair, and the query form adds start and
 * pageSize.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.jyxb.dto.ChargeStatisticDto;
import cn.mirevo.crm.dal.jyxb.dto.OrderStatisticDto;
import cn.mirevo.crm.dal.jyxb.dto.OrderStatisticQuery;
import cn.mirevo.crm.dal.jyxb.entity.V3ParentAccount;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface V3ParentAccountMapper extends BaseMapper<V3ParentAccount> {

    /**
     * Returns a Long wrapper: when the statement yields no row or a SQL NULL the result is null,
     * so unboxing it straight into a long throws NullPointerException.
     */
    Long sumConsumeByTime(@Param("parentId") Long parentId,
                          @Param("startTime") Long startTime,
                          @Param("endTime") Long endTime);

    /**
     * Batch form of sumConsumeByTime: it takes a List of parent ids with the same startTime and
     * endTime and returns a Long-to-Long map instead of one total.
     */
    @MapF2F
    Map<Long, Long> sumConsumeByParentIdAndTime(@Param("parentIds") List<Long> parentIds, @Param("startTime")Long startTime,
        @Param("endTime")Long endTime);

    @MapF2F
    Map<Long, Long> queryLatestConsumeTime(@Param("parentIds") List<Long> parentIds);

    List<OrderStatisticDto> queryOrderStatistic(OrderStatisticQuery query);
    /**
     * queryOrderStatistic对应的统计查询
     */
    Integer countOrderStatistic(OrderStatisticQuery query);

    /**
     * Returns whole entity rows; queryFirstChargeRecord2 takes the same ids but returns a
     * Long-to-Long map instead.
     */
    List<V3ParentAccount> queryFirstChargeRecord(@Param("parentIds") Collection<Long> parentIds);

    /**
     * 查询最新的一条指定行为的交易记录
     *
     * @param parentId  家长ID
     * @param reasonIds 执行原因ID集合
     * @return 交易记录
     */
    V3ParentAccount selectLatestByParentIdAndReasonId(
        @Param("parentId") Long parentId, @Param("reasonIds") List<Integer> reasonIds);

    /**
     * 查询获取ID集合的交易统计
     *
     * @param parentIds                家长ID集合
     * @param containLatestChargeTime  是否包含 : 最后一次充值时间
     * @param containTotalChargeAmount 是否包含 : 累计充值金额
     * @param containTotalChargeTimes 是否包含 : 累计充值次数
     * @return 统计结果
     */
    List<ChargeStatisticDto> statistic(
        @Param("parentIds") Collection<Long> parentIds,
        @Param("containLatestChargeTime") boolean containLatestChargeTime,
        @Param("containTotalChargeAmount") boolean containTotalChargeAmount,
        @Param("containTotalChargeTimes") boolean containTotalChargeTimes);

    /**
     * 查询获取ID集合的交易统计(去掉奖励金)
     *
     * @param parentIds                家长ID集合
     * @param containLatestChargeTime  是否包含 : 最后一次充值时间
     * @param containTotalChargeAmount 是否包含 : 累计充值金额
     * @param containTotalChargeTimes 是否包含 : 累计充值次数
     * @return 统计结果
     */
    List<ChargeStatisticDto> statisticOnlyChargeNotReword(
        @Param("parentIds") Collection<Long> parentIds,
        @Param("containLatestChargeTime") boolean containLatestChargeTime,
        @Param("containTotalChargeAmount") boolean containTotalChargeAmount,
        @Param("containTotalChargeTimes") boolean containTotalChargeTimes);

    /**
     * Like the other batch sums here it takes a List, not a Collection, and returns one Long per
     * map key.
     */
    @MapF2F
    Map<Long, Long> sumRefundByParentId(@Param("parentIds") List<Long> parentIds);

    /**
     * 查询最新的充值记录
     */
    V3ParentAccount queryLatestRecord(@Param("tradeNos") Collection<String> tradeNos);

    /**
     * 根据交易号查询
     */
    V3ParentAccount selectByTradeNo(@Param("tradeNo") String tradeNo);

    /**
     * 根据家长ID、执行原因ID和课程类型查询
     */
    V3ParentAccount selectByParentIdExecReasonIdAndCourseType(@Param("parentId") Long parentId,
        @Param("execReasonId") Long execReasonId,
        @Param("isCourse") Integer isCourse, @Param("courseType") Integer courseType);

    /**
     * 查询订单
     */
    V3ParentAccount selectByParentIdAndOrderId(@Param("parentId")Long parentId, @Param("orderId")Long orderId);

    /**
     * 统计充值流水数
     */
    Integer countSuccess(@Param("startTimeStamp") Long startTimeStamp,
                         @Param("endTimeStamp") Long endTimeStamp);

    /**
     * 查询充值流水
     */
    List<V3ParentAccount> querySuccess(@Param("startTimeStamp") Long startTimeStamp,
                                       @Param("endTimeStamp") Long endTimeStamp,
                                       @Param("start") Integer start,
                                       @Param("pageSize") Integer pageSize);

    /**
     * 统计赠送流水
     */
    Integer countGift(@Param("startTimeStamp") Long startTimeStamp,
                      @Param("endTimeStamp") Long endTimeStamp);

    /**
     * 查询赠送流水
     */
    List<V3ParentAccount> queryGift(@Param("startTimeStamp") Long startTimeStamp,
                                    @Param("endTimeStamp") Long endTimeStamp,
                                    @Param("start") Integer start,
                                    @Param("pageSize") Integer pageSize);

    /**
     * Map form of queryFirstChargeRecord, taking the same parentIds argument.
     */
    @MapF2F
    Map<Long, Long> queryFirstChargeRecord2(@Param("parentIds")Collection<Long> parentIds);

    /**
     * Single-row select: null when the parent has no record, and MyBatis throws
     * TooManyResultsException if more than one row is returned.
     */
    V3ParentAccount queryLatestRecordByParentId(@Param("parentId")Long parentId);

    /**
     * This is an Integer wrapper, so a statement that yields no row comes back as null rather than
     * zero.
     */
    Integer queryChargeCount(@Param("parentId")Long parentId);
}
