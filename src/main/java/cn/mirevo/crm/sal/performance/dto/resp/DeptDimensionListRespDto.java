/*
 * Response row for one department's monthly figures, pairing a target amount with the amount
 * completed.
 */
package cn.mirevo.crm.sal.performance.dto.resp;

import lombok.Data;

import java.util.List;

@Data
public class DeptDimensionListRespDto {
    private Long deptId;
    /**
     * 部门及其子部门名称
     */
    private List<String> deptNames;
    /**
     * Year and month are kept as separate boxed integers.
     */
    private Integer year;
    private Integer month;
    private Long targetAmount;
    private Long completedAmount;
}
