package cn.mirevo.crm.common.service.dto.req;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 合伙人管理线索sum统计请求体
 */
@Data
public class LeadsStatisticsReq implements Serializable {

    /**
     * 客服id
     */
    private List<Long> userIds;

    /**
     * 线索绑定客服开始时间
     */
    private Date bindStartTime;

    /**
     * 线索绑定客服结束时间
     */
    private Date bindEndTime;

    /**
     * 业务方id
     */
    private Long bizId;
}
