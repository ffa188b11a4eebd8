package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.jyxb.entity.TThirdChannelTrade;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * Runs on jiayouxueba. queryFirstCharge binds its minimum amount as minChargeAmount and returns a
 * boxed Long, null when no row matches. The amount maps are keyed by String trade numbers.
 */
@DS("jiayouxueba")
public interface TThirdChannelTradeMapper extends BaseMapper<TThirdChannelTrade> {

    /**
     * 通过 交易号的集合获取 trade 的金额
     * @param tradeNos 交易号
     * @return map (tradeNo,trade.amount)
     */
    @MapF2F
    Map<String, Double> queryAmount(@Param("tradeNos") Collection<String> tradeNos);

    /**
     * 查询交易课程金额
     * @param tradeNos 交易号
     * @return map, key(tradeNo) value(courseAmount)
     */
    @MapF2F
    Map<String, Double> queryCourseAmount(@Param("tradeNos") Collection<String> tradeNos);

    /**
     * 查询用户首充充值金额
     * @param userId 用户id
     * @param orderTypes 充值类型
     * @param confDiscountRewardMinChargeAmount 首次充值的最小金额
     * @return 首充金额
     */
    Long queryFirstCharge(@Param("userId") Long userId,
                          @Param("orderTypes")Collection<String> orderTypes,
                          @Param("minChargeAmount")Long confDiscountRewardMinChargeAmount);

    /**
     * Trade numbers are Long here, unlike the String keys used by queryAmount and
     * queryCourseAmount.
     */
    List<TThirdChannelTrade> getThirdChannelTradeList(@Param("tradeNos") Collection<Long> tradeNos);

    /**
     * Returns null when no trade has this number.
     */
    TThirdChannelTrade queryByTradeNo(@Param("tradeNo") Long tradeNo);

    /**
     * 根据id和交易类型查询交易数据
     * @param userId id
     * @param orderTypes 订单类型
     * @return 交易数据
     */
    List<TThirdChannelTrade> queryByUserIdAndTradeType(@Param("userId") Long userId, @Param("orderTypes") Collection<String> orderTypes);
}
