/*
 * Maps one row of the course_resource table to a MyBatis-Plus entity, with Lombok generating
 * accessors, equals, hashCode, toString, both constructors and a builder.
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
@AllArgsConstructor
@NoArgsConstructor
@Builder
@TableName("course_resource")
public class CourseResource {

    /**
     * Filled by the database's auto-increment; leave it null when inserting.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    @Column(name = "course_id")
    private Integer courseId;

    @Column(name = "course_type")
    private String courseType;

    @Column(name = "res_type")
    private String resType;

    @Column(name = "res_content")
    private String resContent;

    private String status;

    /**
     * Both timestamps are plain Integer values, not date types.
     */
    @Column(name = "gmt_create")
    private Integer gmtCreate;

    @Column(name = "gmt_modify")
    private Integer gmtModify;

    private String ext;

    @Column(name = "res_key")
    private String resKey;

    private String title;

    private String description;

    @Column(name = "time_stamp")
    private Integer timeStamp;

    @Column(name = "file_key")
    private String fileKey;
}
