/*
 * Holds one record's source table, key, global number and leads id; Lombok generates accessors and
 * equality.
 */
package cn.mirevo.crm.sal.leads.dto;

import lombok.Data;

/**
 * 待从全局线索ES中删除的记录
 */
@Data
public class DeleteToEsModel {

    /**
     * 来源表名
     */
    private String tableName;

    /**
     * 来源表主键
     */
    private Long tableId;

    /**
     * 全局联动表编号(即来源记录的编号)
     */
    private String globalLibNum;

    private Long leadsId;
}
