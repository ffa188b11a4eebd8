/*
 * MyBatis-Plus mapper for shuffle rules, adding a per-business lookup of the highest sequence
 * number.
 */
package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.config.entity.LeadsShuffleRules;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 洗公留私配置 Mapper 接口
 * </p>
 *
 */
public interface LeadsShuffleRulesMapper extends BaseMapper<LeadsShuffleRules> {

    /**
     * Returns a boxed Integer, so callers that unbox it should allow for null.
     */
    Integer getMaxSeq(@Param("bizId") Long bizId);

}
