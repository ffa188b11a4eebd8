/*
 * Maps user ids to their role names, read through the "jiayouxueba" data source.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.annotations.MapF2L;
import cn.mirevo.crm.dal.jyxb.entity.UserRoleRela;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface UserRoleRelaMapper extends BaseMapper<UserRoleRela> {

    @MapF2L
    Map<Long, List<String>> queryRoleNameByUserIds(@Param("userIds") Collection<Long> userIds);
}
