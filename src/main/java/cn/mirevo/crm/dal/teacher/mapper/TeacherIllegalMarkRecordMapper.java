/*
 * Reads and writes teacher illegal-mark records, with generic CRUD from MyBatis-Plus BaseMapper
 * plus primary-key methods; queryCount and query take the same IllegalMarkQuery, so one filter
 * gives both a total and the matching rows.
 */
package cn.mirevo.crm.dal.teacher.mapper;

import cn.mirevo.crm.dal.dto.teacher.IllegalMarkQuery;
import cn.mirevo.crm.dal.teacher.entity.TeacherIllegalMarkRecord;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

public interface TeacherIllegalMarkRecordMapper extends BaseMapper<TeacherIllegalMarkRecord> {
    int deleteByPrimaryKey(Long id);

    /**
     * Returns the affected row count, like the BaseMapper insert it overrides.
     */
    @Override
    int insert(TeacherIllegalMarkRecord record);

    int insertSelective(TeacherIllegalMarkRecord record);

    TeacherIllegalMarkRecord selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(TeacherIllegalMarkRecord record);

    int updateByPrimaryKey(TeacherIllegalMarkRecord record);

    /**
     * 查询标记次数
     */
    Long queryCount(IllegalMarkQuery query);

    /**
     * 查询标记记录
     */
    List<TeacherIllegalMarkRecord> query(IllegalMarkQuery query);
}
