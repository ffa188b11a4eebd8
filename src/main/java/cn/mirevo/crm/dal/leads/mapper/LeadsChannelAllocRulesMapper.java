/*
 * Finds a business's channel allocation rule for a given source type.
 */
package cn.mirevo.crm.dal.leads.mapper;

import cn.mirevo.crm.dal.leads.entity.LeadsChannelAllocRules;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

public interface LeadsChannelAllocRulesMapper extends BaseMapper<LeadsChannelAllocRules> {
    /**
     * Both methods bind the sourceType argument as sourceId. Because the return is a single
     * object, MyBatis throws when more than one row matches.
     */
    LeadsChannelAllocRules searchOneByBizIdAndSourceId(@Param("bizId") Long bizId, @Param("sourceId") Integer sourceType);

    LeadsChannelAllocRules getAllocRuleBySourceType(@Param("bizId") Long bizId, @Param("sourceId") Integer sourceType);
}
