/*
 * Carries one department id and one user id together.
 */
package cn.mirevo.crm.dal.performance.dto;

import lombok.Data;

@Data
public class DeptIdAndUserIdDto {

    private Long deptId;

    private Long userId;
}
