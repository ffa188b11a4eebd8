package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.config.entity.LeadsConfigDetail;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * <p>
 * 字段列表与详情展示配置 Mapper 接口
 * </p>
 *
 */
public interface LeadsConfigDetailMapper extends BaseMapper<LeadsConfigDetail> {

}
