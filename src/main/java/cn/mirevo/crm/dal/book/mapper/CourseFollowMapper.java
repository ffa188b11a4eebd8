package cn.mirevo.crm.dal.book.mapper;

import cn.mirevo.crm.dal.book.entity.CourseFollow;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 课程跟进记录mapper
 *
 */
public interface CourseFollowMapper {

    /**
     * 根据课程id查询课程跟进记录列表
     * @param bizId 业务线
     * @param courseId 课程id
     * @return 结果列表
     */
    List<CourseFollow> queryFollowListByCourseId(@Param("bizId") Long bizId,
                                                 @Param("courseId") Long courseId);

    /**
     * 根据课程id集合查询课程跟进记录列表
     * @param bizId 业务线
     * @param courseIds 课程id集合
     * @return 结果列表
     */
    List<CourseFollow> queryFollowListByCourseIds(@Param("bizId") Long bizId,
                                                 @Param("courseIds") Collection<Long> courseIds);

    /**
     * 插入课程跟进记录
     * @param courseFollow 跟进记录
     */
    void insertCourseFollow(@Param("courseFollow") CourseFollow courseFollow);

    /**
     * 根据课程id查询课程的跟进记录
     * @param bizId 业务线id
     * @param courseId 课程id
     * @return 跟进记录
     */
    CourseFollow queryFollowReviewByCourseId(@Param("bizId") Long bizId,
                                                    @Param("courseId") Long courseId);

}
