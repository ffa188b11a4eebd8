/*
 * Request for counting customers by region over a time range, optionally limited to the given
 * customer numbers.
 */
package cn.mirevo.crm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import lombok.Data;

/**
 * 按地域统计客户请求
 */
@Data
public class CustomerAreaReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务方id
     */
    private Long bizId;

    /**
     * 开始时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;

    /**
     * 客户编号，为空时不限
     */
    private Set<String> customerNums;

    /**
     * Checks only that bizId, startTime and endTime are present, in that order; customerNums is
     * left unchecked, and null or empty means no limit.
     */
    public void validateParam() {
        Preconditions.checkArgument(bizId != null, "bizId 不能为空");
        Preconditions.checkArgument(startTime != null, "startTime 不能为空");
        Preconditions.checkArgument(endTime != null, "endTime 不能为空");
    }
}
