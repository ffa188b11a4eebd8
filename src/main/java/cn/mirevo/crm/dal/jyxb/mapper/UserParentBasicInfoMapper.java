/*
 * Looks up parent records in the "jiayouxueba" data source by free query text, by mobile, by ids,
 * or by both together. It can also return only mobile numbers, one at a time or as an id-to-mobile
 * map.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.jyxb.entity.UserParentBasicInfo;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface UserParentBasicInfoMapper extends BaseMapper<UserParentBasicInfo> {

    /**
     * The argument is bound as "query", not "mobile", so the statement must refer to #{query}; a
     * Set result drops duplicate ids.
     */
    Set<Long> queryByQuery(@Param("query") String mobile);

    List<UserParentBasicInfo> queryByMobilesOrIds(@Param("mobiles") Collection<String> mobiles,
        @Param("ids") Collection<Long> ids);

    /**
     * Single-row select: the result is null when nothing matches, and MyBatis throws
     * TooManyResultsException when more than one row comes back.
     */
    UserParentBasicInfo selectByMobile(@Param("mobile")String mobile);

    @MapF2F
    Map<Long, String> getMobileByIds(@Param("studentIds") Collection<Long> studentIds);

    String getMobile(@Param("id") Long id);
}
