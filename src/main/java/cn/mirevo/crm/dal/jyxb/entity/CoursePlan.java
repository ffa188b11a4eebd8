/*
 * Maps one course_plan row to a Lombok data object that can be made with the builder or filled by
 * setters. Teacher, grade and subject are numeric ids, price is a Double in yuan, and the start
 * and end times are Long counts of seconds rather than Date values.
 */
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
 * 课程
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("course_plan")
public class CoursePlan {

    /**
     * The database assigns this key on insert (IdType.AUTO), so leave it null when building a new
     * course.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 课程名称
     */
    private String title;

    /**
     * 课程类型
     */
    @Column(name = "course_type")
    private String courseType;

    /**
     * 老师id
     */
    private Long teacher;

    /**
     * 年级
     */
    private Long grade;

    /**
     * 科目
     */
    private Long subject;

    /**
     * 价格(元)
     */
    private Double price;

    /**
     * 开始时间(秒)
     */
    @Column(name = "start_time")
    private Long startTime;

    /**
     * 结束时间(秒)
     */
    @Column(name = "end_time")
    private Long endTime;
}
