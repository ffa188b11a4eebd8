/*
 * Declares batch and filtered operations on rule weight rows: delete by business id or by business
 * id plus department ids, batch insert and batch update. The @Param names are the keys the bound
 * SQL statements read.
 */
package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.config.entity.AllocRuleWeight;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;

import org.apache.ibatis.annotations.Param;

/**
 * Extending BaseMapper adds the standard single-row insert, select, update and delete methods for
 * AllocRuleWeight.
 */
public interface AllocRuleWeightMapper extends BaseMapper<AllocRuleWeight> {
    /**
     * 删除权重
     * @param bizId
     */
    void delByBizId(@Param("bizId") Long bizId);

    /**
     * 批量插入权重
     * @param allocRuleWeights
     */
    void batchAddSave(@Param("allocRuleWeights")Collection<AllocRuleWeight> allocRuleWeights);

    /**
     * 删除部门对应的权重信息
     * @param bizId
     * @param deptIds
     */
    void delByBizIdAndDeptIds(@Param("bizId") Long bizId,
                              @Param("deptIds") Collection<Long> deptIds);

    /**
     * 批量更新权重
     * @param ruleWeights
     */
    void batchUpdate(@Param("ruleWeights")Collection<AllocRuleWeight> ruleWeights);
}
