/*
 * CourseAppraise mapper that adds one grouped count over a time window to the inherited BaseMapper
 * CRUD; the result is a map from one Long to another rather than a list of entities.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.jyxb.entity.CourseAppraise;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Map;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface CourseAppraiseMapper extends BaseMapper<CourseAppraise> {
    /**
     * 根据课程id分组统计
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return map
     *         key:课程id
     *         value:数量
     */
    @MapF2F
    Map<Long,Long> selectCount(@Param("startTime")Long startTime,@Param("endTime")Long endTime);
}
