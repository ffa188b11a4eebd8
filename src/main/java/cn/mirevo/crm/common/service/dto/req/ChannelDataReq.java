/*
 * Request to count leads per channel for one business over a time window; validateParams enforces
 * the required fields.
 */
package cn.mirevo.crm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 按渠道统计线索请求
 */
@Data
public class ChannelDataReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务方id
     */
    private Long bizId;

    /**
     * 渠道id
     */
    private List<Long> channelIds;

    /**
     * 开始时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;

    /**
     * Checks run in the order written and throw IllegalArgumentException carrying the first
     * failing message. An empty channelIds list fails just as null does, because
     * CollectionUtils.isNotEmpty is false for both.
     */
    public void validateParams() {
        Preconditions.checkArgument(bizId != null, "bizId 不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(channelIds), "channelIds 不能为空");
        Preconditions.checkArgument(startTime != null, "startTime 不能为空");
        Preconditions.checkArgument(endTime != null, "endTime 不能为空");
    }
}
