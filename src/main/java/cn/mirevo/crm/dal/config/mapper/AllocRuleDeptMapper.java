package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.config.entity.AllocRuleDept;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AllocRuleDeptMapper extends BaseMapper<AllocRuleDept> {
    /**
     * 查询分配规则下关联的部门
     * @param bizId
     * @return
     */
    List<Long> selectDeptIdsByBizId(@Param("bizId") Long bizId);

    /**
     * 删除分配规则关联的部门
     * @param bizId
     */
    void delByBizId(@Param("bizId") Long bizId);

    /**
     * 批量插入部门
     * @param bizId
     * @param userId
     * @param deptIds
     */
    void batchAddSave(@Param("bizId") Long bizId, @Param("userId") Long userId,
                      @Param("deptIds") Collection<Long> deptIds);

    /**
     * 根据分配规则id和部门id删除
     * @param bizId
     * @param deptIds
     */
    void delByBizIdAndDeptIds(@Param("bizId")Long bizId, @Param("deptIds")Collection<Long> deptIds);
}
