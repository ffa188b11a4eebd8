package cn.mirevo.crm.dal.dto;

import lombok.Data;

/**
 * 销售各库的线索数量
 */
@Data
public class LeadsBindingCountDto {

    /**
     * 销售id
     */
    private Long userId;

    /**
     * 库类型 @LeadsType
     */
    private Integer leadsType;

    /**
     * 数量
     */
    private Integer count;
}
