/*
 * Adds recommendation and lesson statistics to a teacher list row.
 */
package cn.mirevo.crm.teacher.dto.resp;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Because callSuper is false, two rows with equal own fields compare equal even when their
 * inherited TeacherListResp fields differ.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GlobalTeacherListResp extends TeacherListResp {

    /**
     * 推荐上课数
     */
    private Integer demandCount;

    /**
     * 最近上课时间
     */
    private Date latestDemandTime;

    /**
     * 最近免费课时间
     */
    private Date latestFreeLessonTime;

    /**
     * 推荐注册量
     */
    private Integer recommendRegisterStudentCount;

    /**
     * 推荐成单量
     */
    private Integer recommendChargeStudentCount;

    /**
     * 总业绩
     */
    private Integer recommendTotalPerformance;


}
