/*
 * Per-channel leads funnel counts: total leads, followed up, added on WeChat and closed deals.
 * Each count starts at 0L from NumberUtils.LONG_ZERO, so a channel that is never filled in reports
 * zero rather than null.
 */
package cn.mirevo.crm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.math.NumberUtils;

@Data
public class LeadsChannelDataResp implements Serializable {

    /**
     * 渠道id
     */
    private Long channelId;

    /**
     * 商机总数
     */
    private Long leadsCount = NumberUtils.LONG_ZERO;

    /**
     * 跟进数
     */
    private Long followCount = NumberUtils.LONG_ZERO;

    /**
     * 加微
     */
    private Long addWeworkCount = NumberUtils.LONG_ZERO;

    /**
     * 成交
     */
    private Long contractCount = NumberUtils.LONG_ZERO;
}
