/*
 * Manages per-business lead channel allocation rules and falls back to a shared template set
 * stored under business id 0. On startup, unless the notify-inited property is exactly "true",
 * init seeds one template rule per source type that has a non-blank code, but only when no active
 * template rule exists yet. The reads (leadsList, detail, queryBySourceType) fill gaps from the
 * template. The writes (edit, status) target the current user's business, and status copies a
 * template rule into that business as a new row the first time it changes. BizTableContext holds a
 * business id that is set to 0 around template queries and then cleared or reset, and leadsList,
 * queryBySourceType and status leave it set to the caller's business.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.enums.AllocTargetCustomerTypeEnum;
import cn.mirevo.crm.common.enums.FullAmountCustomerTypeEnum;
import cn.mirevo.crm.common.enums.HandleTypeEnum;
import cn.mirevo.crm.common.enums.LibCapacityLimitedEnum;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.enums.YnEnum;
import cn.mirevo.crm.dal.leads.entity.LeadsChannelAllocRules;
import cn.mirevo.crm.dal.leads.mapper.LeadsChannelAllocRulesMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.leads.service.LeadsChannelAllocRulesService;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class LeadsChannelAllocRulesServiceImpl implements LeadsChannelAllocRulesService {
    private static final Logger log = LoggerFactory.getLogger(LeadsChannelAllocRulesServiceImpl.class);
    /**
     * Business id under which the default template rules live; detail treats any id of 0 or below
     * as a template id.
     */
    private static final Long TEMPLATE_BIZ_ID = 0L;

    @Resource
    private LeadsChannelAllocRulesMapper leadsChannelAllocRulesMapper;

    @Autowired
    ScrmChannelService scrmChannelService;

    /**
     * Kept as a String, so only the exact text "true" skips seeding; the default "false" and any
     * other value run the template check.
     */
    @Value("${wework.notify.inited:false}")
    private String notifyInited;

    @PostConstruct
    public void init() {
        if (StringUtils.equals("true", notifyInited)) {
            return;
        }
        // The context is switched to the template id for the query and the inserts below, and is
        // cleared only at the end of the seeding loop.
        BizTableContext.putBizId(TEMPLATE_BIZ_ID);
        List<LeadsChannelAllocRules> channelAllocRules = leadsChannelAllocRulesMapper
                .selectList(Wrappers.<LeadsChannelAllocRules>query().eq("biz_id", TEMPLATE_BIZ_ID)
                        .eq("`status`", YnEnum.YES.getValue()));
        // A single active template rule is enough to skip seeding, so a source type added to the
        // enum later gets no template row from here.
        if (CollectionUtils.isNotEmpty(channelAllocRules)) {
            return;
        }

        for (SourceType sourceType : SourceType.values()) {
            if (StringUtils.isNotBlank(sourceType.getCode())) {
                LeadsChannelAllocRules entity = addEntity(sourceType, TEMPLATE_BIZ_ID);
                log.info("sys init leadsChannelAllocRules entityId:{}", entity.getId());
            }
        }
        BizTableContext.clear();
    }

    @Override
    public List<LeadsChannelAllocRulesDto> leadsList(Long bizId) {
        List<LeadsChannelAllocRules> channelAllocRules = leadsChannelAllocRulesMapper
                .selectList(Wrappers.<LeadsChannelAllocRules>query().eq("biz_id", bizId));
        // With no business rows at all, the whole active template set is used, and the gap fill
        // below then only finds types the template itself lacks.
        if (CollectionUtils.isEmpty(channelAllocRules)) {
            //查询默认模板数据
            BizTableContext.putBizId(TEMPLATE_BIZ_ID);
            channelAllocRules = leadsChannelAllocRulesMapper
                    .selectList(Wrappers.<LeadsChannelAllocRules>query().eq("biz_id", TEMPLATE_BIZ_ID)
                            .eq("`status`", YnEnum.YES.getValue()));
            BizTableContext.clear();
        }
        //补齐当前商家模板中不拥有的分配规则，与默认模板规则保持一致
        List<Integer> defaultSourceTypes = Lists.newArrayList();
        for (SourceType sourceType : SourceType.values()) {
            if (StringUtils.isNotBlank(sourceType.getCode())) {
                // Example: if the business has rows only for SCRM_SYNC and AD_SYNC, the values for
                // TRADE_SYNC, DYNAMIC_FORM_SYNC, LIVE_COMMERCE and any other coded type are
                // collected for the template lookup.
                List<Integer> currentBizAllocRules = channelAllocRules.stream()
                        .map(LeadsChannelAllocRules::getSourceType).filter(Objects::nonNull).collect(Collectors.toList());
                if (!currentBizAllocRules.contains(sourceType.getValue())) {
                    defaultSourceTypes.add(sourceType.getValue());
                }
            }
        }
        if (CollectionUtils.isNotEmpty(defaultSourceTypes)) {
            BizTableContext.putBizId(TEMPLATE_BIZ_ID);
            List<LeadsChannelAllocRules> defaultBizAllocRulesEntity = leadsChannelAllocRulesMapper
                    .selectList(Wrappers.<LeadsChannelAllocRules>query().eq("biz_id", TEMPLATE_BIZ_ID)
                            .eq("`status`", YnEnum.YES.getValue()).in("source_type", defaultSourceTypes));
            // Merged template rows keep bizId 0 and their template ids, so callers see them mixed
            // with the business's own rows.
            channelAllocRules.addAll(defaultBizAllocRulesEntity);
            BizTableContext.clear();
        }

        // After the template lookups, the context is set back to the requested business and stays
        // set after the method returns.
        BizTableContext.putBizId(bizId);
        if (CollectionUtils.isEmpty(channelAllocRules)) {
            return Lists.newArrayList();
        }
        return channelAllocRules.stream().map(item -> {
                    LeadsChannelAllocRulesDto dto = new LeadsChannelAllocRulesDto();
                    dto.entityToDto(item);
                    // Source types without a case in sortScore score 0, so they sort ahead of
                    // SCRM_SYNC at 1.
                    dto.setSortScore(sortScore(SourceType.getType(item.getSourceType())));
                    return dto;
                })
                .sorted(Comparator.comparing(LeadsChannelAllocRulesDto::getSortScore))
                .collect(Collectors.toList());

    }


    @Override
    public LeadsChannelAllocRulesDto detail(LeadsChannelAllocRulesDto dto) {
        dto.validate();
        // The context is only switched when the requested id is a template id; otherwise whatever
        // business id is already in the context applies to selectById.
        if (dto.getBizId() <= TEMPLATE_BIZ_ID) {
            BizTableContext.putBizId(dto.getBizId());
        }
        //按 id 获取渠道分配规则
        LeadsChannelAllocRules allocRules = leadsChannelAllocRulesMapper.selectById(dto.getId());
        // A rule owned by another business (positive bizId that differs from the logged-in user's)
        // returns null, the same as not found; template rows pass this check for any user.
        if (Objects.nonNull(allocRules) && Objects.nonNull(allocRules.getBizId())
                && allocRules.getBizId() > TEMPLATE_BIZ_ID
                && !Objects.equals(allocRules.getBizId(), LoginUtils.getCurrentUserBizId())) {
            return null;
        }
        return Optional.ofNullable(allocRules).map(item -> {
            LeadsChannelAllocRulesDto result = new LeadsChannelAllocRulesDto();
            result.entityToDto(item);
            // Template rows come back without id and bizId, so an edit built from this result
            // takes edit's no-id path and writes to the business's own rule instead of the
            // template.
            if (result.getBizId() <= TEMPLATE_BIZ_ID) {
                result.setId(null);
                result.setBizId(null);
            }
            return result;
        }).orElse(null);
    }

    @Override
    public LeadsChannelAllocRules queryBySourceType(Long bizId, Integer sourceType) {
        if (Objects.isNull(bizId)) {
            return null;
        }
        if (Objects.isNull(sourceType)) {
            return null;
        }

        LeadsChannelAllocRules leadsChannelAllocRules = leadsChannelAllocRulesMapper.getAllocRuleBySourceType(bizId, sourceType);
        if (Objects.isNull(leadsChannelAllocRules)) {
            BizTableContext.putBizId(TEMPLATE_BIZ_ID);
            leadsChannelAllocRules = leadsChannelAllocRulesMapper.searchOneByBizIdAndSourceId(TEMPLATE_BIZ_ID, sourceType);
            // The context is restored to the business id only on this fallback path.
            BizTableContext.putBizId(bizId);
        } else if (leadsChannelAllocRules.getStatus() == 0) {
            return null;
        }
        return leadsChannelAllocRules;
    }

    /**
     * Without an id, it updates the current business's rule for the source type or inserts a new
     * one owned by that business. With an id, the row must exist and belong to the user's
     * business, otherwise PARAM_ERROR is thrown, and the stored bizId is kept.
     */
    @Override
    public void edit(LeadsChannelAllocRulesDto dto) {
        //校验入参
        dto.validateSourceType();
        //dto 转换为 entity
        LeadsChannelAllocRules entity = dto.dtoToEntity();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        entity.setUpdateBy(currentUser.getId());
        entity.setUpdateTime(new Date());
        // 场景：当前商家存在分配规则时自动处理为update(没有传入业务Id)
        if (Objects.isNull(entity.getId())) {
            LeadsChannelAllocRules leadsChannelAllocRules = leadsChannelAllocRulesMapper
                    .getAllocRuleBySourceType(LoginUtils.getCurrentUserBizId(), dto.getSourceType());
            // This line logs on both branches; the logged JSON is the text null when the business
            // has no rule yet.
            log.info("当前 leadsChannelAllocRules 已存在，：{}", JSON.toJSONString(leadsChannelAllocRules));
            if (Objects.nonNull(leadsChannelAllocRules)) {
                entity.setId(leadsChannelAllocRules.getId());
                entity.setBizId(leadsChannelAllocRules.getBizId());
                leadsChannelAllocRulesMapper.updateById(entity);
            } else {
                entity.setCreateBy(currentUser.getId());
                entity.setCreateTime(new Date());
                entity.setBizId(currentUser.getBizId());
                leadsChannelAllocRulesMapper.insert(entity);
            }
        } else {
            // The ownership check uses currentUser.getBizId(), while the no-id branch looks up
            // with LoginUtils.getCurrentUserBizId().
            LeadsChannelAllocRules existing = leadsChannelAllocRulesMapper.selectById(entity.getId());
            if (Objects.isNull(existing) || !Objects.equals(existing.getBizId(), currentUser.getBizId())) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到规则");
            }
            entity.setBizId(existing.getBizId());
        }
        // Runs on every path. On the no-id paths it writes the entity a second time by the id set
        // above, and on the id path it is the only write.
        leadsChannelAllocRulesMapper.updateById(entity);
    }

    /**
     * Builds and inserts a default rule for the given business, with creator and updater set to -1
     * and status YES. A null sourceType returns an empty, unsaved entity. Defaults are auto
     * allocation, the temporary library, and no handle or full-amount type. For example,
     * TRADE_SYNC becomes TO_DEALER, TO_DEALED_LIB and PRI_LIB, while SCRM_SYNC only gets
     * TO_WECHAT.
     */
    public LeadsChannelAllocRules addEntity(SourceType sourceType, Long bizId) {
        LeadsChannelAllocRules entity = new LeadsChannelAllocRules();
        if (Objects.isNull(sourceType)) {
            return entity;
        }

        Integer handleType = null;
        Integer libCapacityLimited = LibCapacityLimitedEnum.AUTO_ALLOC.getValue();
        Integer fullAmountCustomerType = null;
        Integer allocCustomerType = AllocTargetCustomerTypeEnum.TEMP_LIB.getValue();

        switch (sourceType) {
            case SCRM_SYNC:
                //企微获取
                handleType = HandleTypeEnum.TO_WECHAT.getValue();
                break;
            case TRADE_SYNC:
                //成交码获客
                handleType = HandleTypeEnum.TO_DEALER.getValue();
                fullAmountCustomerType = FullAmountCustomerTypeEnum.TO_DEALED_LIB.getValue();
                allocCustomerType = AllocTargetCustomerTypeEnum.PRI_LIB.getValue();
                break;
            case DYNAMIC_FORM_SYNC:
                //动态表单
                handleType = HandleTypeEnum.TO_SHARER.getValue();
                break;
            case AD_SYNC:
                //广告获客
                handleType = HandleTypeEnum.TO_FOLLOWER.getValue();
                break;
            case LIVE_COMMERCE:
                //直播带货
                handleType = HandleTypeEnum.TO_SHARER.getValue();
                fullAmountCustomerType = FullAmountCustomerTypeEnum.TO_DEALED_LIB.getValue();
                allocCustomerType = AllocTargetCustomerTypeEnum.PRI_LIB.getValue();
                break;
            default:break;
        }
        entity.setSourceType(sourceType.getValue());
        entity.setHandleType(handleType);
        entity.setCreateTime(new Date());
        entity.setCreateBy(-1L);
        entity.setUpdateTime(new Date());
        entity.setUpdateBy(-1L);
        entity.setStatus(YnEnum.YES.getValue());
        entity.setBizId(bizId);
        //默认:自动分配
        entity.setLibCapacityLimited(libCapacityLimited);
        entity.setFullAmountCustomerType(fullAmountCustomerType);
        //默认：临时客户池
        entity.setAllocTargetCustomerType(allocCustomerType);

        leadsChannelAllocRulesMapper.insert(entity);

        return entity;
    }

    /**
     * Fixed display order 1 to 5 for the five known channels; any other source type keeps the
     * initial 0.
     */
    private Integer sortScore(SourceType sourceType) {
        Integer sortScore = 0;
        switch (sourceType) {
            case SCRM_SYNC:
                sortScore = 1;
                break;
            case TRADE_SYNC:
                sortScore = 2;
                break;
            case DYNAMIC_FORM_SYNC:
                sortScore = 3;
                break;
            case AD_SYNC:
                sortScore = 4;
                break;
            case LIVE_COMMERCE:
                sortScore = 5;
                break;
            default:break;
        }
        return sortScore;
    }

    @Override
    @Transactional
    public void status(LeadsChannelAllocRulesDto dto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // 空参数校验
        if (dto == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }

        // DTO验证
        dto.validateStatus();

        // 根据来源类型查询当前商家的分配规则，没有则取默认模板规则
        LeadsChannelAllocRules channelRule = leadsChannelAllocRulesMapper
                .getAllocRuleBySourceType(LoginUtils.getCurrentUserBizId(), dto.getSourceType());
        if (channelRule == null) {
            BizTableContext.putBizId(TEMPLATE_BIZ_ID);
            channelRule = leadsChannelAllocRulesMapper.getAllocRuleBySourceType(TEMPLATE_BIZ_ID, dto.getSourceType());
            // The context is reset to the user's business before the write below.
            BizTableContext.putBizId(currentUser.getBizId());
        }

        if (channelRule == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到规则");
        }

        Date currTime = new Date();
        // A template rule is copied rather than changed. Clearing the id makes insert create a new
        // row for the user's business with the requested status and fresh audit fields, leaving
        // the template row as it was, and later calls then find and update this business row.
        if (channelRule.getBizId().equals(TEMPLATE_BIZ_ID)) {
            channelRule.setId(null);
            channelRule.setCreateBy(currentUser.getId());
            channelRule.setCreateTime(currTime);
            channelRule.setUpdateBy(currentUser.getId());
            channelRule.setUpdateTime(currTime);
            channelRule.setBizId(currentUser.getBizId());
            channelRule.setStatus(dto.getStatus());
            leadsChannelAllocRulesMapper.insert(channelRule);
        } else {
            channelRule.setUpdateBy(currentUser.getId());
            channelRule.setUpdateTime(currTime);
            channelRule.setStatus(dto.getStatus());
            leadsChannelAllocRulesMapper.updateById(channelRule);
        }
    }
}
