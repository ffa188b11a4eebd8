package cn.mirevo.crm.dal.book.mapper;

import cn.mirevo.crm.dal.book.entity.CourseFollowRelate;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 课程跟进记录关联类目mapper
 *
 */
public interface CourseFollowRelateMapper {

    /**
     * 批量插入课程跟进类目
     * @param list 需要插入的数据
     */
    void batchInsertCourseFollowRelate(@Param("list") List<CourseFollowRelate> list);

    /**
     * 根据课程跟进记录id查询对应的课程类目信息
     * @param bizId 业务线Id
     * @param courseId 课程id
     * @param followId 跟进记录id
     * @return 课程跟进记录关联课程信息
     */
    List<CourseFollowRelate> queryByCourseFollowId(@Param("bizId") Long bizId,
                                                   @Param("courseId") Long courseId,
                                                   @Param("courseFollowId") Long followId);
}
