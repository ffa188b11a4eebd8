/*
 * GoodsInfo CRUD mapper; alone among these mappers, its data source key is jiayouxuebaGoods.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.GoodsInfo;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

@DS("jiayouxuebaGoods")
public interface GoodsInfoMapper extends BaseMapper<GoodsInfo> {
}
