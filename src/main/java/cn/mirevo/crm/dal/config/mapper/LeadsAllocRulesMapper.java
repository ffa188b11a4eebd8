/*
 * MyBatis-Plus mapper for allocation rules, adding a per-business lookup of the highest sequence
 * number.
 */
package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.config.entity.LeadsAllocRules;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 组织机构分配规则 Mapper 接口
 * </p>
 *
 */
public interface LeadsAllocRulesMapper extends BaseMapper<LeadsAllocRules> {

    /**
     * Returns a boxed Integer, so callers that unbox it should allow for null.
     */
    Integer getMaxSeq(@Param("bizId") Long bizId);

}
