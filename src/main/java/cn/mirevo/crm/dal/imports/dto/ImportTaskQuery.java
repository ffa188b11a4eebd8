/*
 * Criteria for listing one merchant's import tasks by name, with paging through PageDto.
 */
package cn.mirevo.crm.dal.imports.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 导入任务查询条件
 */
@Data
public class ImportTaskQuery {

    private Long bizId;

    private String name;

    private PageDto pageDto;
}
