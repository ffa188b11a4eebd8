/*
 * Performance query that filters by department, employee, year and month and carries paging.
 * validateSetListParams() checks the fields needed by the target-setting employee list.
 */
package cn.mirevo.crm.sal.performance.dto.req;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 业绩查询
 */
@Data
public class PerformanceReqDto {
    /**
     * 部门唯一标识
     */
    private String deptId;
    /**
     * 员工唯一标识
     */
    private String userId;
    private Integer year;
    /**
     * 月份（1-12）
     */
    private Integer month;
    /**
     * Paging settings; when null, validateSetListParams() replaces it with a new default PageDto.
     */
    private PageDto pageDto;

    /**
     * 业绩配置员工列表的参数校验
     */
    public void validateSetListParams() {
        if (StringUtils.isBlank(deptId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "部门不能为空");
        }
        if (year == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "年份不能为空");
        }
        if (month == null || month < 1 || month > 12) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "月份不合法");
        }
        // A request without paging still passes, and from this point pageDto is never null.
        if (pageDto == null) {
            pageDto = new PageDto();
        }
    }
}
