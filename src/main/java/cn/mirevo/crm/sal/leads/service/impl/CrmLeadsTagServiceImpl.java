/*
 * Adds tags to one lead on request. It first normalises the tag list, then resolves the lead
 * either by id or by mobile plus an optional product line. It then either records the change
 * through addTags with the tag-modification follow type, or stores the tags through save passing
 * false for toWework. The business id is put into BizTableContext for the call only if none is
 * present yet, and is cleared afterwards only in that case.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.service.CrmLeadsTagService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsTagReq;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 给线索添加标签（RPC）：线索由 id 或 手机号+销售线 确定；saveLog=1 时记录客户动态
 */
@Service
public class CrmLeadsTagServiceImpl implements CrmLeadsTagService {

    private static final Logger log = LoggerFactory.getLogger(CrmLeadsTagServiceImpl.class);

    @Autowired
    private LeadsLibMapper leadsLibMapper;

    @Autowired
    private LeadsTagService leadsTagService;

    @Override
    public void add(CrmLeadsTagReq req) {
        log.info("add leads tags, req:{}", req);
        // bizId is required because it scopes both the table context and every lookup.
        if (req == null || req.getBizId() == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "业务方id为空");
        }
        // A null list counts as empty, and blank and duplicate tags are dropped; ["a", " ", "a",
        // "b"] becomes ["a", "b"].
        List<String> tags = CollectionUtils.emptyIfNull(req.getTags()).stream().filter(StringUtils::isNotBlank)
                .distinct().collect(Collectors.toList());
        // With no usable tags the call returns before any lookup, so a missing lead is not
        // reported then.
        if (tags.isEmpty()) {
            log.info("add leads tags: 标签为空, req:{}", req);
            return;
        }
        Long bizId = req.getBizId();
        // The context is set only when the caller has none, so an outer bizId is neither replaced
        // nor cleared by this call.
        boolean putBizId = BizTableContext.getBizId() == null;
        if (putBizId) {
            BizTableContext.putBizId(bizId);
        }
        try {
            LeadsLib leadsLib = findLeads(req);
            // Objects.equals tolerates a null saveLog, which takes the save branch.
            if (Objects.equals(req.getSaveLog(), 1)) {
                leadsTagService.addTags(leadsLib.getId(), tags, new JsonContentDto(), CustomerFollowType.MOD_TAG.getValue());
            } else {
                leadsTagService.save(bizId, Lists.newArrayList(leadsLib.getId()), tags, false);
            }
        } finally {
            // Clearing in finally keeps a failed lookup from leaving this call's bizId in the
            // context.
            if (putBizId) {
                BizTableContext.clear();
            }
        }
    }

    /**
     * By id, the row must also belong to the request's bizId, or 线索不存在 is thrown; otherwise a
     * non-blank mobile is required.
     */
    private LeadsLib findLeads(CrmLeadsTagReq req) {
        Long bizId = req.getBizId();
        if (req.getLeadsId() != null) {
            LeadsLib leadsLib = leadsLibMapper.selectOne(new QueryWrapper<LeadsLib>()
                    .eq("biz_id", bizId).eq("id", req.getLeadsId()));
            if (leadsLib == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
            }
            return leadsLib;
        }
        if (StringUtils.isBlank(req.getMobile())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "线索id和手机号不能都为空");
        }
        // Fetches every lead with the trimmed mobile, then keeps only the requested product line
        // when one is given; a null mapper result counts as empty.
        List<LeadsLib> leadsLibs = CollectionUtils.emptyIfNull(leadsLibMapper.selectByMobile(bizId, req.getMobile().trim()))
                .stream()
                .filter(it -> req.getProductLineId() == null || req.getProductLineId().equals(it.getProductLineId()))
                .collect(Collectors.toList());
        if (leadsLibs.isEmpty()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }
        // With several matches the first in mapper order wins; with two product lines and no
        // productLineId in the request, whichever row comes first is tagged.
        return leadsLibs.get(0);
    }
}
