/*
 * Declares one filtered list query over special date allocation rules. The query takes a business
 * id, a creation-time range and a collection of rule ids.
 */
package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.config.entity.SpecialDateAllocRule;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.github.pagehelper.Page;

import java.util.Collection;
import java.util.Date;

import org.apache.ibatis.annotations.Param;

public interface SpecialDateAllocRuleMapper extends BaseMapper<SpecialDateAllocRule> {
    /**
     * Returning PageHelper's Page lets paging totals come back with the rows when pagination is
     * started on the thread just before this call.
     */
    Page<SpecialDateAllocRule> selectListByParams(@Param("bizId") Long bizId,
                                                  @Param("createStartTime") Date createStartTime,
                                                  @Param("createEndTime") Date createEndTime,
                                                  @Param("ids") Collection<Long> ids);
}
