/*
 * Carries the tag filter for a leads query: tags to include and exclude, each with an integer
 * mode, within one bizId.
 */
package cn.mirevo.crm.sal.leads.dto;

import lombok.Data;

import java.util.List;
import java.util.Set;

/**
 * @description: 线索查询条件
 */
@Data
public class LeadsTagQueryDto {
    private Long bizId;

    /**
     * 标签之间的逻辑
     */
    private Integer tagCondition;

    /**
     * 包含的标签
     */
    private List<String> includeTags;

    /**
     * 排除条件
     */
    private Integer excludeFilterType;
    /**
     * 排除的标签
     */
    private List<String> excludeTags;

    /**
     * A Set, so duplicate lead ids collapse to one.
     */
    private Set<Long> leadsIds;
}
