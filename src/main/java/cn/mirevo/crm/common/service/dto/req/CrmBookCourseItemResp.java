/*
 * Carries one booked trial lesson as a serializable data object: its time slots, course type,
 * grade and subject, the contacts of the receiver and teacher, attendance and absence flags,
 * price, stage ids, booker and sales-or-review origin. Lombok's @Data generates the accessors,
 * equals, hashCode and toString, so the class holds no logic. Each numeric status sits beside a
 * description string that callers must fill to match it.
 */
package cn.mirevo.crm.common.service.dto.req;

import cn.mirevo.crm.common.service.dto.resp.BookCouseInfoDto;

import com.kuaike.common.dto.resp.IdAndNameDto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * <p>试听课老师回填试听信息dto</p>
 */
@Data
public class CrmBookCourseItemResp implements Serializable {

    /**
     * A fixed serial version keeps Java serialization compatible across builds; changing it makes
     * older serialized copies fail with InvalidClassException.
     */
    private static final long serialVersionUID = 2359500039319432720L;

    private Long id;

    /**
     * 上课时段
     */
    private List<BookCourseDateDto> bookCourseTimes;

    /**
     * 课程类型
     */
    private String courseTypeDesc;

    /**
     * 填写年级
     */
    private String grade;

    /**
     * 填写学科
     */
    private String subject;

    /**
     * 领取人姓名
     */
    private String leadsName;

    /**
     * 领取人手机号
     */
    private String leadsMobile;

    /**
     * 讲师姓名
     */
    private String teacherName;

    /**
     * 讲师手机号
     */
    private String teacherMobile;

    /**
     * 上课状态
     * 0，未上课
     * 1，上课
     */
    private Integer attendCourseStatus;

    /**
     * 状态描述
     */
    private String attendCourseStatusDesc;

    /**
     * 课程回访列表
     */
    private List<IdAndNameDto> courseFollows;

    /**
     * 旷课 1是 0否
     */
    private Integer absentFlag;

    /**
     * 旷课描述
     */
    private String absentFlagDesc;

    /**
     * 课程总价（单位分）
     */
    private Long coursePrice;

    /**
     * 所属预约试听表id
     */
    private Long bookCourseStageId;

    /**
     * 当前阶段id
     */
    private Long currentStageId;

    /**
     * 试听课预约人id
     */
    private Long bookCourseUserId;

    /**
     * 试听课预约人
     */
    private String bookCourseUserName;

    /**
     * 备注
     */
    private String bookCourseNode;

    /**
     * 分配销售试听课是否有效 0，无效，1，有效
     */
    private Integer courseEffective;

    /**
     * 试听课是否是复盘预约
     * 0，销售
     * 1，复盘
     */
    private Integer reviewStage;
    /**
     * 试听课是否是复盘预约描述
     */
    private String reviewStageDesc;

    /**
     * This field is not transient, so Java serialization of this object throws
     * NotSerializableException unless BookCouseInfoDto is itself serializable.
     */
    private BookCouseInfoDto courseInfo;
}
