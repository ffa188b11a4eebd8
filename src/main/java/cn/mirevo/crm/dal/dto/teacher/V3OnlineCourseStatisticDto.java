package cn.mirevo.crm.dal.dto.teacher;

import lombok.Data;

/**
 * 老师上课统计
 */
@Data
public class V3OnlineCourseStatisticDto {

    /**
     * 老师id(scholarId)
     */
    private Long teacherId;

    /**
     * 总课节数
     */
    private Integer totalCourseNum;

    /**
     * 总课时费(元)
     */
    private Double totalCoursePrice;

    /**
     * 最近一节课时间(秒)
     */
    private Long latestCourseTime;

    /**
     * 最近一节课价格(元)
     */
    private Double latestCoursePrice;
}
