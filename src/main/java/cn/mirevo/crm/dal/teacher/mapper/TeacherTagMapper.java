/*
 * Persists teacher tags through MyBatis-Plus BaseMapper, primary-key methods and a bulk insert.
 */
package cn.mirevo.crm.dal.teacher.mapper;

import cn.mirevo.crm.dal.teacher.entity.TeacherTag;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface TeacherTagMapper extends BaseMapper<TeacherTag> {
    int deleteByPrimaryKey(Long id);

    @Override
    int insert(TeacherTag record);

    int insertSelective(TeacherTag record);

    TeacherTag selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(TeacherTag record);

    int updateByPrimaryKey(TeacherTag record);

    void batchInsert(@Param("teacherTags") List<TeacherTag> teacherTagList);
}
