/*
 * Carries the filters for a sales statistics query: a merchant, department and user id sets, and a
 * year, month or week period.
 */
package cn.mirevo.crm.dal.dto;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SalesStatQueryDto {

    // 商户ID
    private Long bizId;
    // 部门ID
    private Collection<Long> deptIds;
    // 用户ID
    private Collection<Long> userIds;
    // 年
    private Integer year;
    // 月
    private Integer month;
    // 周
    private Integer week;

    /**
     * Lombok names this boolean's accessors isDeptStat() and setDeptStat().
     */
    private boolean isDeptStat;
}
