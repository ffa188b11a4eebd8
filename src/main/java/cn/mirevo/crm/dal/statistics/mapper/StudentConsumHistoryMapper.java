package cn.mirevo.crm.dal.statistics.mapper;

import cn.mirevo.crm.dal.statistics.dto.OrderStatisticsReq;
import cn.mirevo.crm.dal.statistics.entity.StudentConsumHistory;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

/**
 * 用户消费历史订单表 Mapper 接口
 */
public interface StudentConsumHistoryMapper extends BaseMapper<StudentConsumHistory> {

    /**
     * 消费历史订单核对-查询列表
     * @param req orderStatisticsReq
     * @return list
     */
    List<StudentConsumHistory> queryList(OrderStatisticsReq req);

    /**
     * 消费历史订单核对-查询列表总数
     * @param req orderStatisticsReq
     * @return int
     */
    Integer countList(OrderStatisticsReq req);
}
