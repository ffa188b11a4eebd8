package cn.mirevo.crm.dal.config.mapper;

import cn.mirevo.crm.dal.annotations.MapF2L;
import cn.mirevo.crm.dal.config.entity.SpecialDateAllocRuleDate;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface SpecialDateAllocRuleDateMapper extends BaseMapper<SpecialDateAllocRuleDate> {

    /**
     * 查询当前日期在有交集的特殊分配规则
     * @param bizId
     * @param validStartTime
     * @param validEndTime
     * @return
     */
    Set<Long> selectByBizIdAndValidDate(@Param("bizId") Long bizId,
                                        @Param("validStartTime") Date validStartTime,
                                        @Param("validEndTime") Date validEndTime);

    /**
     * 根据规则id获取有效日期
     * @param bizId 业务ID
     * @param ruleIds 规则ID
     * @return
     */
    @MapF2L
    Map<Long, List<Date>> selectByBizIdAndSpecialRuleIds(@Param("bizId") Long bizId,
                                                         @Param("specialRuleIds") Collection<Long> ruleIds);

    /**
     * 批量插入数据
     * @param  ruleDates
     */
    void batchAddSave(@Param("ruleDates") Collection<SpecialDateAllocRuleDate> ruleDates);

    /**
     * 判断该业务下，该日期是否已经存在其它分配规则里面了
     * @param bizId
     * @param validDate
     * @return
     */
    boolean checkValidDateIsExist(@Param("bizId") Long bizId, @Param("validDate") Date validDate);

    /**
     * 根据规则id获取有效日期
     * @param bizId 业务ID
     * @param ruleId 规则ID
     * @return
     */
    Set<Date> selectValidDatesByBizIdAndRuleId(@Param("bizId") Long bizId,
                                               @Param("ruleId") Long ruleId);

    /**
     * 删除分配日期
     * @param bizId 业务ID
     * @param ruleId 分配规则Id
     */
    void delByBizIdAndRuleId(@Param("bizId") Long bizId, @Param("ruleId") Long ruleId);

    /**
     * 获取当前以后的日期
     * @param bizId
     * @param todayStartTime
     * @return
     */
    Set<Date> selectValidDatesByParams(@Param("bizId") Long bizId,
                                       @Param("todayStartTime") Date todayStartTime);

    /**
     * 获取当前以后的特殊分配日期规则
     * @param bizId
     * @param todayStartTime
     * @return
     */
    List<SpecialDateAllocRuleDate> selectByParams(@Param("bizId") Long bizId,
                                                  @Param("todayStartTime") Date todayStartTime);
}
