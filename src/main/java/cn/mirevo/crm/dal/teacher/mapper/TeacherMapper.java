package cn.mirevo.crm.dal.teacher.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.dto.teacher.TeacherQuery;
import cn.mirevo.crm.dal.dto.teacher.TeacherQueryParam;
import cn.mirevo.crm.dal.teacher.dto.TeacherAlloc;
import cn.mirevo.crm.dal.teacher.entity.Teacher;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.github.pagehelper.Page;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 老师表
 */
public interface TeacherMapper extends BaseMapper<Teacher> {
    /**
     * 老师信息查询count
     */
    Long teacherQueryCount(TeacherQuery query);

    /**
     * 老师信息查询
     */
    List<Teacher> teacherQuery(TeacherQuery query);

    /**
     * Ids with no row are simply absent, so the list can be shorter than teacherIds.
     */
    List<Teacher> querySimpleInfoByIds(@Param("teacherIds") Collection<Long> teacherIds);

    /**
     * 通过手机号查询老师id
     * @param bizId 业务线Id
     * @param mobiles 手机号列表
     * @return 手机号与老师id的映射
     */
    @MapF2F
    Map<String, Long> selectIdsByMobiles(@Param("bizId") Long bizId, @Param("mobiles") Collection<String> mobiles);

    /**
     * 通过手机号查询老师id
     *
     * @param bizId  业务线Id
     * @param mobile 手机号
     * @return 老师id
     */
    Long selectIdByMobile(@Param("bizId") Long bizId, @Param("mobile") String mobile);

    /**
     * 根据手机号查询老师
     * @param mobile 手机号
     * @return null or teacher
     */
    Teacher selectByMobile(@Param("mobile") String mobile);

    /**
     * Takes the same teacherIds binding as querySimpleInfoByIds. Which columns each fills is set
     * by its own XML statement.
     */
    List<Teacher> selectByIds(@Param("teacherIds") Collection<Long> teacherIds);

    /**
     * 老师信息查询count
     */
    Long globalTeacherQueryCount(TeacherQuery query);

    /**
     * 老师信息查询
     */
    List<Teacher> globalTeacherQuery(TeacherQuery query);

    /**
     * Matches on teacher numbers, not ids. Numbers with no row are absent from the result.
     */
    List<Teacher> selectByTeacherNums(@Param("teacherNums") Collection<String> teacherNums);

    /**
     * Returns nothing, so callers cannot tell how many rows the batch changed. The list binds as
     * teacherAllocList.
     */
    void batchUpdateBindingInfo(@Param("teacherAllocList") List<TeacherAlloc> teacherAllocList);

    /**
     * 根据老师Num获取老师id
     *
     * @param teacherNum 老师num
     * @return 老师id
     */
    Long selectIdByNum(@Param("teacherNum") String teacherNum);

    /**
     * 根据查询参数分页查询老师信息
     *
     * @param queryParam 查询参数
     * @return 老师列表
     */
    Page<Teacher> selectByQueryParam(TeacherQueryParam queryParam);
}
