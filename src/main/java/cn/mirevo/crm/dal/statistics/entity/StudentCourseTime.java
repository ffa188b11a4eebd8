/*
 * Entity for one row of the student_course_time table: a course-duration record tied to a
 * business, a bound user, a leads entry, a teacher, a course type and an extension data id.
 */
package cn.mirevo.crm.dal.statistics.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the accessors, equals/hashCode, a builder and both the no-argument and the
 * all-argument constructors.
 */
@Data
@TableName(value = "student_course_time")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StudentCourseTime {
    /**
     * The database assigns the key by auto-increment, so builders should leave it null before an
     * insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    /**
     * 绑定用户Id
     */
    @Column(name = "binding_user_id")
    private Long bindingUserId;

    /**
     * 线索Id
     */
    @Column(name = "leads_id")
    private Long leadsId;

    /**
     * 授课老师id
     */
    @Column(name = "teacher_id")
    private Long teacherId;

    /**
     * 时长
     */
    private Integer duration;
    /**
     * 课程类型
     */
    @Column(name = "course_type")
    private Integer courseType;

    /**
     * 拓展数据id
     */
    @Column(name = "ext_data_id")
    private Long extDataId;
    /**
     * 创建时间
     */
    @Column(name = "create_time")
    private Date createTime;
}
