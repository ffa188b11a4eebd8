/*
 * Batch-stores CustomerTrend rows and answers one statistics query that returns ids filtered by
 * business, trend type, time window, operation types and users.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.leads.entity.CustomerTrend;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CustomerTrendMapper extends BaseMapper<CustomerTrend> {

    void insertBatch(@Param("list") List<CustomerTrend> customerTrendList);

    /**
     * The end bound is bound as endTIme, with a capital I, so the statement must use that exact
     * name; endTime would not resolve.
     */
    List<Long> statisticsQuery(@Param("bizId") Long bizId,
                               @Param("trendType") Integer trendType,
                               @Param("startTime") Date startTime,
                               @Param("endTIme") Date endTIme,
                               @Param("opTypes") List<Integer> opTypes,
                               @Param("userIds") Collection<Long> userIds);

}
