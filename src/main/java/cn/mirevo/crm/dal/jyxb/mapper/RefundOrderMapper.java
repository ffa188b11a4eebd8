/*
 * RefundOrder mapper that pairs a count with a paged entity list over the same startTime/endTime
 * window, so a caller can size its pages from the count.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.RefundOrder;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface RefundOrderMapper extends BaseMapper<RefundOrder> {
    Integer countSuccess(@Param("startTime") Long startTime, @Param("endTime") Long endTime);

    List<RefundOrder> querySuccess(@Param("startTime") Long startTime, @Param("endTime") Long endTime,@Param("start") Integer start,@Param("pageSize") Integer pageSize);

}
