/*
 * Holds lesson counts for one course type: attended, absent, waiting, cancelled, high-risk and
 * explained. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package cn.mirevo.crm.sal.book.dto;

import lombok.Data;

@Data
public class DailyDataDto {

    /**
     * 课程类型
     */
    private Integer courseType;

    /**
     * Every counter below starts at 0, not null, so callers can add to it directly; only the two
     * course-type fields start null.
     */
    private String courseTypeDesc;

    /**
     * 已上课的节次数量
     */
    private Integer attendedCount = 0;
    /**
     * 缺课的节次数量
     */
    private Integer absentCount = 0;
    /**
     * 待上课的节次数
     */
    private Integer waitCount = 0;
    /**
     * 已取消的节次数量
     */
    private Integer cancelCount = 0;
    /**
     * 高危的数量
     */
    private Integer warnCount = 0;

    /**
     * 说明的数量
     */
    private Integer explainCount = 0;
}
