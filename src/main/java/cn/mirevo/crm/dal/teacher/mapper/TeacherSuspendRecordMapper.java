/*
 * Reads and writes teacher suspension records on top of MyBatis-Plus BaseMapper CRUD. Besides
 * primary-key access, it offers a SuspendQuery count and list pair sharing one filter, and lookups
 * scoped by business line id: the latest record for one teacher, a per-teacher Integer map keyed
 * by teacher id under @MapF2F, and a Set<Long> for several teachers.
 */
package cn.mirevo.crm.dal.teacher.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.dto.teacher.SuspendQuery;
import cn.mirevo.crm.dal.teacher.entity.TeacherSuspendRecord;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface TeacherSuspendRecordMapper extends BaseMapper<TeacherSuspendRecord> {
    int deleteByPrimaryKey(Long id);

    @Override
    int insert(TeacherSuspendRecord record);

    int insertSelective(TeacherSuspendRecord record);

    TeacherSuspendRecord selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(TeacherSuspendRecord record);

    int updateByPrimaryKeyWithBLOBs(TeacherSuspendRecord record);

    int updateByPrimaryKey(TeacherSuspendRecord record);

    /**
     * 查询停课记录次数
     */
    Long queryCount(SuspendQuery query);

    /**
     * 查询停课记录记录
     */
    List<TeacherSuspendRecord> query(SuspendQuery query);

    /**
     * Both arguments are bound by name, so the SQL reads teacherId and bizId; callers pass
     * teacherId first here, the reverse of selectSuspendCountByTeacherIds.
     */
    TeacherSuspendRecord selectLatestByTeacherId(@Param("teacherId") Long teacherId,
                                                 @Param("bizId") Long bizId);

    @MapF2F
    Map<Long, Integer> selectSuspendCountByTeacherIds(@Param("bizId") Long bizId,
                                                      @Param("teacherIds") Set<Long> teacherIds);

    /**
     * 查询老师最新停课或者回退时间
     *
     * @param teacherIds 老师id
     * @param bizId      业务线id
     * @return 历史操作时间
     */
    Set<Long> selectLatestByTeacherIds(@Param("teacherIds") Set<Long> teacherIds,
                                       @Param("bizId") Long bizId);
}
