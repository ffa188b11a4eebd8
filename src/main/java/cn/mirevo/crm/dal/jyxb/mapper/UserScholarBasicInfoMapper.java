/*
 * Reads teacher records from the "jiayouxueba" data source, either as entities by id or by mobile,
 * or as an id-to-mobile map.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.jyxb.entity.UserScholarBasicInfo;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface UserScholarBasicInfoMapper extends BaseMapper<UserScholarBasicInfo> {

    List<UserScholarBasicInfo> queryByIds(Collection<Long> teacherIds);

    /**
     * Single-row select: the result is null when no row matches.
     */
    UserScholarBasicInfo selectByMobile(@Param("mobile")String mobile);

    @MapF2F
    Map<Long, String> getMobileByIds(@Param("teacherIds") Collection<Long> teacherIds);
}
