/*
 * Records sales follow-ups on leads ("num" identifies a lead within the current user's business),
 * lists and aggregates follow records, changes lead and binding stages, and manages follow-up
 * appointments with their reminder notices. The follow overloads funnel into the first one, which
 * builds a LeadsFollowRecord, delegates any stage change to modStage and tag saving to
 * leadsTagService, inserts the record, syncs it, then calls addFollowAppointment. A lead may be
 * bound to several users through LeadsBindingInfo rows, each with its own stage. multifollowShare
 * and stageUpdateMode read business configuration that decides whose records are listed and
 * whether a binder's stage change also moves the lead's own stage.
 */
package cn.mirevo.crm.sal.follow.service.impl;

import cn.mirevo.crm.common.dto.conf.LeadsConfExtend;
import cn.mirevo.crm.common.dto.conf.MultiFollowConf;
import cn.mirevo.crm.common.dto.conf.SalesModelConf;
import cn.mirevo.crm.common.dto.follow.FollowRespDto;
import cn.mirevo.crm.common.enums.LeadsFieldSysEnum;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.dal.config.mapper.ProductLineMapper;
import cn.mirevo.crm.dal.leads.dto.FollowAppointmentStatisticItem;
import cn.mirevo.crm.dal.leads.entity.FollowAppointment;
import cn.mirevo.crm.dal.leads.entity.LeadsBindingInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsFollowRecord;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.FollowAppointmentMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsBindingInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsFollowRecordMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.dto.FollowAppointmentListItem;
import cn.mirevo.crm.sal.follow.dto.FollowAppointmentListReq;
import cn.mirevo.crm.sal.follow.dto.FollowAppointmentStatisticReq;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.follow.service.FollowService;
import cn.mirevo.crm.sal.leads.service.CustomerSyncService;
import cn.mirevo.crm.sal.leads.service.LeadsStageService;
import cn.mirevo.crm.sal.leads.service.LeadsTagService;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.enums.NoticeType;
import com.kuaike.scrm.common.service.NoticeService;
import com.kuaike.scrm.common.service.ScrmCallService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.req.AddNoticeReq;
import com.kuaike.scrm.common.service.dto.req.notice.NoticeExtendParam;
import com.kuaike.scrm.common.service.dto.resp.CallRecordDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * Spring service; nearly every write and lookup is scoped by the logged-in user's business id and
 * user id taken from LoginUtils, so the methods assume a request with a logged-in user.
 */
@Service
public class FollowServiceImpl implements FollowService {

    private static final Logger log = LoggerFactory.getLogger(FollowServiceImpl.class);

    @Resource
    LeadsFollowRecordMapper leadsFollowRecordMapper;
    @Resource
    LeadsLibMapper leadsLibMapper;
    @Resource
    CustomerTrendService customerTrendService;
    @Resource
    LeadsTagService leadsTagService;
    @Resource
    IdGen idGen;
    @Resource
    SysConfigService sysConfigService;
    @Resource
    LeadsBindingInfoMapper leadsBindingInfoMapper;
    @Resource
    ScrmStageService scrmStageService;
    @Resource
    ScrmUserService scrmUserService;
    @Resource
    ScrmCallService scrmCallService;
    @Autowired
    LeadsStageService leadsStageService;
    @Autowired
    CustomerSyncService customerSyncService;

    @Autowired
    private NoticeService noticeService;

    @Autowired
    private FollowAppointmentMapper followAppointmentMapper;

    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    @Autowired
    private ProductLineMapper productLineMapper;


    @Override
    @Transactional(rollbackFor = Exception.class)
    public LeadsLib follow(String num, Integer followType, Long stageId, String remark, List<String> tagIds, String followContent,
                           Long appointmentTime, String attachName, String attachUrl, String videoUrl, Integer videoDuration,
                           String callRecordNum) {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null!");

        LeadsLib leadsLib = leadsLibMapper.selectOne(new QueryWrapper<LeadsLib>()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("num", num));
        if (leadsLib == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }

        // Binding of the current user to this lead, or null if the user is not a binder; it picks
        // the "before" stage here and the biz id of the appointment later.
        LeadsBindingInfo bindInfo = leadsBindingInfoMapper.selectOne(Wrappers.<LeadsBindingInfo>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("leads_id", leadsLib.getId())
                .eq("binding_user_id", LoginUtils.getCurrentUserId()));

        LeadsFollowRecord leadsFollowRecord = new LeadsFollowRecord();
        leadsFollowRecord.setNum(idGen.getNum());
        leadsFollowRecord.setLeadsId(leadsLib.getId());

        // The binder's own stage counts as the starting point only when a stage change is
        // requested; a plain follow without stageId records the lead-level stage.
        if (bindInfo != null && Objects.nonNull(stageId)) {
            leadsFollowRecord.setBeforeStageId(bindInfo.getStageId());
        } else {
            leadsFollowRecord.setBeforeStageId(leadsLib.getStageId());
        }
        if (Objects.nonNull(stageId)) {
            leadsFollowRecord.setAfterStageId(stageId);
        }
        leadsFollowRecord.setFollowContent(followContent);

        if (appointmentTime != null) {
            leadsFollowRecord.setAppointmentTime(new Date(appointmentTime));
        }
        leadsFollowRecord.setTrackType(followType);
        leadsFollowRecord.setAttachName(attachName);
        leadsFollowRecord.setAttachUrl(attachUrl);
        leadsFollowRecord.setCallRecordId(callRecordNum);

        leadsFollowRecord.setVideoUrl(videoUrl);
        leadsFollowRecord.setVideoDuration(videoDuration);
        leadsFollowRecord.setCreateBy(LoginUtils.getCurrentUserId());
        leadsFollowRecord.setUpdateBy(LoginUtils.getCurrentUserId());
        leadsFollowRecord.setCreateTime(new Date());
        leadsFollowRecord.setUpdateTime(new Date());
        leadsFollowRecord.setBizId(LoginUtils.getCurrentUserBizId());
        leadsFollowRecord.setCorpId(LoginUtils.getCurrentUserCorpId());

        // Filled by modStage and saveTags with what changed, so the trend entry carries the stage
        // and tag changes of this follow together.
        JsonContentDto jsonContentDto = new JsonContentDto();
        // Runs after the before-stage was read from objects loaded earlier, so the record keeps
        // the pre-change stage even though modStage updates lead and binding rows.
        if (Objects.nonNull(stageId)) {
            modStage(num, stageId, remark, jsonContentDto, CustomerFollowType.USER_FOLLOW.getValue());
        }

        leadsTagService.saveTags(leadsLib.getId(), tagIds, jsonContentDto, CustomerFollowType.USER_FOLLOW.getValue());
        // Inserted after the stage and tag changes; the sync and the appointment that follow both
        // take this record, and the appointment links to it through its id.
        leadsFollowRecordMapper.insert(leadsFollowRecord);
        customerSyncService.syncFollow(LoginUtils.getCurrentUserBizId(),leadsFollowRecord);
        addFollowAppointment(appointmentTime, leadsLib, bindInfo, leadsFollowRecord);
        leadsLibMapper.updateIsFollowedById(leadsLib.getId());
        return leadsLib;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void follow(String num, Integer followType, Long stageId, String remark, LeadsConfExtend business,
            List<String> tagIds, String followContent, Long appointmentTime, String attachName, String attachUrl,
            String videoUrl, Integer videoDuration) {
        LeadsLib leadsLib = follow(num, followType, stageId, remark, tagIds, followContent, appointmentTime,
                attachName, attachUrl, videoUrl, videoDuration,"");
        // Reloads the lead because the instance returned by follow was read before modStage ran;
        // copying business fields onto the stale instance and saving it would overwrite the new
        // stage.
        leadsLib = leadsLibMapper.selectById(leadsLib.getId());
        // Every readable property of business with a matching writable property on LeadsLib is
        // copied, null values included, before the whole row is saved.
        BeanUtils.copyProperties(business, leadsLib);
        leadsLibMapper.updateById(leadsLib);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void follow(String num, Integer followType, Long stageId, String remark, Map<String, String> businessInfo,
        List<String> tagIds, String followContent, Long appointmentTime, String attachName, String attachUrl,
        String videoUrl, Integer videoDuration, String callRecordNum) {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num is null!");
        Preconditions.checkArgument(StringUtils.isNotBlank(followContent), "followContent is null!");
        LeadsLib leadsLib = leadsLibMapper.selectOne(new QueryWrapper<LeadsLib>()
            .eq("biz_id", LoginUtils.getCurrentUserBizId())
            .eq("num", num));
        if (leadsLib == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }
        // Each key is either the market-user field, stored as a user id resolved from the user
        // number, or a name in LeadsConfExtend.extendFields, set by reflection on the LeadsLib
        // field of that exact name; any other key is ignored.
        for (Map.Entry<String, String> keyEntry : businessInfo.entrySet()) {
            String key = keyEntry.getKey();
            if (key.equals(LeadsFieldSysEnum.MARKET_USER_ID.getFieldName())) {
                leadsLib.setMarketUserId(scrmUserService.getIdByNum(businessInfo.get(key)));
            } else if (LeadsConfExtend.extendFields.contains(key)) {
                // The value is assigned as a String, so only String fields can take it; a missing
                // field or type mismatch is printed and that key is skipped without failing the
                // transaction.
                try {
                    Field field = LeadsLib.class.getDeclaredField(key);
                    field.setAccessible(true);
                    field.set(leadsLib, businessInfo.get(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Saved before calling follow, which loads the lead again by biz id and num and so sees
        // these changes.
        leadsLibMapper.updateById(leadsLib);
        follow(num, followType, stageId, remark, tagIds, followContent, appointmentTime,
                attachName, attachUrl, videoUrl, videoDuration,callRecordNum);
    }

    @Override
    public Map<Long, LeadsFollowRecord> queryLatestByLeadsIds(Long bizId, Collection<Long> leadsIds) {
        // Empty or null input returns an empty map without querying.
        if (CollectionUtils.isEmpty(leadsIds)) {
            return Maps.newHashMap();
        }

        List<LeadsFollowRecord> records = leadsFollowRecordMapper.queryLatestByLeadsIds(bizId, leadsIds);
        // If the mapper returns more than one row for a lead, the merge function keeps the first
        // one seen.
        return records.stream().collect(Collectors.toMap(LeadsFollowRecord::getLeadsId, Function.identity(), (o, v) -> o));
    }

    @Override
    public Map<Long, Integer> countByLeadsIds(Long bizId, Collection<Long> leadsIds) {
        // Empty or null input returns an empty map without a database call.
        if (CollectionUtils.isEmpty(leadsIds)) {
            return Maps.newHashMap();
        }

        return leadsFollowRecordMapper.countByLeadsIds(bizId, leadsIds);
    }

    @Override
    public List<FollowRespDto> list(Long bizId, String leadsNum, PageDto pageDto) {
        Preconditions.checkArgument(bizId != null);
        Preconditions.checkArgument(StringUtils.isNotBlank(leadsNum));
        Preconditions.checkArgument(pageDto != null, "pageDto is null!");
        LeadsLib leadsLib = leadsLibMapper.selectOne(new QueryWrapper<LeadsLib>()
                .eq("biz_id", bizId)
                .eq("num", leadsNum)
        );
        if (leadsLib == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }
        List<LeadsFollowRecord> recordList = null;
        int count = 0;
        // All binder user ids of the lead, across every business id, since only leads_id is
        // filtered.
        List<Long> bindUserIds = leadsBindingInfoMapper.selectList(new QueryWrapper<LeadsBindingInfo>()
                        .eq("leads_id", leadsLib.getId()))
                .stream().map(LeadsBindingInfo::getBindingUserId).collect(Collectors.toList());
        // With sharing on, every record of the lead is listed, so the binder filter is passed as
        // null.
        if (multifollowShare(bizId)) {
            // 分页只用于跟进记录的查询
            PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize());
            recordList = leadsFollowRecordMapper.selectRecordList(leadsLib.getBizId(), leadsLib.getId(), null);
            count = leadsFollowRecordMapper.countRecordList(leadsLib.getBizId(), leadsLib.getId(), null);
        } else if (bindUserIds.contains(LoginUtils.getCurrentUserId()) && bindUserIds.size() != 1) {
            bindUserIds.remove(LoginUtils.getCurrentUserId());
            // PageHelper only paginates the next MyBatis query on this thread, so countRecordList
            // right after it runs over all matching rows.
            PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize());
            recordList = leadsFollowRecordMapper.selectRecordList(leadsLib.getBizId(), leadsLib.getId(), bindUserIds);
            count = leadsFollowRecordMapper.countRecordList(leadsLib.getBizId(), leadsLib.getId(), bindUserIds);
        } else {
            PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize());
            recordList = leadsFollowRecordMapper.selectRecordList(leadsLib.getBizId(), leadsLib.getId(), null);
            count = leadsFollowRecordMapper.countRecordList(leadsLib.getBizId(), leadsLib.getId(), null);
        }

        pageDto.setCount(count);
        pageDto.setCurPageCount(recordList.size());
        if (CollectionUtils.isEmpty(recordList)) {
            return Lists.newArrayList();
        }
        //根据更新时间排序
        recordList.sort((a, b) -> Long.compare(b.getUpdateTime().getTime(), a.getUpdateTime().getTime()));

        Set<Long> stageIds = Sets.newHashSet();
        Set<Long> userIds = Sets.newHashSet();

        recordList.forEach(record -> {
            // Zero is treated like null, meaning no stage, so it is never sent to the stage
            // lookup.
            if (record.getBeforeStageId() != null && record.getBeforeStageId() != 0L) {
                stageIds.add(record.getBeforeStageId());
            }
            if (record.getAfterStageId() != null && record.getAfterStageId() != 0L) {
                stageIds.add(record.getAfterStageId());
            }
            userIds.add(record.getCreateBy());
        });

        // Stages are fetched in one batch for all ids on the page; with none collected an empty
        // map is used and the stage fields below become null.
        Map<Long, StageDto> stageDtoMap = null;
        if (CollectionUtils.isNotEmpty(stageIds)) {
            stageDtoMap = scrmStageService.getMapByIds(bizId, stageIds);
        } else {
            stageDtoMap = Maps.newHashMap();
        }

        Map<Long, String> userMap = scrmUserService.getNameByIds(userIds);
        List<FollowRespDto> followRespDtos = Lists.newArrayList();

        // 通话录音
        List<String> callRecordIds = recordList.stream()
                .filter(record -> StringUtils.isNotBlank(record.getCallRecordId()))
                .map(LeadsFollowRecord::getCallRecordId)
                .collect(Collectors.toList());

        List<CallRecordDto> callRecords = scrmCallService.recordList(callRecordIds);

        // Keyed by call record number; two returned records with the same number would make toMap
        // throw IllegalStateException.
        Map<String, CallRecordDto> relationDtoMap = callRecords.stream()
                .collect(Collectors.toMap(CallRecordDto::getNum, Function.identity()));

        for (LeadsFollowRecord leadsFollowRecord : recordList) {
            FollowRespDto respDto = new FollowRespDto();
            // Same-named properties are copied first; the lines below then set the fields whose
            // names differ between the entity and the DTO.
            BeanUtils.copyProperties(leadsFollowRecord, respDto);
            respDto.setStageBefore(stageDtoMap.get(leadsFollowRecord.getBeforeStageId()));
            respDto.setStageAfter(stageDtoMap.get(leadsFollowRecord.getAfterStageId()));
            respDto.setFollowUser(userMap.get(leadsFollowRecord.getCreateBy()));
            respDto.setFollowType(leadsFollowRecord.getTrackType());

            // For a follow linked to a call, the call's voice URL and duration replace the video
            // fields that were copied from the record; an unmatched call id leaves the copied
            // values.
            if (StringUtils.isNotBlank(leadsFollowRecord.getCallRecordId())) {
                CallRecordDto callRecordDto = relationDtoMap.get(leadsFollowRecord.getCallRecordId());
                if (!ObjectUtils.isEmpty(callRecordDto)) {
                    respDto.setVideoUrl(callRecordDto.getVoiceUrl());
                    respDto.setVideoDuration(callRecordDto.getCallDuration());
                }
            }
            followRespDtos.add(respDto);
        }
        return followRespDtos;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modStage(String leadsNum, Long stageId, String remark, JsonContentDto jsonContentDto,
                         Integer customerFollowType) {
        Preconditions.checkArgument(StringUtils.isNotBlank(leadsNum), "leadsNum is null!");
        Preconditions.checkArgument(stageId != null, "stageId is null!");

        LeadsLib leadsLib = leadsLibMapper.selectOne(new QueryWrapper<LeadsLib>()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("num", leadsNum));
        if (leadsLib == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }

        LeadsBindingInfo bindInfo = leadsBindingInfoMapper.selectOne(Wrappers.<LeadsBindingInfo>query()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("leads_id", leadsLib.getId())
                .eq("binding_user_id", LoginUtils.getCurrentUserId()));
        // Pre-change stage, compared at the end to decide whether a stage-change trend is
        // recorded.
        Long leadsBeaforeStage = leadsLib.getStageId();

        String beforeRemark = leadsLib.getRemark();
        // 改阶段前的线索，轨迹按改前、改后记录
        LeadsLib beforeLeads = new LeadsLib();
        // Shallow snapshot taken before leadsLib is mutated, so the trend service receives the
        // lead as it was.
        BeanUtils.copyProperties(leadsLib, beforeLeads);

        // No binding for this user: the lead's own stage is changed. The fields are also set on
        // leadsLib so the comparison at the end sees the new value.
        if (bindInfo == null) {
            leadsLib.setStageId(stageId);
            leadsLib.setRemark(remark);
            leadsStageService.updateStage(LoginUtils.getCurrentUserBizId(), Lists.newArrayList(leadsLib.getId()),
                    stageId, remark, null, null);
        } else {
            bindInfo.setStageId(stageId);
            bindInfo.setRemark(remark);
            bindInfo.setUpdateTime(new Date());
            leadsBindingInfoMapper.updateStageId(LoginUtils.getCurrentUserBizId(), Lists.newArrayList(bindInfo.getId()), stageId, remark, LoginUtils.getCurrentUserId(), new Date());

            // Number of binders on the lead; a single binder means the binding stage and lead
            // stage are kept equal.
            int count = leadsBindingInfoMapper.selectList(new QueryWrapper<LeadsBindingInfo>()
                    .eq("biz_id", leadsLib.getBizId())
                    .eq("leads_id", leadsLib.getId())
            ).size();

            int mode = stageUpdateMode(leadsLib.getBizId());
            // Mode 1 from configuration, or a lone binder, copies the stage to the lead
            // unconditionally.
            if (mode == 1 || count == 1) {
                leadsLib.setStageId(stageId);
                leadsLib.setRemark(remark);
                leadsStageService.updateStage(LoginUtils.getCurrentUserBizId(), Lists.newArrayList(leadsLib.getId()),
                        stageId, remark, null, null);
            } else {
                // Otherwise the lead stage only moves forward or sideways. Example: lead stage at
                // index 3, requested stage at index 2 gives 2 >= 3 false, so only the binding
                // changes; a stage missing from the index map counts as -1, so it never replaces a
                // known stage.
                Map<Long, Integer> indexMap = scrmStageService.getStageIndex(LoginUtils.getCurrentUserBizId());
                Integer leadsOrder = indexMap.getOrDefault(leadsLib.getStageId(), -1);
                Integer currentOrder = indexMap.getOrDefault(stageId, -1);

                if (currentOrder >= leadsOrder) {
                    leadsLib.setStageId(stageId);
                    leadsLib.setRemark(remark);
                    leadsStageService.updateStage(LoginUtils.getCurrentUserBizId(), Lists.newArrayList(leadsLib.getId()),
                            stageId, remark, null, null);
                }
            }
        }
        // Only a real change of the lead-level stage writes a trend entry and resets the stage
        // remain-days; a binding-only change skips both.
        if (!leadsBeaforeStage.equals(leadsLib.getStageId())) {
            customerTrendService.stageUpdate(leadsLib.getBizId(), beforeLeads, LoginUtils.getCurrentUserId(),
                    leadsLib.getStageId(), leadsLib.getRemark(), jsonContentDto, customerFollowType);
            leadsBindingInfoMapper.updateFollowStageRemainDays(leadsLib.getBizId(), leadsLib.getId(),LoginUtils.getCurrentUserId());
        }
        // For a binder the follow-rate remain-days are updated whether or not the lead stage
        // moved.
        if (bindInfo != null) {
            leadsBindingInfoMapper.updateFollowRateRemainDays(leadsLib.getBizId(), leadsLib.getId(),LoginUtils.getCurrentUserId());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modTags(String leadsNum, List<String> tagIds) {
        Preconditions.checkArgument(StringUtils.isNotBlank(leadsNum), "leadsNum is null!");
        LeadsLib leadsLib = leadsLibMapper.selectOne(new QueryWrapper<LeadsLib>()
                .eq("biz_id", LoginUtils.getCurrentUserBizId())
                .eq("num", leadsNum));
        if (leadsLib == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }

        // No JsonContentDto is passed, unlike the follow path, and the change is tagged as a tag
        // modification.
        leadsTagService.saveTags(leadsLib.getId(), tagIds, null, CustomerFollowType.MOD_TAG.getValue());
    }

    @Override
    public Map<Long, List<LeadsFollowRecord>> followRecordMap(Long bizId, Long bindUserId, boolean excludeOthers,
                                                              Collection<Long> leadsIds) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsIds), "leadsIds is null!");
        Map<Long, List<LeadsFollowRecord>> recordMap = leadsFollowRecordMapper.selectList(new QueryWrapper<LeadsFollowRecord>()
                        .eq("biz_id", bizId)
                        .in("leads_id", leadsIds))
                .stream()
                .collect(Collectors.groupingBy(LeadsFollowRecord::getLeadsId));

        Map<Long, List<Long>> bindUserMap = null;
        if (excludeOthers) {
            // Only loaded when excludeOthers is set; the loop relies on this being non-null in
            // that case.
            bindUserMap = leadsBindingInfoMapper.selectList(new QueryWrapper<LeadsBindingInfo>()
                            .eq("biz_id", bizId)
                            .in("leads_id", leadsIds))
                    .stream()
                    .collect(Collectors.groupingBy(LeadsBindingInfo::getLeadsId,
                            Collectors.mapping(LeadsBindingInfo::getBindingUserId, Collectors.toList())));
        }
        for (Long leadsId : leadsIds) {
            List<LeadsFollowRecord> followRecordList = recordMap.getOrDefault(leadsId, Lists.newArrayList());
            // Drops records created by the lead's other binders while keeping those by bindUserId
            // and by non-binders. Example: binders 7 and 9 with bindUserId 7 keep records by 7 and
            // by 12 but drop those by 9.
            if (excludeOthers) {
                List<Long> bindUserIds = bindUserMap.getOrDefault(leadsId, Lists.newArrayList());
                if (bindUserId != null) {
                    bindUserIds.remove(bindUserId);
                }
                followRecordList = followRecordList.stream()
                        .filter(leadsFollowRecord -> !bindUserIds.contains(leadsFollowRecord.getCreateBy()))
                        .collect(Collectors.toList());
            }
            followRecordList.sort((a, b) -> Long.compare(b.getCreateTime().getTime(), a.getCreateTime().getTime()));
            // Writes back the filtered, sorted list, which also adds entries for ids the query
            // returned nothing for.
            recordMap.put(leadsId, followRecordList);
        }
        return recordMap;
    }

    @Override
    public boolean multifollowShare(Long bizId) {
        SalesModelConf salesModelConf = sysConfigService.getSalesModeConf(bizId);
        if (salesModelConf == null) {
            return true;
        }
        if (salesModelConf.getSalesModel() == null || salesModelConf.getSalesModel() == 0 ||
                salesModelConf.getMultiFollowLimit() == null || salesModelConf.getMultiFollowLimit() == 1) {
            return true;
        }
        MultiFollowConf multiFollowConf = sysConfigService.getMultiFollowConf(bizId);
        return multiFollowConf != null && multiFollowConf.getFollowRecordShare() != null &&
                multiFollowConf.getFollowRecordShare() == 1;
    }

    /**
     * Returns the configured followStage value, or -1 when unset; modStage only tests for 1.
     */
    private int stageUpdateMode(Long bizId) {
        MultiFollowConf multiFollowConf = sysConfigService.getMultiFollowConf(bizId);
        if (multiFollowConf != null && multiFollowConf.getFollowStage() != null) {
            return multiFollowConf.getFollowStage();
        }
        return -1;
    }

    @Override
    public List<FollowAppointmentStatisticItem> followAppointmentStatistics(FollowAppointmentStatisticReq req) {
        log.info("followAppointmentStatistics with req={}", req);
        req.validate();
        Long userId = LoginUtils.getCurrentUserId();
        // Counts only appointments of the current user; the business id is not passed.
        return followAppointmentMapper.statistic(userId, req.getStartTime(), req.getEndTime());
    }

    @Override
    public List<FollowAppointmentListItem> followAppointList(FollowAppointmentListReq req) {
        log.info("followAppointList with req={}", req);
        req.validate();
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        // The requested day is widened to its start and end so every appointment on that day
        // matches.
        Date startTime = DateUtil.getDateBegin(req.getDate());
        Date endTime = DateUtil.getDateEnd(req.getDate());
        List<FollowAppointment> followAppointments = followAppointmentMapper.queryList(userId,
                req.getClicked(), startTime, endTime, req.getPageDto());
        // Paging fields are filled only when the request carries a PageDto; curPageCount is the
        // number of appointments fetched, which can exceed the items returned when a lead is
        // skipped below.
        if (req.getPageDto() != null) {
            req.getPageDto().setCurPageCount(followAppointments.size());
            req.getPageDto().setCount(
                    followAppointmentMapper.countList(userId, req.getClicked(), startTime, endTime));
        }
        List<Long> leadsIds = followAppointments.stream().map(a -> a.getLeadsId()).collect(Collectors.toList());
        // Leads are fetched in one batch within the current business; appointments whose lead is
        // not found are skipped.
        List<LeadsLib> leadsLibs = leadsLibMapper.getByIds(bizId, leadsIds);
        Map<Long, LeadsLib> leadsId2Item = leadsLibs.stream().collect(Collectors.toMap(a -> a.getId(), a -> a));
        List<FollowAppointmentListItem> results = Lists.newArrayList();
        for (FollowAppointment followAppointment : followAppointments) {
            LeadsLib leadsLib = leadsId2Item.get(followAppointment.getLeadsId());
            if (Objects.isNull(leadsLib)) {
                continue;
            }
            // Collects the lead's non-empty mobile numbers in the order mobile, then mobile1 to
            // mobile4.
            List<String> mobiles = Lists.newArrayList();
            if (StringUtils.isNotEmpty(leadsLib.getMobile())) {
                mobiles.add(leadsLib.getMobile());
            }
            if (StringUtils.isNotEmpty(leadsLib.getMobile1())) {
                mobiles.add(leadsLib.getMobile1());
            }
            if (StringUtils.isNotEmpty(leadsLib.getMobile2())) {
                mobiles.add(leadsLib.getMobile2());
            }
            if (StringUtils.isNotEmpty(leadsLib.getMobile3())) {
                mobiles.add(leadsLib.getMobile3());
            }
            if (StringUtils.isNotEmpty(leadsLib.getMobile4())) {
                mobiles.add(leadsLib.getMobile4());
            }

            FollowAppointmentListItem item = new FollowAppointmentListItem();
            item.setId(followAppointment.getId());
            item.setBookTime(followAppointment.getNextTime());
            item.setCustomerId(leadsLib.getCustomerNum());
            item.setMobile(mobiles);
            // The item's leadsId is the lead number, not its database id, and customerId is the
            // lead's customer number.
            item.setLeadsId(leadsLib.getNum());
            item.setStudentName(leadsLib.getName());
            item.setClicked(followAppointment.getClicked());
            results.add(item);
        }

        return results;
    }

    @Override
    public void followAppointmentClick(Long id) {
        log.info("followAppointmentClick id={}", id);
        Long userId = LoginUtils.getCurrentUserId();
        FollowAppointment followAppointment = followAppointmentMapper.selectById(id);
        // Fails with IllegalArgumentException if the appointment does not exist or was created by
        // another user.
        Preconditions.checkArgument(Objects.nonNull(followAppointment) &&
                Objects.equals(followAppointment.getCreateBy(), userId), "未找到记录");
        // Already clicked: returns without writing, so repeated clicks leave update time and
        // updater unchanged.
        if (followAppointment.getClicked() == 1) {
            return;
        }

        followAppointment.setClicked(1);
        followAppointment.setUpdateBy(userId);
        followAppointment.setUpdateTime(new Date());
        followAppointmentMapper.updateById(followAppointment);
    }

    @Override
    public void addFollowAppointment(Long appointmentTime, LeadsLib leadsLib, LeadsBindingInfo bindInfo,
                                     LeadsFollowRecord leadsFollowRecord) {
        log.info("addFollowAppointment with time={}, leadNum={}, operatorId={}",
                appointmentTime, leadsLib.getNum(), LoginUtils.getCurrentUserId());

        if (appointmentTime != null) {
            Long userId = LoginUtils.getCurrentUserId();
            Date nextTime = new Date(appointmentTime);
            FollowAppointment followAppointment = new FollowAppointment();
            // The business id comes from the binding when there is one, else from the lead.
            followAppointment.setBizId(bindInfo != null ? bindInfo.getBizId() : leadsLib.getBizId());
            followAppointment.setClicked(0);
            followAppointment.setCreateBy(userId);
            followAppointment.setCreateTime(new Date());
            followAppointment.setLeadsId(leadsLib.getId());
            followAppointment.setNextTime(nextTime);
            followAppointment.setRecordId(leadsFollowRecord.getId());
            followAppointment.setUpdateTime(new Date());
            followAppointment.setUpdateBy(userId);
            followAppointmentMapper.insert(followAppointment);

            AddNoticeReq addNoticeReq = new AddNoticeReq();
            addNoticeReq.setNoticeTime(nextTime);
            addNoticeReq.setBizId(leadsLib.getBizId());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(nextTime);
            // The reminder text shows the time as month-day, a before-noon or after-noon marker,
            // then 24-hour HH:mm; for example hour 9 gets the before-noon marker and hour 12 or
            // later the after-noon one.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            StringBuilder timeBuilder = new StringBuilder();
            timeBuilder.append(DateUtil.dateToDateString(nextTime, "MM-dd"));
            if (hour < 12) {
                timeBuilder.append("上午");
            } else {
                timeBuilder.append("下午");
            }
            timeBuilder.append(DateUtil.dateToDateString(nextTime, "HH:mm"));
            // Name and mobile become empty strings when blank, so the message never shows "null".
            String msg = String.format("%s (%s) 预约%s进行回访, 请及时跟进!",
                    StringUtils.isNotBlank(leadsLib.getName()) ? leadsLib.getName() : "",
                    StringUtils.isNotBlank(leadsLib.getMobile()) ? leadsLib.getMobile() : "",
                    timeBuilder.toString());
            addNoticeReq.setMessage(msg);
            addNoticeReq.setType(NoticeType.CRM_APPOINTMENT.getType());
            addNoticeReq.setReceiveUserId(LoginUtils.getCurrentUserId());
            NoticeExtendParam noticeExtendParam = new NoticeExtendParam();
            noticeExtendParam.setName(leadsLib.getName());
            noticeExtendParam.setLeadsId(leadsLib.getNum());
            // The extend parameter's recordId carries the lead's product line number, looked up by
            // product line id.
            String productLineNum = productLineMapper.getNumById(leadsLib.getBizId(), leadsLib.getProductLineId());
            noticeExtendParam.setRecordId(productLineNum);
            addNoticeReq.setNoticeExtendParam(noticeExtendParam);
            // The customer number is looked up from the lead's primary mobile within the
            // appointment's business id.
            addNoticeReq.setCustomerNum(ccCustomerNumService.getCustomerNumByMobile(
                    followAppointment.getBizId(), leadsLib.getMobile()));

            noticeService.addNotice(addNoticeReq);

            log.info("add notice {}", addNoticeReq);
        }
    }
}
