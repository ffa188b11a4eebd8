/*
 * Holds one row of the my_course_record table, tying a student to a course with subject, grade,
 * teacher, progress, time range and status fields; Lombok generates accessors, equals/hashCode, a
 * builder and both constructors.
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

@Data
@Builder
@TableName("my_course_record")
@NoArgsConstructor
@AllArgsConstructor
public class MyCourseRecord {

    /**
     * With AUTO the database assigns the key, so leave id null on insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    @Column(name = "course_id")
    private Long courseId;

    @Column(name = "course_type")
    private String courseType;

    @Column(name = "subject_id")
    private Long subjectId;

    @Column(name = "student_id")
    private Integer studentId;

    @Column(name = "grade_id")
    private Long gradeId;

    /**
     * Both times are plain Long numbers that callers must set; nothing here fills them.
     */
    @Column(name = "gmt_create")
    private Long gmtCreate;

    @Column(name = "gmt_modify")
    private Long gmtModify;

    @Column(name = "is_comment")
    private Integer isComment;

    /**
     * Every field is a boxed type, so any unset value, progress included, stays null.
     */
    @Column(name = "study_progress")
    private Double studyProgress;

    @Column(name = "study_item_set")
    private String studyItemSet;

    /** 报名类型 */
    @Column(name = "register_type")
    private Integer registerType;

    @Column(name = "note_status")
    private String noteStatus;

    @Column(name = "note_flag")
    private Integer noteFlag;

    @Column(name = "pay_type")
    private String payType;

    @Column(name = "start_time")
    private Long startTime;

    @Column(name = "end_time")
    private Long endTime;

    private String status;

    @Column(name = "teacher_id")
    private Long teacherId;

    @Column(name = "parent_course_id")
    private Long parentCourseId;

    @Column(name = "record_status")
    private String recordStatus;

    private String title;
 
    @Column(name = "course_phase_type")
    private Integer coursePhaseType;

    @Column(name = "end_status")
    private Integer endStatus;

    @Column(name = "is_play_back")
    private Integer isPlayBack;

    private String ext;

    @Column(name = "teach_duration_type")
    private String teachDurationType;
}
