/*
 * Keeps the local links between leads and tag ids, resolves tag names through ScrmTagService, and
 * pushes tag changes on to customer sync, the customer trend log, per-lead tag counts and wework
 * contacts. save, allocByLeadsLibs, allocByRawLeadsLibs, saveTags and addTags all build LeadsTag
 * rows, insert them in one batch and then notify the other services. The two alloc methods read
 * comma-separated tag ids from raw lead records and blank that field once applied. markWeworkTag
 * goes from customer number to wework contact id to mobiles to associated wework users, then asks
 * scrmContactService to mark the tags on that contact; failures of its remote lookups and of the
 * mark call are logged and not rethrown. The class holds no state besides injected services; biz,
 * corp and user come from LoginUtils, with fallbacks in the single-lead methods.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.common.constants.ConstantField;
import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.common.utils.StopWatchDto;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.entity.LeadsTag;
import cn.mirevo.crm.dal.leads.entity.RawLeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTagMapper;
import cn.mirevo.crm.dal.leads.mapper.RawLeadsLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.leads.service.CustomerSyncService;
import cn.mirevo.crm.sal.leads.service.LeadsExtInfoService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.customer.center.dto.req.IdAndNameDto;
import cn.mirevo.customer.center.dto.req.SetTagReq;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerTagService;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmContactService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.dto.req.ScrmMarkWeworkTagReqDto;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.ContactAssociateResp;
import com.kuaike.scrm.common.service.dto.resp.WeworkUserAssociateDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StopWatch;

/**
 * <p>
 * 线索客户标签表 服务实现类
 * </p>
 *
 */
@Service
public class LeadsTagServiceImpl implements LeadsTagService {
    private static final Logger log = LoggerFactory.getLogger(LeadsTagServiceImpl.class);
    @Resource
    LeadsTagMapper leadsTagMapper;
    @Resource
    ScrmTagService scrmTagService;
    @Resource
    ScrmBizService scrmBizService;
    @Resource
    IdGen idGen;
    @Resource
    CustomerTrendService customerTrendService;
    /**
     * Receives the tag changes: addTag gets the old and new tag lists, and syncTag gets only the
     * tags just applied.
     */
    @Resource
    CustomerSyncService customerSyncService;

    @Resource
    CcCustomerTagService ccCustomerTagService;
    @Resource
    RawLeadsLibMapper rawLeadsLibMapper;
    @Resource
    ScrmContactService scrmContactService;
    @Resource
    LeadsLibMapper leadsLibMapper;
    @Resource
    CcCustomerNumService ccCustomerNumService;
    @Resource
    private CustomerLibMapper customerLibMapper;

    /**
     * Recomputes the stored tag count of leads; the write methods call it after their batch insert
     * so the count includes the new rows.
     */
    @Resource
    private LeadsExtInfoService leadsExtInfoService;


    /**
     * Maps each lead id to its tag names, using one batch name lookup for the distinct tag ids in
     * the current user's corp. Leads with no tag rows get no entry. An empty or null id collection
     * returns an empty map without querying.
     */
    @Override
    public Map<Long, List<String>> getByLeadsIds(Long bizId, Collection<Long> leadsIds) {
        Map<Long, List<String>> result = Maps.newHashMap();
        if (CollectionUtils.isEmpty(leadsIds)) {
            return result;
        }
        List<LeadsTag> leadsTags = leadsTagMapper.getByLeasIds(bizId, leadsIds);
        Set<String> tagIds = leadsTags.stream().map(a -> a.getTagId()).collect(Collectors.toSet());
        Map<String, String> tagMap = scrmTagService.getNameByIds(LoginUtils.getCurrentUserCorpId(), tagIds);
        for (LeadsTag tag : leadsTags) {
            // getOrDefault plus the put below creates the list on a lead's first row; a lead whose
            // tags all lack a name still maps to an empty list.
            List<String> tagNames = result.getOrDefault(tag.getLeadsId(), Lists.newArrayList());
            String tagName = tagMap.get(tag.getTagId());
            // Tag ids with no name in the corp are dropped rather than shown as null.
            if (StringUtils.isNotBlank(tagName)) {
                tagNames.add(tagName);
            }
            result.put(tag.getLeadsId(), tagNames);
        }
        return result;
    }

    /**
     * Same grouping as getByLeadsIds but keeps raw tag ids and skips the name lookup; blank tag
     * ids are left out.
     */
    @Override
    public Map<Long, List<String>> getTagIdsByLeadsIds(Long bizId, Collection<Long> leadsIds) {
        Map<Long, List<String>> result = Maps.newHashMap();
        if (CollectionUtils.isEmpty(leadsIds)) {
            return result;
        }
        List<LeadsTag> leadsTags = leadsTagMapper.getByLeasIds(bizId, leadsIds);
        for (LeadsTag tag : leadsTags) {
            List<String> tagIds = result.getOrDefault(tag.getLeadsId(), Lists.newArrayList());
            String tagId = tag.getTagId();
            if (StringUtils.isNotBlank(tagId)) {
                tagIds.add(tagId);
            }
            result.put(tag.getLeadsId(), tagIds);
        }
        return result;
    }


    /**
     * Adds the given tags to every given lead. Existing rows for those tags are deleted first and
     * then recreated, and the lead's other tags are untouched. Example: leads [1,2] and tags
     * [a,a,b] become tags {a,b}, then 2 deletes match at most 4 rows and 4 new rows are inserted.
     */
    @Override
    public void save(Long bizId, List<Long> leadsIds, List<String> tagIds, boolean toWework) {
        log.info("save tags with leadsIds={},tagIds:{},toWework:{}", leadsIds, tagIds, toWework);
        if (CollectionUtils.isEmpty(leadsIds) || CollectionUtils.isEmpty(tagIds)) {
            return;
        }
        // Removes duplicate tag ids through a HashSet, so the order of tagIds is not kept from
        // here on.
        Set<String> tagSet = new HashSet<>(tagIds);
        tagIds = new ArrayList<>(tagSet);
        log.info("saveTags : {}", tagIds);
        StopWatch stopWatch = new StopWatch("saveTag");
        stopWatch.start();
        // Deleting before inserting keeps a single row per biz, lead and tag even when the tag was
        // already present; both IN lists are non-empty because of the guard above.
        leadsTagMapper.delete(new QueryWrapper<LeadsTag>().eq("biz_id", bizId).in("leads_id", leadsIds).in("tag_id", tagIds));
        Date now = new Date();
        List<LeadsTag> leadsTags = Lists.newArrayList();
        for (Long leadsId : leadsIds) {
            for (String tagId : tagIds) {
                LeadsTag tag = new LeadsTag();
                tag.setBizId(bizId);
                // Each row gets its own number from idGen.
                tag.setNum(idGen.getNum());
                tag.setLeadsId(leadsId);
                tag.setTagId(tagId);
                tag.setCorpId(LoginUtils.getCurrentUserCorpId());
                tag.setCreateBy(LoginUtils.getCurrentUserId());
                tag.setUpdateBy(LoginUtils.getCurrentUserId());
                tag.setCreateTime(now);
                tag.setUpdateTime(now);
                leadsTags.add(tag);
            }
            // The wework mark runs per lead, before the batch insert, and reloads the lead by id
            // inside the private overload.
            if (toWework) {
                // 添加到微信标签中
                markWeworkTag(bizId, LoginUtils.getCurrentUserCorpId(), leadsId, tagIds);
            }
        }
        // The stopwatch covers the delete, row building and wework marking, but not the insert or
        // the later sync calls.
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
        leadsTagMapper.insertBatch(leadsTags);
        if (CollectionUtils.isNotEmpty(leadsIds)) {
            leadsExtInfoService.updateTagCount(bizId, leadsIds);
        }
        // With toWework the sync gets an empty old-tag list and the new tags; otherwise syncTag
        // gets only the applied tags.
        if (toWework) {
            customerSyncService.addTag(bizId, leadsIds, Lists.newArrayList(), tagIds);
        } else {
            customerSyncService.syncTag(bizId, leadsIds, tagIds);
        }
    }

    /**
     * Applies the tags held on raw lead records of one product line to the given leads, with the
     * system user -1 as creator. Returns early on an empty list or an unknown biz. Leads with no
     * raw record, or with blank tags on it, are skipped.
     */
    @Override
    public void allocByLeadsLibs(Long bizId, List<LeadsLib> leadsLibs, Long productLineId) {
        log.info("allocByLeadsLibs bizId:{}, leadsLibs:{}", bizId, leadsLibs);
        if (CollectionUtils.isEmpty(leadsLibs)) {
            log.warn("allocByLeadsLibs leadsLibs is empty, return ");
            return;
        }
        BizSimpleDto bizSimpleDto = scrmBizService.getById(bizId);
        if (ObjectUtils.isEmpty(bizSimpleDto)) {
            log.warn("allocByLeadsLibs bizSimpleDto is null, return ");
            return;
        }

        List<Long> leadsIds = leadsLibs.stream().map(LeadsLib::getId).collect(Collectors.toList());
        List<RawLeadsLib> rawLeadsLibs = Lists.newArrayListWithCapacity(leadsLibs.size());

        // Raw records are fetched in chunks of ConstantField.ONE_THOUSAND ids so that each IN list
        // stays bounded.
        Lists.partition(leadsIds, ConstantField.ONE_THOUSAND).forEach(partLeadsIds -> {
            List<RawLeadsLib> partRawLeadsLibs = rawLeadsLibMapper.selectByProductLineIdAndLeadsIds(bizId, productLineId, partLeadsIds);
            if (CollectionUtils.isNotEmpty(partLeadsIds)) {
                rawLeadsLibs.addAll(partRawLeadsLibs);
            }
        });
        Map<Long, RawLeadsLib> leadsId2RawLeadsLibMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(rawLeadsLibs)) {
            // Collectors.toMap throws IllegalStateException if two raw records carry the same
            // leads lib id.
            leadsId2RawLeadsLibMap = rawLeadsLibs.stream().collect(Collectors.toMap(RawLeadsLib::getLeadsLibId, Functions.identity()));
        }

        Date now = new Date();
        List<LeadsTag> leadsTags = Lists.newArrayList();
        for (LeadsLib leadsLib : leadsLibs) {
            RawLeadsLib rawLeadsLib = leadsId2RawLeadsLibMap.get(leadsLib.getId());
            if (rawLeadsLib == null) {
                continue;
            }
            // 给线索贴标签
            if (StringUtils.isBlank(rawLeadsLib.getTags())) {
                continue;
            }
            // Example: tags "a,b,a" split to [a,b,a] and dedupe to a and b, in no fixed order.
            List<String> tagIds = Arrays.asList(rawLeadsLib.getTags().split(","));
            Set<String> tagSet = new HashSet<>(tagIds);
            tagIds = new ArrayList<>(tagSet);

            log.info("saveTags : {}", tagIds);

            //保存标签在本地库
            for (String tagId : tagIds) {
                LeadsTag tag = new LeadsTag();
                tag.setBizId(bizId);
                tag.setNum(idGen.getNum());
                tag.setLeadsId(leadsLib.getId());
                tag.setTagId(tagId);
                tag.setCorpId(bizSimpleDto.getCorpId());
                tag.setCreateBy(-1L);
                tag.setUpdateBy(-1L);
                tag.setCreateTime(now);
                tag.setUpdateTime(now);

                leadsTags.add(tag);
            }

            // Sync and wework marking happen per lead, before the batch insert further down.
            customerSyncService.syncTag(bizId, Lists.newArrayList(leadsLib.getId()), tagIds);

            // Passes the LeadsLib object itself, so the public overload may write a resolved
            // customer number onto it.
            markWeworkTag(bizId, bizSimpleDto.getCorpId(), leadsLib, tagIds);
            // Blanking the raw tags and saving the record right away means a later call for the
            // same lead finds blank tags and skips it.
            rawLeadsLib.setTags("");
            rawLeadsLibMapper.updateById(rawLeadsLib);

        }
        // When no raw record yielded tags, nothing is inserted and no tag counts are updated.
        if (CollectionUtils.isEmpty(leadsTags)) {
            return;
        }
        leadsTagMapper.insertBatch(leadsTags);

        // Counts are recomputed for all input leads, including the ones skipped above.
        if (CollectionUtils.isNotEmpty(leadsIds)) {
            leadsExtInfoService.updateTagCount(bizId, Lists.newArrayList(leadsIds));
        }
    }

    /**
     * Same flow as allocByLeadsLibs, but starting from raw records, which link to their lead
     * through getLeadsLibId; the wework mark reloads the lead by that id.
     */
    @Override
    public void allocByRawLeadsLibs(Long bizId, List<RawLeadsLib> rawLeadsLibs) {
        log.info("allocByRawLeadsLibs bizId:{}, rawLeadsLibs:{}", bizId, rawLeadsLibs);
        if (CollectionUtils.isEmpty(rawLeadsLibs)) {
            log.warn("allocByRawLeadsLibs leadsLibs is empty, return ");
            return;
        }
        BizSimpleDto bizSimpleDto = scrmBizService.getById(bizId);
        if (ObjectUtils.isEmpty(bizSimpleDto)) {
            log.warn("allocByRawLeadsLibs bizSimpleDto is null, return ");
            return;
        }
        Date now = new Date();
        List<LeadsTag> leadsTags = Lists.newArrayList();
        for (RawLeadsLib rawLeadsLib : rawLeadsLibs) {
            String tags = rawLeadsLib.getTags();
            if (StringUtils.isBlank(tags)) {
                log.info("allocByRawLeadsLibs tags is blank,continue rawLeadsLibIds:{}", rawLeadsLib.getId());
                continue;
            }
            List<String> tagIds = Arrays.asList(tags.split(","));
            Set<String> tagSet = new HashSet<>(tagIds);
            tagIds = new ArrayList<>(tagSet);
            log.info("saveTags : {}", tagIds);
            //保存标签在本地库
            for (String tagId : tagIds) {
                LeadsTag tag = new LeadsTag();
                tag.setBizId(bizId);
                tag.setNum(idGen.getNum());
                tag.setLeadsId(rawLeadsLib.getLeadsLibId());
                tag.setTagId(tagId);
                tag.setCorpId(bizSimpleDto.getCorpId());
                tag.setCreateBy(-1L);
                tag.setUpdateBy(-1L);
                tag.setCreateTime(now);
                tag.setUpdateTime(now);

                leadsTags.add(tag);
            }
            customerSyncService.syncTag(bizId, Lists.newArrayList(rawLeadsLib.getLeadsLibId()), tagIds);

            markWeworkTag(bizId, bizSimpleDto.getCorpId(), rawLeadsLib.getLeadsLibId(), tagIds);

            rawLeadsLib.setTags("");
            rawLeadsLibMapper.updateById(rawLeadsLib);
        }
        if (CollectionUtils.isEmpty(leadsTags)) {
            log.warn("allocByRawLeadsLibs leadsTags is null, return ");
            return;
        }
        leadsTagMapper.insertBatch(leadsTags);


        // Only leads that actually got rows have their tag count recomputed; the set removes
        // repeats from leads with several tags.
        Set<Long> leadsIds = leadsTags.stream().map(LeadsTag::getLeadsId).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(leadsIds)) {
            leadsExtInfoService.updateTagCount(bizId, Lists.newArrayList(leadsIds));
        }
    }

    /**
     * Marks the tags on the wework contact of a lead, for every wework user associated with it.
     * Failed contact-id, mobile and mark calls are logged and not rethrown, and the method returns
     * quietly when any link in the chain is missing. The call to queryContactAssociate is not
     * wrapped, so its exceptions reach the caller.
     */
    @Override
    public void markWeworkTag(Long bizId, String corpId, LeadsLib leadsLib, List<String> tags) {
        log.info("markWeworkTag corpId:{},leadsLib:{},tags:{}", corpId, leadsLib, tags);
        if (leadsLib == null) {
            log.info("markWeworkTag leadsLib is null,return");
            return;
        }
        StopWatchDto timer = new StopWatchDto("markWeworkTagTimer", true, log);
        String customerNum = leadsLib.getCustomerNum();
        String weworkContactId = null;
        // Without a customer number on the lead, the lead still needs a non-blank mobile, and the
        // number is then read from the customer record found by the lead's customerId.
        if (StringUtils.isBlank(customerNum)) {
            log.error("当前线索 customerNum 为空； leadsId:{}", leadsLib.getId());
            if (StringUtils.isBlank(leadsLib.getMobile())) {
                log.error("当前线索 mobile 为空； leadsId:{}", leadsLib.getId());
                return;
            }

            timer.start("selectByMobile");
            CustomerLib customerLib = customerLibMapper.selectById(leadsLib.getCustomerId());
            timer.stop();

            if (Objects.isNull(customerLib) || StringUtils.isBlank(customerLib.getCustomerNum())) {
                timer.print();
                log.error("当前线索 customerLib 或 customerNum 为空； mobile:{}", leadsLib.getMobile());
                return;
            }
            // Writes the resolved number onto the caller's LeadsLib as well as the local variable.
            leadsLib.setCustomerNum(customerLib.getCustomerNum());
            customerNum = customerLib.getCustomerNum();
        }

        //调用客户中心服务
        if (StringUtils.isBlank(customerNum)) {
            log.error("当前线索 customerNum为空， leadsId:{}", leadsLib.getId());
            return;
        }
        // A failure here leaves weworkContactId null, so the blank check below ends the method.
        try {
            timer.start("getWeworkContactId");
            weworkContactId = ccCustomerNumService.getWeworkContactId(bizId, customerNum);
            timer.stop();
        } catch (Exception e) {
            log.error("调用 Service.getWeworkContactId param:{},error:", customerNum, e);
        }

        if (StringUtils.isBlank(weworkContactId)) {
            timer.print();
            log.info("markWeworkTag weworkContactId is null,return");
            return;
        }

        //调用客户中心服务
        List<String> mobiles = Lists.newArrayList();
        try {
            timer.start("getMobilesByContactId");
            mobiles = ccCustomerNumService.getMobilesByContactId(bizId, weworkContactId);
            timer.stop();
        } catch (Exception e) {
            log.error("调用 ccCustomerNumService.getMobilesByContactI param:{} error:", weworkContactId, e);
        }
        timer.start("queryContactAssociate");
        List<ContactAssociateResp> contactAssociateResps = scrmContactService.queryContactAssociate(corpId, customerNum, mobiles);
        timer.stop();

        if (CollectionUtils.isEmpty(contactAssociateResps)) {
            log.info("markWeworkTag contactAssociateResps is empty,return");
            timer.print();
            return;
        }

        // Only the first association result is used; the others are ignored.
        ContactAssociateResp contactAssociateResp = contactAssociateResps.get(0);
        List<WeworkUserAssociateDto> weworkUsers = contactAssociateResp.getWeworkUsers();
        if (CollectionUtils.isEmpty(weworkUsers)) {
            log.info("markWeworkTag weworkUsers is empty,return");
            timer.print();
            return;
        }

        // Every associated wework user id goes into one request, so the tags are marked from each
        // of those users' sides.
        List<String> weworkUserIds = weworkUsers.stream().map(WeworkUserAssociateDto::getWeworkUserId).collect(Collectors.toList());

        ScrmMarkWeworkTagReqDto scrmMarkWeworkTagReqDto = new ScrmMarkWeworkTagReqDto();
        // Only add ids are set; this path never removes tags from the contact.
        scrmMarkWeworkTagReqDto.setAddTagIds(tags);
        scrmMarkWeworkTagReqDto.setCorpId(corpId);
        scrmMarkWeworkTagReqDto.setWeworkUserIds(weworkUserIds);
        scrmMarkWeworkTagReqDto.setContactId(weworkContactId);

        log.info("call scrmContactService markWeworkTag ,scrmMarkWeworkTagReqDto:{}", scrmMarkWeworkTagReqDto);

        try {
            timer.start("markWeworkTag");
            scrmContactService.markWeworkTag(scrmMarkWeworkTagReqDto);
            timer.stop();
        } catch (Exception e) {
            log.error("scrmContactService.markWeworkTag error:param:{}", JSON.toJSONString(scrmMarkWeworkTagReqDto), e);
        }
        timer.print();
    }

    /**
     * Loads the lead by biz and id through selectCustomerIdAndProductLineId and hands it to the
     * public overload; a missing lead is logged and ends the call. When the loaded lead has no
     * customer number, the public overload falls back through its customerId.
     */
    private void markWeworkTag(Long bizId, String corpId, Long leadsId, List<String> tags) {
        log.info("markWeworkTag corpId:{},leadsId:{},tags:{}", corpId, leadsId, tags);
        LeadsLib leadsLib = leadsLibMapper.selectCustomerIdAndProductLineId(bizId, leadsId);
        if (leadsLib == null) {
            log.info("markWeworkTag leadsLib is null,return");
            return;
        }

        markWeworkTag(bizId, corpId, leadsLib, tags);
    }

    /**
     * Returns tag id and name pairs for each requested lead in the current user's biz. Empty or
     * null ids fail with IllegalArgumentException. Example: leads [1,2] with rows (1,a),(1,b) give
     * {1:[a,b], 2:[]}; if no lead has any row, the result is an empty map instead of empty lists.
     */
    @Override
    public Map<Long, List<StrIdAndNameDto>> queryTagMap(Collection<Long> leadsIds) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsIds), "leadsIds is null!");
        List<LeadsTag> tagList = leadsTagMapper.getByLeasIds(LoginUtils.getCurrentUserBizId(), leadsIds);
        if (CollectionUtils.isEmpty(tagList)) {
            return Maps.newHashMap();
        }
        Map<Long, List<StrIdAndNameDto>> result = Maps.newHashMap();
        Map<Long, List<String>> tagMap = Maps.newHashMap();
        Set<String> tagIds = Sets.newHashSet();
        tagList.forEach(leadsTag -> {
            tagIds.add(leadsTag.getTagId());
            List<String> tmpTags = tagMap.getOrDefault(leadsTag.getLeadsId(), Lists.newArrayList());
            tmpTags.add(leadsTag.getTagId());
            tagMap.put(leadsTag.getLeadsId(), tmpTags);
        });
        Map<String, String> tagNameMap = scrmTagService.getNameByIds(LoginUtils.getCurrentUserCorpId(), tagIds);
        leadsIds.forEach(leadsId -> {
            List<String> tmpTags = tagMap.getOrDefault(leadsId, Lists.newArrayList());
            List<StrIdAndNameDto> tags = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(tmpTags)) {
                // A tag id without a name in the corp is kept with a null name.
                tmpTags.forEach(tagId -> tags.add(new StrIdAndNameDto(tagId, tagNameMap.get(tagId))));
            }
            result.put(leadsId, tags);
        });
        return result;
    }

    /**
     * Single-lead form of queryTagMap: rows are read by the login biz and lead id, and tag names
     * that cannot be resolved stay null.
     */
    @Override
    public List<StrIdAndNameDto> queryTags(Long leadsId) {
        Preconditions.checkArgument(leadsId != null, "leadsId is null!");
        List<LeadsTag> tagList = leadsTagMapper.selectList(Wrappers.<LeadsTag>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("leads_id", leadsId));
        if (CollectionUtils.isEmpty(tagList)) {
            return Lists.newArrayList();
        }
        Map<String, String> tagNameMap = scrmTagService.getNameByIds(LoginUtils.getCurrentUserCorpId(), tagList.stream().map(LeadsTag::getTagId).collect(Collectors.toList()));
        List<StrIdAndNameDto> result = Lists.newArrayList();
        tagList.forEach(leadsTag -> result.add(new StrIdAndNameDto(leadsTag.getTagId(), tagNameMap.get(leadsTag.getTagId()))));
        return result;
    }

    /**
     * Asks the customer center for the tags of a customer number, with only bizId and customerNum
     * set on the request, and converts them to id and name pairs; a null or empty reply gives an
     * empty list.
     */
    @Override
    public List<StrIdAndNameDto> queryCustomerCenterTags(Long bizId, String customerNum, String productLineNum, String source, String weworkUserId) {
        SetTagReq tagReq = new SetTagReq();
        tagReq.setBizId(bizId);
        tagReq.setCustomerNum(customerNum);
        List<IdAndNameDto> tags = ccCustomerTagService.getTags(tagReq);
        if (CollectionUtils.isEmpty(tags)) {
            return Lists.newArrayList();
        }
        List<StrIdAndNameDto> result = Lists.newArrayList();
        tags.forEach(idAndNameDto -> result.add(new StrIdAndNameDto(idAndNameDto.getId(), idAndNameDto.getName())));
        return result;
    }

    /**
     * Lists a lead's tag ids. The biz comes from the login and falls back to BizTableContext when
     * there is none, so it also works outside a user request.
     */
    @Override
    public List<String> queryTagIds(Long leadsId) {
        Preconditions.checkArgument(leadsId != null, "leadsId is null!");
        Long bizId = LoginUtils.getCurrentUserBizId();
        if (bizId == null) {
            bizId = BizTableContext.getBizId();
        }
        List<LeadsTag> tagList = leadsTagMapper.getByLeasIds(bizId, Collections.singleton(leadsId));
        if (CollectionUtils.isEmpty(tagList)) {
            return Lists.newArrayList();
        }
        return tagList.stream().map(LeadsTag::getTagId).collect(Collectors.toList());
    }

    /**
     * Within one transaction, replaces the rows of the requested tags on one lead and keeps its
     * other tags. Example: existing [a,b] and request [b,c] delete and reinsert b and c, and the
     * trend log then gets old [a,b] and new a plus b and c. A null or empty request inserts
     * nothing and records no trend, but still recounts tags and calls sync.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveTags(Long leadsId, List<String> tagIds, JsonContentDto jsonContentDto, Integer customerFollowType) {
        if (tagIds == null) {
            tagIds = Lists.newArrayList();
        }
        Set<String> tagSet = new HashSet<>(tagIds);
        tagIds = new ArrayList<>(tagSet);
        log.info("saveTags : {}", tagIds);
        boolean update = false;
        // Read before any delete, so existTagIds holds the state from before this call.
        List<String> existTagIds = queryTagIds(leadsId);
        List<String> cloneExistTags = Lists.newArrayList(existTagIds);
        // After removeAll, cloneExistTags holds the existing tags that were not requested; a, in
        // the example above.
        cloneExistTags.removeAll(tagIds);
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("saveTags bizId:{}", bizId);
        if (bizId == null) {
            bizId = BizTableContext.getBizId();
        }
        String corpId = LoginUtils.getCurrentUserCorpId();
        if (StringUtils.isBlank(corpId)) {
            // Without a login corp, the corp is taken from the biz record.
            corpId = scrmBizService.getById(bizId).getCorpId();
        }
        Long userId = LoginUtils.getCurrentUserId();
        if (userId == null) {
            // -1 marks a change made without a logged-in user, as the alloc methods do.
            userId = -1L;
        }
        if (CollectionUtils.isNotEmpty(tagIds)) {
            leadsTagMapper.delete(new QueryWrapper<LeadsTag>().eq("biz_id", bizId).eq("leads_id", leadsId).in("tag_id", tagIds));
            update = true;
        }
        List<String> cloneNewTags = Lists.newArrayList(tagIds);
        // Null ids are stripped only from the insert list; List.remove(Object) drops one match per
        // pass, hence the loop.
        while (cloneNewTags.contains(null)) {
            cloneNewTags.remove(null);
        }
        Date now = new Date();
        if (CollectionUtils.isNotEmpty(cloneNewTags)) {
            List<LeadsTag> tags = Lists.newArrayList();
            for (String tagId : cloneNewTags) {
                LeadsTag leadsTag = LeadsTag.builder().leadsId(leadsId)
                        .num(idGen.getNum())
                        .bizId(bizId)
                        .corpId(corpId)
                        .tagId(tagId)
                        .createBy(userId)
                        .updateBy(userId)
                        .createTime(now)
                        .updateTime(now).build();
                tags.add(leadsTag);
            }
            leadsTagMapper.insertBatch(tags);
            List<Long> leadsIds = tags.stream().map(LeadsTag::getLeadsId).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(leadsIds)) {
                leadsExtInfoService.updateTagCount(bizId, leadsIds);
            }
            update = true;
        }
        // Recounts even when nothing was inserted, so the count follows the delete above.
        if (leadsId != null) {
            leadsExtInfoService.updateTagCount(bizId, Lists.newArrayList(leadsId));
        }
        // Sync receives an empty old list and the inserted tags.
        customerSyncService.addTag(bizId, Lists.newArrayList(leadsId), Lists.newArrayList(), cloneNewTags);
        if (update) {
            // Existing-but-not-requested plus requested gives the union that the trend log records
            // as the new tag list.
            cloneExistTags.addAll(tagIds);
            customerTrendService.tagUpdate(bizId, leadsId, userId, existTagIds, cloneExistTags, jsonContentDto, customerFollowType);
        }
    }

    /**
     * Within one transaction, adds tags to one lead and keeps the existing ones. If every
     * requested tag already exists, including an empty request, it returns before any write, sync
     * or trend. Otherwise every requested tag is deleted and reinserted, even ones already
     * present. Example: existing [a] and request [a,b] delete and reinsert a and b, then sync and
     * trend get old [a] and new {a,b}.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addTags(Long leadsId, List<String> tagIds, JsonContentDto jsonContentDto, Integer customerFollowType) {
        if (tagIds == null) {
            tagIds = Lists.newArrayList();
        }
        Set<String> tagSet = new HashSet<>(tagIds);
        tagIds = new ArrayList<>(tagSet);
        log.info("saveTags : {}", tagIds);
        List<String> existTagIds = queryTagIds(leadsId);
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("addTags bizId:{}", bizId);
        if (bizId == null) {
            bizId = BizTableContext.getBizId();
        }
        String corpId = LoginUtils.getCurrentUserCorpId();
        if (StringUtils.isBlank(corpId)) {
            corpId = scrmBizService.getById(bizId).getCorpId();
        }
        Long userId = LoginUtils.getCurrentUserId();
        if (userId == null) {
            userId = -1L;
        }
        // Because this also returns on an empty request, the delete below never runs with an empty
        // IN list.
        if (existTagIds.containsAll(tagIds)) {
            return;
        }
        leadsTagMapper.delete(new QueryWrapper<LeadsTag>().eq("biz_id", bizId).eq("leads_id", leadsId).in("tag_id", tagIds));
        // The union of existing and requested tags, without nulls, is the new tag list passed to
        // sync and trend.
        Set<String> cloneNewTags = Sets.newHashSet(existTagIds);
        cloneNewTags.addAll(tagIds);
        while (cloneNewTags.contains(null)) {
            cloneNewTags.remove(null);
        }
        Date now = new Date();
        List<LeadsTag> tags = Lists.newArrayList();
        for (String tagId : tagIds) {
            LeadsTag leadsTag = LeadsTag.builder().leadsId(leadsId)
                    .num(idGen.getNum())
                    .bizId(bizId)
                    .corpId(corpId)
                    .tagId(tagId)
                    .createBy(userId)
                    .updateBy(userId)
                    .createTime(now)
                    .updateTime(now).build();
            tags.add(leadsTag);
        }
        leadsTagMapper.insertBatch(tags);
        customerSyncService.addTag(bizId, Lists.newArrayList(leadsId), existTagIds, cloneNewTags);
        customerTrendService.tagUpdate(bizId, leadsId, userId, existTagIds, Lists.newArrayList(cloneNewTags), jsonContentDto, customerFollowType);
        // Recounts after the insert so the stored count includes the added tags.
        if (leadsId != null) {
            leadsExtInfoService.updateTagCount(bizId, Lists.newArrayList(leadsId));
        }
    }

}
