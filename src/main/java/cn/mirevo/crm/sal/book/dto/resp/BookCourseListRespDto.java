package cn.mirevo.crm.sal.book.dto.resp;

import cn.mirevo.crm.sal.book.dto.BookCourseDate;

import com.kuaike.common.dto.resp.IdAndNameDto;

import java.util.List;

import lombok.Data;

/**
 * 约课列表项
 */
@Data
public class BookCourseListRespDto {

    /**
     * 约课记录id
     */
    private Long id;

    /**
     * 上课时段
     */
    private List<BookCourseDate> bookCourseTimes;

    /**
     * 课程类型
     */
    private String courseTypeDesc;

    /**
     * 年级
     */
    private String grade;

    /**
     * 科目
     */
    private String subject;

    /**
     * 学员姓名
     */
    private String leadsName;

    /**
     * 学员手机号
     */
    private String leadsMobile;

    /**
     * 老师姓名
     */
    private String teacherName;

    /**
     * 老师手机号
     */
    private String teacherMobile;

    /**
     * 上课状态
     */
    private Integer attendCourseStatus;

    /**
     * 上课状态描述
     */
    private String attendCourseStatusDesc;

    /**
     * 课程跟进记录
     */
    private List<IdAndNameDto> courseFollows;

    /**
     * 缺课标记
     */
    private Integer absentFlag;

    /**
     * 缺课标记描述
     */
    private String absentFlagDesc;

    /**
     * 课程价格（分）
     */
    private Long coursePrice;

    /**
     * 约课时的阶段id
     */
    private Long bookCourseStageId;

    /**
     * 当前阶段id
     */
    private Long currentStageId;

    /**
     * 约课人id
     */
    private Long bookCourseUserId;

    /**
     * 约课人
     */
    private String bookCourseUserName;

    /**
     * 约课人部门
     */
    private String bookCourseNode;

    /**
     * 课程有效性
     */
    private Integer courseEffective;

    /**
     * 审核状态
     */
    private Integer reviewStage;

    /**
     * 审核状态描述
     */
    private String reviewStageDesc;
}
