package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.leads.entity.LeadsWeworkBindingRel;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * 线索与企微成员绑定关系 Mapper 接口
 */
public interface LeadsWeworkBindingRelMapper extends BaseMapper<LeadsWeworkBindingRel> {
}
