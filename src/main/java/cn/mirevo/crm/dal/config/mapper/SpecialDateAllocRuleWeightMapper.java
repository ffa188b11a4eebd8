/*
 * Declares two deletes of special date rule weights, one by business id and one narrowed to
 * department ids, plus a batch insert-or-update; BaseMapper adds the standard single-entity
 * operations.
 */
package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.config.entity.SpecialDateAllocRuleWeight;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SpecialDateAllocRuleWeightMapper extends BaseMapper<SpecialDateAllocRuleWeight> {
    /**
     * 删除权重
     * @param bizId
     */
    void delByBizId(@Param("bizId") Long bizId);

    /**
     * 删除权重
     * @param bizId
     * @param deptIds
     */
    void delByBizIdAndDeptIds(@Param("bizId") Long bizId, @Param("deptIds") Collection<Long> deptIds);

    /**
     * 批量插入权重
     * @param ruleWeights
     */
    void batchInsertOrUpdate(List<SpecialDateAllocRuleWeight> ruleWeights);
}
