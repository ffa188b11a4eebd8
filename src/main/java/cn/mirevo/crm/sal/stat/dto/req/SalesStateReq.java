/*
 * Request for hand-over-to-staff statistics of a business over a date range for a set of users.
 */
package cn.mirevo.crm.sal.stat.dto.req;

import lombok.Data;

import java.util.Date;
import java.util.Set;

/**
 * 销售转人工数据统计请求
 */
@Data
public class SalesStateReq {

    private Long bizId;

    /**
     * 统计日期
     */
    private Date date;

    /**
     * 统计开始日期
     */
    private Date startDate;

    private Set<Long> userIds;

    private Integer fromMobile;
}
