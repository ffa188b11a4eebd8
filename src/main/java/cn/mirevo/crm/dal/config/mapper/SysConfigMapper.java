package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.config.entity.SysConfig;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * <p>
 * CRM系统的一些配置 Mapper 接口
 * </p>
 *
 */
public interface SysConfigMapper extends BaseMapper<SysConfig> {

}
