/*
 * Request for counting one business's new customers between a start time and an end time.
 */
package cn.mirevo.crm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 按时间统计新增客户请求
 */
@Data
public class MobileCustomerDataReq implements Serializable {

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
     * Throws IllegalArgumentException on the first null among bizId, startTime and endTime, in
     * that order; the dates are checked only for presence.
     */
    public void validateParams() {
        Preconditions.checkArgument(bizId != null, "bizId 不能为空");
        Preconditions.checkArgument(startTime != null, "startTime 不能为空");
        Preconditions.checkArgument(endTime != null, "endTime 不能为空");
    }
}
