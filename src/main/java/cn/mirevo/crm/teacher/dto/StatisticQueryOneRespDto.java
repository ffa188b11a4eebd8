/*
 * Bundles several teacher and student statistic results into one response object. Lombok's @Data
 * generates its accessors, equals, hashCode and toString, so each field is set on its own and any
 * of them may stay null.
 */
package cn.mirevo.crm.teacher.dto;

import cn.mirevo.crm.dal.dto.teacher.FreeLessonRecordStatisticDto;
import cn.mirevo.crm.dal.dto.teacher.V3OnlineCourseStatisticDto;

import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class StatisticQueryOneRespDto {

    private Set<Long> teacherIdsByRecentRechargeStudent;

    /**
     * Nests the two student-id sets from the reason-id query instead of flattening them here.
     */
    private QueryStuIdByReasonIdsRespDto reasonIdsRespDto;

    private Set<Long> timeRangeTeacherIds;

    private List<V3OnlineCourseStatisticDto> statisticTotalCourseByTeacherIds;

    private List<V3OnlineCourseStatisticDto> statisticLatestCourseByTeacherIds;

    private Set<Long> freeLessonTeacherIds;

    private List<FreeLessonRecordStatisticDto> freeLessonRecordStatistics;
}
