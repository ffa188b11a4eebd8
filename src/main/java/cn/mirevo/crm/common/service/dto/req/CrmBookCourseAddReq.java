/*
 * Request body for adding a live-course booking, with getters, setters, equals and hashCode
 * generated by Lombok's @Data; slot times come either as a nested list of recurring slot groups or
 * as a flat list of single slots.
 */
package cn.mirevo.crm.common.service.dto.req;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 预约直播/复用参数
 */
@Data
public class CrmBookCourseAddReq implements Serializable {
    /**
     * Fixed so serialized instances stay readable after field changes; changing it breaks
     * deserializing older copies.
     */
    private static final long serialVersionUID = 6478682566758038196L;
    /**
     * 课程类型
     */
    private Integer courseType;

    private String leadsNum;

    private String customerNum;

    private Long gradeId;

    private Long subjectId;

    /**
     * 老师id
     */
    private String teacherId;

    /**
     * 预约类型
     */
    private Integer courseBookType;

    /**
     * 价格
     */
    private Long coursePrice;

    /**
     * 课程id
     */
    private Long courseId;

    /**
     * 预约模式
     */
    private Integer courseBookPattern;

    /**
     * 循环的时间
     */
    private List<List<BookCourseDateDto>> circularBookTimes;

    /**
     * 单次的时间
     */
    private List<BookCourseDateDto> bookCourseTimes;

}
