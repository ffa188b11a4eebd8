/*
 * Declares stage lookups for a business: ID-to-name mapping and the reverse lookup by name, and
 * default maximum binding days taken from a release configuration. It also covers checks on
 * whether a stage may change, binding-day updates and the stage IDs that fall under release rules.
 */
package cn.mirevo.crm.sal.leads.service;

import cn.mirevo.crm.common.dto.conf.ReleaseConf;
import cn.mirevo.crm.common.enums.JyxbStageEnum;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;

import java.util.Map;
import java.util.Set;

public interface JyxbStageService {

    /**
     * 获取阶段id名称的映射
     * @param bizId
     * @return
     */
    Map<Long, String> getStageIdAndNameMapByBizId(Long bizId);

    /**
     * 根据阶段id找到阶段名称并获取阶段默认的最大绑定天数
     * @param stageName
     * @param releaseConf
     * @return
     */
    int getMaxBindingDaysByStageName(String stageName, ReleaseConf releaseConf);

    /**
     * Returns the verdict as a boolean, whereas checkIsCanModStage returns nothing.
     */
    boolean checkStageIsCanMod(Long bizId, Long originStageId);

    String getStageName(Long bizId, Long stageId);

    /**
     * 更新绑定时间
     * @param leads
     * @param stageEnum
     */
    void updateLeadsStageBindingDay(LeadsLib leads, JyxbStageEnum stageEnum);

    Long getStageIdByStageName(Long bizId, String stageName);

    /**
     * Returns void, so a refused stage change can only surface through however an implementation
     * reports it.
     */
    void checkIsCanModStage(Long bizId, Long currentStageId, Long toStageId);

    Set<Long> openReleaseRuleStageIds(Long bizId, ReleaseConf releaseConf);

    /**
     * Keyed by a leads ID instead of a business ID, and returns a stage enum rather than a stage
     * ID.
     */
    JyxbStageEnum getParentCurrentStage(Long leadsId);
}
