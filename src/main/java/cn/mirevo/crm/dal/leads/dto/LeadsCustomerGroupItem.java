package cn.mirevo.crm.dal.leads.dto;

import lombok.Data;

/**
 * 线索分组统计项
 */
@Data
public class LeadsCustomerGroupItem {

    /**
     * 分组
     */
    private Integer groupId;

    /**
     * 数量
     */
    private Long count;
}
