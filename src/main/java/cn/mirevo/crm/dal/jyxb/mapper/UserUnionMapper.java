/*
 * Selects union records from the "jiayouxueba" data source, filtered by one type value and a set
 * of org ids.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.UserUnion;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface UserUnionMapper extends BaseMapper<UserUnion> {

    /**
     * The type is a primitive int, so it can never be null; the ids are bound as "orgIds".
     */
    List<UserUnion> queryByTypeAndIds(@Param("type") int type, @Param("orgIds")Collection<Long> orgIds);
}
