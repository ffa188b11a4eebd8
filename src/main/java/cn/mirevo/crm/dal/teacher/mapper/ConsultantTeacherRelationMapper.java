package cn.mirevo.crm.dal.teacher.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.dto.teacher.TeacherCallCountDto;
import cn.mirevo.crm.dal.teacher.entity.ConsultantTeacherRelation;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * 顾问老师绑定关系表
 */
public interface ConsultantTeacherRelationMapper extends BaseMapper<ConsultantTeacherRelation> {
    /**
     * Backed by an XML statement with this id, not by BaseMapper. Returns the number of rows
     * deleted, so 0 means the id was unknown.
     */
    int deleteByPrimaryKey(Long id);

    int insertSelective(ConsultantTeacherRelation record);

    /**
     * Returns null when no row matches. If the statement yields more than one row, MyBatis throws
     * TooManyResultsException.
     */
    ConsultantTeacherRelation selectByPrimaryKey(Long id);

    /**
     * Both updates return the number of rows changed, so 0 means no row matched.
     */
    int updateByPrimaryKeySelective(ConsultantTeacherRelation record);

    int updateByPrimaryKey(ConsultantTeacherRelation record);

    /**
     * 查询最近排课记录
     * @param userId 用户id
     * @param bizId 业务线id
     * @param limit 限制条数
     * @return 老师id列表
     */
    Set<Long> queryRecentArrangedTeacher(@Param("userId") Long userId,
                                         @Param("bizId") Long bizId,
                                         @Param("limit") Integer limit);

    /**
     * 根据老师和排课记录 拼装老师跟进信息
     *
     * @param bizId               bizId
     * @param callSuccessCountStart 跟进排课次数start
     * @param callSuccessCountEnd 跟进排课次数end
     * @return 老师跟进信息
     */
    List<TeacherCallCountDto> statisticByCallSuccessCount(@Param("bizId") Long bizId,
                                                          @Param("callSuccessCountStart") Integer callSuccessCountStart,
                                                          @Param("callSuccessCountEnd") Integer callSuccessCountEnd);

    /**
     * Shares TeacherCallCountDto with statisticByCallSuccessCount, so changing that DTO affects
     * both result mappings.
     */
    List<TeacherCallCountDto> statisticByTeacherIds(@Param("bizId") Long bizId,
                                                    @Param("teacherIds") Set<Long> teacherIds);

    /**
     * 查询顾问绑定的老师
     *
     * @param userId     用户id
     * @param isArrange  是否已排课 0 否 1 是 不填查询全部
     * @return 老师id列表
     */
    Set<Long> selectTeacherIdsByUserId(@Param("userId") Long userId,
                                       @Param("isArrange") Integer isArrange);

    /**
     * 根据老师id和用户id，判断顾问是否收藏老师
     *
     * @param teacherIds 老师id
     * @param userId   用户id
     * @return 是否收藏
     */
    @MapF2F
    Map<Long, Integer> selectIsCollectByTeacherIds(@Param("teacherIds") Collection<Long> teacherIds,
        @Param("userId") Long userId);

}
