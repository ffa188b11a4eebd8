/*
 * Request that saves monthly performance targets for employees. validateParams() checks the year,
 * the month and every target row, and throws a PARAM_ERROR BusinessException at the first failure.
 */
package cn.mirevo.crm.sal.performance.dto.req;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 保存业绩配置
 */
@Data
public class PerformanceAddReqDto {
    /**
     * Year of the targets; only checked to be non-null.
     */
    private Integer year;
    /**
     * 月份（1-12）
     */
    private Integer month;
    /**
     * 员工的业绩目标
     */
    private List<PerformanceTargetDto> performances;

    /**
     * Each row needs a non-null userId and deptId. Its target must be non-null and at least 0, so
     * a target of 0 passes.
     */
    public void validateParams() {
        if (year == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "年份不能为空");
        }
        if (month == null || month < 1 || month > 12) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "月份不合法");
        }
        if (CollectionUtils.isEmpty(performances)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "业绩目标不能为空");
        }
        for (PerformanceTargetDto performance : performances) {
            if (performance == null || performance.getUserId() == null || performance.getDeptId() == null) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "员工或部门不能为空");
            }
            if (performance.getTargetAmount() == null || performance.getTargetAmount() < 0) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "业绩目标不合法");
            }
        }
    }
}
