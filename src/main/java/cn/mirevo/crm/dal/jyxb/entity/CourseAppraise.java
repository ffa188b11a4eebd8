package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 课程评价表实体类
 */
@TableName(value = "course_appraise")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CourseAppraise {

    /**
     * 主键
     */
    @TableId(value = "id", type= IdType.AUTO)
    private Long id;

    /**
     * 课程ID
     */
    @Column(name = "course_id")
    private Long courseId;

    /**
     * 评分
     */
    private Integer score;

    /**
     * 评语
     */
    private String message;

    /**
     * 评价时间
     */
    @Column(name = "gmt_appraise")
    private Long gmtAppraise;

    /**
     * 评价项ID
     */
    @Column(name = "item_ids")
    private String itemIds;

    /**
     * 是否为线上评价
     */
    @Column(name = "b_online")
    private Integer bOnline;

    /**
     * 课程类型
     */
    @Column(name = "course_type")
    private String courseType;

    /**
     * 老师ID
     */
    @Column(name = "teacher_id")
    private Long teacherId;

    /**
     * 学生ID
     */
    @Column(name = "student_id")
    private Long studentId;

    /**
     * 父课程ID
     */
    @Column(name = "parent_course_id")
    private Long parentCourseId;

    /**
     * 是否删除
     */
    @Column(name = "is_delete")
    private Integer isDelete;
}
