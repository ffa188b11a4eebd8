/*
 * Pairs an employee id with its business id and department id; a plain data holder with no checks.
 */
package cn.mirevo.crm.common.service.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 员工及所在部门
 */
@Data
public class CrmUserDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务方id
     */
    private Long bizId;

    /**
     * 员工id
     */
    private Long userId;

    /**
     * 部门id
     */
    private Long nodeId;
}
