package cn.mirevo.crm.sal.leads.service;

import java.util.Collection;

/**
 * 线索阶段
 */
public interface LeadsStageService {

    /**
     * 修改线索阶段并同步到 ES 与客户中心
     *
     * @param finalStageId 结束阶段id
     * @param stageReason 结束原因
     */
    void updateStage(Long bizId, Collection<Long> leadsIds, Long stageId, String remark, Long finalStageId,
                     String stageReason);
}
