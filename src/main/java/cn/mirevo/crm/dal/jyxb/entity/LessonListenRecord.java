/*
 * Holds one row of the lesson_listen_record table as a plain data object mapped by MyBatis-Plus.
 * Lombok generates its accessors, equals, hashCode, toString, a builder and two constructors: one
 * with no arguments and one with all fields.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.persistence.Column;

@TableName("lesson_listen_record")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LessonListenRecord {
    /**
     * Left null on insert, the id is assigned by database auto-increment and written back into
     * this object.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    @Column(name = "lesson_id")
    private Integer lessonId;
    @Column(name = "course_id")
    private Long courseId;
    @Column(name = "student_id")
    private Integer studentId;
    @Column(name = "room_id")
    private String roomId;
    @Column(name = "grade_id")
    private Integer gradeId;
    @Column(name = "subject_id")
    private Integer subjectId;
    private String status;
    private String source;
    private Long heartbeat;
    @Column(name = "start_time")
    private Long startTime;
    @Column(name = "end_time")
    private Long endTime;
    /**
     * Money fields are Double wrappers, so unset amounts stay null rather than zero.
     */
    private Double price;
    @Column(name = "total_fee")
    private Double totalFee;
    @Column(name = "deal_charge")
    private Double dealCharge;
    @Column(name = "scholar_get")
    private Double scholarGet;
    @Column(name = "scholar_deal_charge")
    private Double scholarDealCharge;
    @Column(name = "gmt_create")
    private Long gmtCreate;
    @Column(name = "gmt_modify")
    private Long gmtModify;
    @Column(name = "teacher_id")
    private Integer teacherId;
    @Column(name = "course_type")
    private String courseType;
    @Column(name = "pay_status")
    private Integer payStatus;
    @Column(name = "listen_type")
    private Integer listenType;
    @Column(name = "sub_course_id")
    private Long subCourseId;
    private String ext;
    @Column(name = "make_up_flag")
    private Integer makeUpFlag;
}
