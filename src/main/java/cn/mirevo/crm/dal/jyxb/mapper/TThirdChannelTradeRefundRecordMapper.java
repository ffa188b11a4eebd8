/*
 * TThirdChannelTradeRefundRecord mapper that adds two list queries driven by collections of trade
 * numbers, one limited to successful refunds by its own contract.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.TThirdChannelTradeRefundRecord;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface TThirdChannelTradeRefundRecordMapper extends BaseMapper<TThirdChannelTradeRefundRecord> {

    /**
     * 统计交易退款成功的记录
     * @param tradeNos 交易号
     * @return 退款成功的记录
     */
    List<TThirdChannelTradeRefundRecord> statisticSuccessRefundedRecord(@Param("tradeNos") Collection<Long> tradeNos);

    /**
     * Takes trade numbers as Strings bound under tradeNoList, while statisticSuccessRefundedRecord
     * takes Longs bound under tradeNos.
     */
    List<TThirdChannelTradeRefundRecord> queryRefundRecord(@Param("tradeNoList")Collection<String> tradeNoList);
}
