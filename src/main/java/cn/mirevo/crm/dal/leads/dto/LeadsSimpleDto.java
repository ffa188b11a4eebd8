/*
 * A plain data holder for a lead's record in one library; it is not mapped to any table.
 */
package cn.mirevo.crm.dal.leads.dto;

import java.util.Date;

import lombok.Data;

/**
 * 线索所在库的简要信息
 */
@Data
public class LeadsSimpleDto {

    /**
     * 库记录id
     */
    private Long id;

    /**
     * This is the lead itself, as opposed to id, which is the lead's record in the library.
     */
    private Long leadsId;

    /**
     * 库类型 @LeadsType
     */
    private Integer customerType;

    private Long bindingDeptId;

    private Date createTime;
}
