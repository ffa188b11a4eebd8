/*
 * TOrder mapper that adds a lookup returning one entity for a Long order id, alongside the
 * inherited BaseMapper CRUD.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.TOrder;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface TOrderMapper extends BaseMapper<TOrder> {
    TOrder queryByOrderId(@Param("orderId") Long orderId);
}
