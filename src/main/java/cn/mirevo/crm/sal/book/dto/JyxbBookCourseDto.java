/*
 * Request parameters for booking courses, bound by Jackson: @JsonProperty maps the snake_case JSON
 * keys onto the fields, so subject and grade arrive as ids. Booking times come either as a flat
 * list of durations or, under cycle_duration, as a list of per-week slot lists, with step giving
 * the number of cycles. Lombok @Data generates the accessors that Jackson uses.
 */
package cn.mirevo.crm.sal.book.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import java.util.List;

/**
 * 预约课程的请求参数
 */
@Data
public class JyxbBookCourseDto {
    /**
     * 用户id
     */
    @JsonProperty("user_id")
    private Long userId;
    /**
     * 用户类型 0 学生, 1 老师
     */
    @JsonProperty("user_type")
    private Integer userType;

    /**
     * 当用户类型为老 师时, peer_id将会是学生id
     */
    @JsonProperty("peer_id")
    private Long peerId;
    /**
     * peer_type将会为0, peer 为学 生
     */
    @JsonProperty("peer_type")
    private Integer peerType;

    /**
     * 课程类型，指哪种门课程
     */
    @JsonProperty("course_type")
    private String courseType;

    /**
     * 类型 0 购课 1 排课
     */
    @JsonProperty("coupon_type")
    private Integer couponType;

    /**
     * 科目id
     */
    @JsonProperty("subject")
    private Long subjectId;
    /**
     * 年级id
     */
    @JsonProperty("grade")
    private Long gradeId;
    /**
     * 额为可选参数，1表示续费。
     */
    private Integer repeat;

    /**
     * 用户id（顾问）
     */
    @JsonProperty("consultant_id")
    private Long consultantId;

    /**
     * 顾问姓名
     */
    private String consultant;

    /**
     * 业务id
     */
    @JsonProperty("fk_id")
    private String fkId;

    /**
     * 业务标识（目前为散客编号）
     */
    @JsonProperty("fk_type")
    private String fkType;

    /**
     * 预约上课模式
     */
    @JsonProperty("book_course_pattern")
    private Integer bookCoursePattern;

    /**
     * 每周的排课时间点
     */
    @JsonProperty("cycle_duration")
    private List<List<JyxbDuration>> circularBookTimes;

    /**
     * 生成课程的价格，单位为分
     */
    @JsonProperty("course_price")
    private Long coursePrice;

    private List<JyxbDuration> durations;

    /**
     * 一共有多少周期
     */
    private Integer step;

}
