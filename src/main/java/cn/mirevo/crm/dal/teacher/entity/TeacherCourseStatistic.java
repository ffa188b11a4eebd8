/*
 * Holds one row of per-teacher course statistics from the teacher_course_statistic table: latest
 * and total course prices, course counts, the weekly public trial-lesson quota and usage, student
 * counts by status, and the appraisal count. MyBatis-Plus binds the class to the table through
 * @TableName. Lombok generates accessors, a builder and both constructors, so a row can be built
 * with the builder or filled field by field.
 */
package cn.mirevo.crm.dal.teacher.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("teacher_course_statistic")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TeacherCourseStatistic {
    /**
     * The id is generated by the database on insert (IdType.AUTO), so leave it null when building
     * a new row.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String num;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "teacher_id")
    private Long teacherId;

    @Column(name = "scholar_id")
    private Long scholarId ;
    /**
     * 最新课程费用(如有多门，取最后一节)
     */
    @Column(name = "latest_course_price")
    private Integer latestCoursePrice;

    /**
     * 最新课程时间
     */
    @Column(name = "latest_course_time")
    private Date latestCourseTime;

    /**
     * 课程个数
     */
    @Column(name = "course_count")
    private Integer courseCount;

    /**
     * 总价
     */
    @Column(name = "total_course_price")
    private Integer totalCoursePrice;

    /**
     * 累计公共试听课次数
     */
    @Column(name = "total_free_lesson_count")
    private Integer totalFreeLessonCount;

    /**
     * 当周允许的公共试听课程次数
     */
    @Column(name = "week_allow_free_lesson_count")
    private Integer weekAllowFreeLessonCount;

    /**
     * 当周已经消耗的公共试听课程次数
     */
    @Column(name = "week_free_lesson_count")
    private Integer weekFreeLessonCount;

    /**
     * 所有学员数(含历史)
     */
    @Column(name = "total_student_count")
    private Integer totalStudentCount;

    /**
     * 充值学员数
     */
    @Column(name = "recharge_student_count")
    private Integer rechargeStudentCount;

    /**
     * 流失学员数
     */
    @Column(name = "danger_student_count")
    private Integer dangerStudentCount;

    /**
     * 退费学员数
     */
    @Column(name = "refund_student_count")
    private Integer refundStudentCount;

    /**
     * 评价数
     */
    @Column(name = "appraise_count")
    private Integer appraiseCount;

    /**
     * Both timestamps use java.util.Date, and this class never sets them itself.
     */
    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;

    /**
     * The deletion marker is an Integer flag rather than a boolean, and this class attaches no
     * MyBatis-Plus logic-delete annotation to it.
     */
    @Column(name = "is_deleted")
    private Integer isDeleted;
}
