/*
 * Carries the filters and paging settings for a booked-course list query: student number, mobile
 * number, booked time range, course type, attendance, warning and validity states, and the sales
 * identifier. Lombok's @Data generates the accessors.
 */
package cn.mirevo.crm.common.service.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class CrmBookCourseListReqDto implements Serializable {
    private static final long serialVersionUID = 66796153486813L;
    /**
     * 学生编号
     */
    private String leadsNum;
    /**
     * 手机号
     */
    private String leadsMobile;
    /**
     * 预约上课开始时间
     */
    private Date bookCourseStartTime;
    /**
     * 预约上课结束时间
     */
    private Date bookCourseEndTime;
    /**
     * 预约课程的类型
     */
    private Integer courseType;

    /**
     * 预约上课的状态
     */
    private Integer attendCourseStatus;
    /**
     * 预约报警的状态
     */
    private Integer warnStatus;
    /**
     * 销售id
     */
    private String customerNum;

    /**
     * 课程是否有效
     */
    private Integer courseEffective;

    /**
     * Paging settings sent with the filters, using the PageDto type from the sqlbuilder library.
     */
    private PageDto pageDto;

}
