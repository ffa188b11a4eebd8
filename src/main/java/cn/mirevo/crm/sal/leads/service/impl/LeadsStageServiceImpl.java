/*
 * Moves a batch of leads to a new stage in a fixed order. It writes the stage and remark to
 * leads_lib, rebuilds the leads' ES documents from the rows read back, and then passes the change
 * to CustomerSyncService. The write has to come first because the ES update is built from the
 * reloaded rows.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.sal.leads.dto.LeadsToEsModel;
import cn.mirevo.crm.sal.leads.service.CustomerSyncService;
import cn.mirevo.crm.sal.leads.service.LeadsStageService;
import cn.mirevo.crm.sal.transfer.service.impl.LeadsToEsServiceImp;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 线索阶段：改 leads_lib 的阶段和备注，刷新 ES，并把阶段同步到客户中心
 */
@Service
public class LeadsStageServiceImpl implements LeadsStageService {

    private static final Logger log = LoggerFactory.getLogger(LeadsStageServiceImpl.class);

    @Autowired
    private LeadsLibMapper leadsLibMapper;

    @Autowired
    private LeadsToEsServiceImp leadsToEsServiceImp;

    @Autowired
    private CustomerSyncService customerSyncService;

    /**
     * Does nothing when bizId or stageId is null, or when no non-null lead id remains.
     * finalStageId and stageReason are only passed to the sync step; the mapper update receives
     * the stage and the remark.
     */
    @Override
    public void updateStage(Long bizId, Collection<Long> leadsIds, Long stageId, String remark, Long finalStageId,
                            String stageReason) {
        log.info("updateStage bizId:{}, leadsIds:{}, stageId:{}, remark:{}, finalStageId:{}, stageReason:{}",
                bizId, leadsIds, stageId, remark, finalStageId, stageReason);
        if (bizId == null || stageId == null || CollectionUtils.isEmpty(leadsIds)) {
            log.info("updateStage: bizId/stageId/leadsIds 为空, 不修改");
            return;
        }
        Set<Long> ids = leadsIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return;
        }
        leadsLibMapper.updateStage(bizId, ids, stageId, remark);

        // 阶段在 ES 的线索文档里，按库里最新的线索刷新
        List<LeadsLib> leadsLibs = leadsLibMapper.selectList(new QueryWrapper<LeadsLib>()
                .eq("biz_id", bizId).in("id", ids));
        // The ES refresh is skipped when none of the ids exist under this business; the sync below
        // still runs.
        if (CollectionUtils.isNotEmpty(leadsLibs)) {
            LeadsToEsModel leadsToEsModel = new LeadsToEsModel();
            leadsToEsModel.setBizId(bizId);
            leadsToEsServiceImp.convertLeadsLibToUpdateModel(leadsLibs, leadsToEsModel, LeadsToEsModel.BuildModelType.UPDATE);
            leadsToEsServiceImp.doDbLeadsToEs(leadsToEsModel);
        }

        // The sync gets the deduplicated ids, including any that were not found in leads_lib.
        customerSyncService.syncStage(bizId, ids, stageId, remark, finalStageId, stageReason);
    }
}
