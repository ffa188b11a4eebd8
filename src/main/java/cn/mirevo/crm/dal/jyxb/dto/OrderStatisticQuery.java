/*
 * Criteria for paging recharge orders by parent ids, trade number and a time window given in
 * seconds, with paging through PageDto.
 */
package cn.mirevo.crm.dal.jyxb.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;

import lombok.Data;

/**
 * 充值订单统计查询条件
 */
@Data
public class OrderStatisticQuery {

    /**
     * 家长id
     */
    private Collection<Long> parentIds;

    /**
     * 交易号
     */
    private String tradeNo;

    /**
     * 开始时间(秒)
     */
    private Long startTime;

    /**
     * 结束时间(秒)
     */
    private Long endTime;

    private PageDto pageDto;
}
