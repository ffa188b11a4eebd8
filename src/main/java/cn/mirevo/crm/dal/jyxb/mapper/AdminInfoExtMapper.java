/*
 * Mapper for AdminInfoExt rows: generic CRUD comes from BaseMapper, plus one lookup that returns
 * an Integer-to-String map for a collection of Long user ids.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.jyxb.entity.AdminInfoExt;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface AdminInfoExtMapper extends BaseMapper<AdminInfoExt> {
    @MapF2F
    Map<Integer, String> selectJobTitleByUerIds(@Param("userIds") Collection<Long> userIds);
}
