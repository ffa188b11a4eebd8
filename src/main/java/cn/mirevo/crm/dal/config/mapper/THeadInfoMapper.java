package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.config.entity.THeadInfo;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * <p>
 * 配置表头 Mapper 接口
 * </p>
 *
 */
public interface THeadInfoMapper extends BaseMapper<THeadInfo> {

}
