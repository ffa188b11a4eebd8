/*
 * Maps a t_teacher_distribution row, an entry in a pool of teachers. It holds the name, mobile,
 * grade and subject, a source id, and the creation and modification times in seconds. Unlike
 * CoursePlan, grade and subject are stored as strings here.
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
 * 老师分配池
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("t_teacher_distribution")
public class TTeacherDistribution {

    /**
     * The database generates this key on insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 姓名
     */
    private String name;

    /**
     * The mobile is kept as a String, so leading zeros and formatting characters are not lost.
     */
    private String mobile;

    /**
     * 年级
     */
    private String grade;

    /**
     * 科目
     */
    private String subject;

    /**
     * 来源
     */
    @Column(name = "source_id")
    private Integer sourceId;

    /**
     * 创建时间(秒)
     */
    @Column(name = "gmt_create")
    private Long gmtCreate;

    /**
     * 修改时间(秒)
     */
    @Column(name = "gmt_modify")
    private Long gmtModify;
}
