/*
 * One row of the employee performance list: the employee, their department path, the month's
 * target and completed amounts, and the setter of the target.
 */
package cn.mirevo.crm.sal.performance.dto.resp;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 员工维度的业绩
 */
@Data
public class UserDimensionListRespDto {
    private String userName;
    private Long deptId;
    /**
     * 部门及其父级部门名称
     */
    private List<String> deptNames;
    /**
     * 职级
     */
    private String jobTitle;
    /**
     * 是否离职：1=离职
     */
    private Integer isDeleted;
    private Integer year;
    private Integer month;
    private Long targetAmount;
    private Long completedAmount;
    /**
     * 业绩设定时间
     */
    private Date createTime;
    /**
     * 业绩设定人
     */
    private String creatorName;
}
