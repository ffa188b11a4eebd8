/*
 * Mapper for sales statistic rows. It adds aggregate counts that come back as key-to-value maps
 * through @MapF2F, plus a batch insert.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.dto.SalesStatQueryDto;
import cn.mirevo.crm.dal.leads.entity.SalesStat;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * BaseMapper supplies single-row CRUD for SalesStat, and the methods below add grouped counts.
 */
public interface SalesStatMapper extends BaseMapper<SalesStat> {

    /**
     * 根据 类型 统计订单/资金的量
     * @param query
     * @return
     */
    @MapF2F
    Map<Integer, Long> countByType(SalesStatQueryDto query);

    
    /**
     * 根据多个用户的客资数
     * @param bizId 
     * @param month 
     * @param type 
     * @param top 
     * @return
     */
    @MapF2F
    Map<Long, Long> countByUserTopN(@Param("bizId") Long bizId, @Param("month") Integer month,
			@Param("type") Integer type, @Param("top") Integer top);

	/**
	 * The list is exposed to the statement as salesStats.
	 */
	void insertBatch(@Param("salesStats") List<SalesStat> salesStats);
}
