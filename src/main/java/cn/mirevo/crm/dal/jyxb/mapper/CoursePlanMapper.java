/*
 * CoursePlan mapper that adds a bulk fetch by a collection of Long ids to the inherited BaseMapper
 * CRUD and returns the matching entities as a list.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.CoursePlan;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface CoursePlanMapper extends BaseMapper<CoursePlan> {
    List<CoursePlan> queryByIds(@Param("ids") Collection<Long> ids);
}
