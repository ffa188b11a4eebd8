/*
 * Carries filters and paging for an order statistics query; Lombok @Data generates accessors, and
 * validate checks the trade-time window.
 */
package cn.mirevo.crm.dal.statistics.dto;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Date;
import java.util.Set;

@Data
public class OrderStatisticsReq {
    private String query;
    private String orderNo;
    private Integer tradeType;
    private Date tradeTimeStart;
    private Date tradeTimeEnd;
    private Set<String> belongTo;

    private PageDto pageDto;

    /**
     * Skipped unless both bounds are set; equal times fail because before is strict.
     */
    public void validate() {
        if (null != tradeTimeStart && null != tradeTimeEnd) {
            Preconditions.checkArgument(tradeTimeStart.before(tradeTimeEnd), "tradeTimeStart 需要早于 tradeTimeEnd");
        }
    }
}
