/*
 * Lombok @Data holder of filter conditions: a business id, a user set, two lesson-amount
 * thresholds and a latest-lesson time window.
 */
package cn.mirevo.crm.dal.leads.dto;

import java.util.Date;
import java.util.Set;

import lombok.Data;

/**
 * 销售待办
 */
@Data
public class SelectCountByConditionDto {
    private Long bizId;
    /**
     * A Set, so repeated user ids collapse to one entry.
     */
    private Set<Long> userIds;

    /**
     * 剩余课时不足
     */
    private Long remainAmountNotEnough;

    /**
     * 近30天消耗课时不足
     */
    private Long consume30NotEnough;

    /**
     * 最近上课时间范围
     */
    private Date latestLessonTimeStart;
    /**
     * End of the window begun by latestLessonTimeStart; either bound stays null when unset.
     */
    private Date latestLessonTimeEnd;
}
