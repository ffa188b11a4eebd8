/*
 * Carries the filters for a teacher list search as a Lombok @Data bean, which generates getters,
 * setters, equals, hashCode and toString.
 */
package cn.mirevo.crm.teacher.dto.req;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class TeacherSearchListReq {

    /**
     * 昵称
     */
    private String nickname;
    /**
     * 手机号
     */
    private String mobile;
    /**
     * 年级
     */
    private Long grade;
    /**
     * 科目
     */
    private Long subject;

    /**
     * 区域
     */
    private Long areaCode;


    /**
     * 注册状态
     */
    private Integer registerStatus;

    /**
     * Lower bound of a last-course time window paired with lastCourseEndTime; each bound is set
     * independently.
     */
    private Date lastCourseStartTime;

    private Date lastCourseEndTime;

    private Date createStartTime;

    private Date createEndTime;

    /**
     * 回访次数
     */
    private Integer callCountStart;

    /**
     * Upper bound paired with callCountStart.
     */
    private Integer callCountEnd;

    /**
     * 点评次数
     */
    private Integer appraiseCountStart;

    /**
     * Upper bound paired with appraiseCountStart.
     */
    private Integer appraiseCountEnd;

    /**
     * 停课状态
     */
    private Integer suspendStatus;

    /**
     * 老师标签
     */
    private List<String> tagIds;

    public void validate() {
    }



}
