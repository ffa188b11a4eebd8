/*
 * Reads admin user records from the "jiayouxueba" data source: all of them, a chosen set by id, or
 * a Long-to-Long map looked up by belongIds.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.jyxb.entity.UserAdminInfo;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface UserAdminInfoMapper extends BaseMapper<UserAdminInfo> {

    List<UserAdminInfo> list();

    @MapF2F
    Map<Long, Long> queryLeadsIds(@Param("belongIds") Collection<Long> belongIds);

    List<UserAdminInfo> queryByIds(@Param("ids") Collection<Long> ids);
}
