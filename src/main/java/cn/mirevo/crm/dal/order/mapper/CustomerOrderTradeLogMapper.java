/*
 * Mapper for order trade log rows. It finds a trade by order and trade number, sums trade amounts
 * per order and type, and totals amounts per user as a map through @MapF2F.
 */
package cn.mirevo.crm.dal.order.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.order.entity.CustomerOrderTradeLog;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * BaseMapper supplies generic CRUD for the trade log, and the methods below add lookups and sums.
 */
public interface CustomerOrderTradeLogMapper extends BaseMapper<CustomerOrderTradeLog> {

    /**
     * A trade is identified by business, order number and trade number together, and a
     * single-object return expects at most one match.
     */
    CustomerOrderTradeLog getByTradeNo(@Param("bizId") Long bizId, @Param("orderNo") String orderNo,
                                      @Param("tradeNo") String tradeNo);

    /**
     * The result is a boxed Long, so callers must check for null before unboxing it.
     */
    Long sumTradeAmount(@Param("bizId") Long bizId, @Param("orderNo") String orderNo,
                        @Param("tradeType") Integer tradeType);
    
    
    /**
     * 根据用户统计退款/到账
     * 
     * @param startTime
     * @param endTime
     * @param userIds   用户iD
     * @param bizId
     * @param amount   
     * @param tradeType   类型
     * @return
     */
    @MapF2F
    Map<Long, Long> countTradeAmount(@Param("startTime") Date startTime, @Param("endTime") Date endTime,
            @Param("userIds") Set<Long> userIds, @Param("bizId") Long bizId,
            @Param("amount") Long amount, @Param("tradeType") Integer tradeType);
}
