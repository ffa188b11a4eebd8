/*
 * Holds query criteria as a mutable bean, with Lombok generating accessors, equals, hashCode and
 * toString from all the fields.
 */
package cn.mirevo.crm.dal.leads.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class DrillQuery {
    /**
     * Every field is a wrapper or reference type, so any criterion can be left null.
     */
    private Long bizId;
    private Integer drillType;
    private Collection<Long> stageIds;
    private String query;
    private List<String> queryList;
    private Collection<String> tagIds;
    private Collection<Integer> grades;
    private Collection<Integer> subjects;
    private Collection<Long> bindingUserIds;
    private PageDto pageDto;
    private Date now;
    private Date threeDaysAgo;
    private Date todayBegin;
    private Long firstStageId;
    private Date thirtyDayAgo;
    private String mobile;
    private String customerName;
    private Date latestLessonTimeBegin;
    private Date latestLessonTimeEnd;
    private Date latestChargeTimeBegin;
    private Date latestChargeTimeEnd;
    private Integer callSuccessCountFrom;
    private Integer callSuccessCountTo;
}
