/*
 * Export request for the performance report, by employee or by department. validateParams() checks
 * the dimension, the year and the month.
 */
package cn.mirevo.crm.sal.performance.dto.req;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import lombok.Data;

/**
 * 业绩报表导出
 */
@Data
public class PerformanceExportReq {
    /**
     * 维度：1=员工，2=部门
     */
    private Integer dimensionType;
    /**
     * 部门唯一标识
     */
    private String deptId;
    /**
     * 员工唯一标识
     */
    private String userId;
    /**
     * Year of the report; only checked to be non-null.
     */
    private Integer year;
    /**
     * 月份（1-12）
     */
    private Integer month;

    /**
     * deptId and userId are not checked, so both may be blank.
     */
    public void validateParams() {
        if (dimensionType == null || (dimensionType != 1 && dimensionType != 2)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "维度类型不合法");
        }
        if (year == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "年份不能为空");
        }
        if (month == null || month < 1 || month > 12) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "月份不合法");
        }
    }
}
