/*
 * LiveCoursePromotion mapper that adds one lookup returning a single entity for a course id, a
 * student id and a course type string, next to the inherited CRUD.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.LiveCoursePromotion;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

@DS("jiayouxueba")
public interface LiveCoursePromotionMapper extends BaseMapper<LiveCoursePromotion> {
    LiveCoursePromotion selectByCourseIdAndStudentId(@Param("courseId") Long courseId, @Param("studentId") Long studentId,@Param("courseType") String courseType);
}
