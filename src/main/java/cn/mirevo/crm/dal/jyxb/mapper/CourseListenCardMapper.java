/*
 * CourseListenCard mapper that pairs a count with a paged entity list over the same
 * startTime/endTime window, so the count can size the pages that querySuccess reads.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.CourseListenCard;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface CourseListenCardMapper extends BaseMapper<CourseListenCard> {

    Integer countSuccess(@Param("startTime") Long startTime, @Param("endTime") Long endTime);

    /**
     * start and pageSize are primitive ints and cannot be null, unlike the boxed Long time bounds.
     */
    List<CourseListenCard> querySuccess(@Param("startTime") Long startTime, @Param("endTime") Long endTime, @Param("start") int start, @Param("pageSize") int pageSize);
}
