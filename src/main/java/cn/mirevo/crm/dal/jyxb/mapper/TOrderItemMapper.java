/*
 * TOrderItem mapper with no methods of its own beyond inherited BaseMapper CRUD.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.TOrderItem;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

@DS("jiayouxueba")
public interface TOrderItemMapper extends BaseMapper<TOrderItem> {
}
