/*
 * Holds the merchant, import task and area-code prefix filters for querying imported leads.
 */
package cn.mirevo.crm.dal.imports.dto;

import lombok.Data;

@Data
public class ImportLeadsQuery {
    private Long bizId;
    private Long importTaskId;
    /**
     * 省市区编号 模糊前缀查询
     */
    private String areaIdPrefix;
}
