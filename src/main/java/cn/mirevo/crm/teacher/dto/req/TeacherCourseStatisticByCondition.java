package cn.mirevo.crm.teacher.dto.req;

import java.util.List;

import lombok.Data;

/**
 * 按条件统计老师课程
 */
@Data
public class TeacherCourseStatisticByCondition {

    /**
     * 开始时间（秒），为空时从2000-01-01起
     */
    private Long startTime;

    /**
     * 结束时间（秒），为空时到当前时间
     */
    private Long endTime;

    /**
     * 商户id，为空时统计所有商户
     */
    private List<Long> bizIds;
}
