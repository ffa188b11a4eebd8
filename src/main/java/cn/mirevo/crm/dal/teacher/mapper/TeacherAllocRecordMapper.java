package cn.mirevo.crm.dal.teacher.mapper;

import cn.mirevo.crm.dal.teacher.entity.TeacherAllocRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Does not extend BaseMapper, so these two XML-backed statements are all it offers.
 */
public interface TeacherAllocRecordMapper {
    /**
     * 批量插入
     * @param recordList 记录
     */
    void batchInsert(@Param("list") List<TeacherAllocRecord> recordList);

    /**
     * 查询老师操作记录
     *
     * @param teacherId teacherId
     * @return 记录
     */
    List<TeacherAllocRecord> selectByTeacherId(@Param("teacherId") Long teacherId);
}
