/*
 * TWithdrawRecord mapper that adds several reads: a refund sum for one parent, a count and paged
 * list over a time window, latest-record and previous-refund-time lookups per user, and lists by
 * trade numbers or by status pages.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.TWithdrawRecord;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface TWithdrawRecordMapper extends BaseMapper<TWithdrawRecord> {
    /**
     * 查询父母退课的数量
     * @param studentId 家长id
     * @return 退课数量
     */
    Integer sumRefund(@Param("parentId") String studentId);

    List<TWithdrawRecord> queryByTime(@Param("startTime") Long startTime, @Param("endTime") Long endTime, @Param("start") Integer start, @Param("pageSize") Integer pageSize);
    /**
     * Counts over the same startTime/endTime window as queryByTime, so the two can be paired to
     * page through it.
     */
    Integer countSuccess(@Param("startTime") Long startTime, @Param("endTime") Long endTime);

    /**
     * 查询家长id集合的最近退款的记录
     * @param userIds 用户id集合
     * @return 最新退款记录集合
     */
    List<TWithdrawRecord> queryLatestRefundRecordByParentId(@Param("userIds")List<Long> userIds);

    /**
     * 根据用户id和小于该记录的id，找到上一次退款的时间
     * @param userId userId
     * @param id id
     * @return 时间
     */
    Long lastSuccessRefundTime(@Param("userId") Long userId, @Param("beforeId") Long id);

    List<TWithdrawRecord> queryByTradeNos(@Param("tradeNos") Collection<String> tradeNos);

    /**
     * Pages with primitive start and limit ints, while the time-window list takes boxed start and
     * pageSize.
     */
    List<TWithdrawRecord> queryListByStatusAndPage(@Param("statusList") Collection<String> statusList, @Param("start") int start, @Param("limit") int limit);
}
