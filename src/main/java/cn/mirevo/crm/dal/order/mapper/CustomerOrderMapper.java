/*
 * Mapper for customer orders. It adds order-number and customer lookups, a filtered order list
 * with its matching count and totals, and per-user or per-customer aggregates. The list method
 * receives pageSize and pageNum directly and returns a plain List, and countCustomerOrderList
 * takes the same filters without them to give the total for that page set. The filter arguments of
 * these paired methods must stay aligned, or the page contents and the total will disagree.
 * countCustomers returns its grouped result as a map of lists through @MapF2L.
 */
package cn.mirevo.crm.dal.order.mapper;

import cn.mirevo.crm.dal.annotations.MapF2L;
import cn.mirevo.crm.dal.dto.CustomerAndOrderStatic;
import cn.mirevo.crm.dal.order.dto.CustomerOrderAmount;
import cn.mirevo.crm.dal.order.entity.CustomerOrder;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.github.pagehelper.Page;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * BaseMapper provides generic CRUD for CustomerOrder, and the methods below are extra mapped
 * statements.
 */
public interface CustomerOrderMapper extends BaseMapper<CustomerOrder> {

    /**
     * Looks up one order by its order number inside a business. A single-object return means the
     * statement must match at most one row.
     */
    CustomerOrder getByOrderNo(@Param("bizId") Long bizId, @Param("orderNo") String orderNo);

    /**
     * 根据客户id查找订单列表
     *
     * @param bizId
     * @param customerId
     * @return
     */
    Page<CustomerOrder> selectByCustomerId(@Param("bizId") Long bizId, @Param("customerId") Long customerId);

    /**
     * 根据条件查找客户订单列表
     *
     * @param bizId
     * @param userId
     * @return
     */
    List<CustomerOrder> selectCustomerOrderList(@Param("bizId") Long bizId, @Param("userId") Long userId,
                                                @Param("skuName") String skuName,
                                                @Param("customerName") String customerName,
                                                @Param("orderTimeBegin") Long orderTimeBegin,
                                                @Param("orderTimeEnd") Long orderTimeEnd,
                                                @Param("pageSize") Integer pageSize,
                                                @Param("pageNum") Integer pageNum);

    /**
     * Uses the same six filters as selectCustomerOrderList, minus paging, so it counts what that
     * list pages through. The order time bounds are Long values, not Date, so callers must pass
     * the same unit for both methods.
     */
    int countCustomerOrderList(@Param("bizId") Long bizId, @Param("userId") Long userId, @Param("skuName") String skuName,
                               @Param("customerName") String customerName, @Param("orderTimeBegin") Long orderTimeBegin,
                               @Param("orderTimeEnd") Long orderTimeEnd);
    
    /**
     * 统计客户和订单数
     *
     * @param bizId    业务id
     * @param userId   负责人id
     * @param skuName  sku
     * @param customerName 客户姓名模糊匹配
     * @param orderTimeBegin
     * @param orderTimeEnd
     * @return
     */
    CustomerAndOrderStatic countCustomerAndOrder(@Param("bizId") Long bizId, @Param("userId") Long userId,
            @Param("skuName") String skuName,
            @Param("customerName") String customerName,
            @Param("orderTimeBegin") Long orderTimeBegin,
            @Param("orderTimeEnd") Long orderTimeEnd);
    
    
    /**
     * 根据用户统计客户数
     * @param startTime
     * @param endTime
     * @param userIds   用户iD
     * @param bizId
     * @param amount   
     * @return
     */
    @MapF2L
    Map<Long, List<Long>> countCustomers(@Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                                @Param("userIds") Set<Long> userIds, @Param("bizId") Long bizId,
                                                @Param("amount") Long amount);

    /**
     * 根据客户id批量查询订单商品和数量
     * @param bizId
     * @param customerIds
     * @return
     */
    List<CustomerOrderAmount> sumAmountByCustomerId(@Param("bizId") Long bizId,
    @Param("customerIds") Collection<Long> customerIds);
}
