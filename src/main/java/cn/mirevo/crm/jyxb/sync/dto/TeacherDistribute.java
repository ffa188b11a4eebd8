package cn.mirevo.crm.jyxb.sync.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * @Description 老师分配池表 t_teacher_distribution 的一行（binlog）
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeacherDistribute {

    /**
     * 老师姓名
     */
    private String name;

    /**
     * 老师手机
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
     * 来源渠道id
     */
    @JsonAlias("source_id")
    private Integer sourceId;

    /**
     * 进入时间（秒）
     */
    @JsonAlias("gmt_create")
    private Long gmtCreate;

    /**
     * 更新时间（秒）
     */
    @JsonAlias("gmt_modify")
    private Long gmtModify;
}
