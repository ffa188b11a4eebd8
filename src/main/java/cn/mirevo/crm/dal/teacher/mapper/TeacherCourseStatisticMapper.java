package cn.mirevo.crm.dal.teacher.mapper;

import cn.mirevo.crm.dal.teacher.entity.TeacherCourseStatistic;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 老师授课排课统计信息表
 */
public interface TeacherCourseStatisticMapper extends BaseMapper<TeacherCourseStatistic> {
    /**
     * 根据老师id获取信息
     * @param bizId 业务线id
     * @param teacherId 老师id
     * @return 实体信息
     */
    TeacherCourseStatistic getByTeacherId(@Param("bizId") Long bizId,@Param("teacherId") Long teacherId);

    /**
     * 批量更新老师的授课排课统计
     * @param list 数据
     */
    void batchUpdate(@Param("list") List<TeacherCourseStatistic> list);

    /**
     * 批量插入老师的授课排课统计
     * @param list 数据
     */
    void batchInsert(@Param("list") List<TeacherCourseStatistic> list);
}
