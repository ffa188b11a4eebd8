/*
 * Keeps a per-lead activity timeline. Each write method builds a CustomerTrend row whose
 * jsonContent holds a DTO serialized with fastjson, stores it through CustomerTrendMapper and
 * mirrors it to CustomerSyncService as follow-up data. trendList reverses this by choosing the DTO
 * class from the row's trendType. Bulk binds of many leads are handed to a private thread pool,
 * which puts the bizId into BizTableContext on the worker thread. statisticsQuery runs two queries
 * in a chain: trend rows first, then bind counts from the transfer log.
 */
package cn.mirevo.crm.sal.follow.service.impl;

import cn.mirevo.crm.common.constants.ConstantField;
import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.dto.alloc.LeadsAllocRulesDto;
import cn.mirevo.crm.common.dto.follow.TrendReqDto;
import cn.mirevo.crm.common.dto.trend.CustomerDto;
import cn.mirevo.crm.common.dto.trend.FieldUpdateInfo;
import cn.mirevo.crm.common.dto.trend.RefreshDto;
import cn.mirevo.crm.common.dto.trend.StageUpdateDto;
import cn.mirevo.crm.common.dto.trend.TagUpdateDto;
import cn.mirevo.crm.common.dto.trend.TransDto;
import cn.mirevo.crm.common.dto.trend.TrendDto;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.TrendType;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.common.utils.NamedThreadFactory;
import cn.mirevo.crm.dal.leads.entity.CustomerTrend;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.CustomerTrendMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTransferLogMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.follow.dto.CustomerStatisticsReq;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.leads.service.CustomerSyncService;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.enums.CustomerFollowType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.enums.StageType;
import com.kuaike.scrm.common.service.ScrmChannelService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.ChannelDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CustomerTrendServiceImpl implements CustomerTrendService {

    private static final Logger log = LoggerFactory.getLogger(CustomerTrendServiceImpl.class);
    @Resource
    private CustomerTrendMapper customerTrendMapper;

    @Resource
    private LeadsLibMapper leadsLibMapper;

    @Resource
    private ScrmChannelService scrmChannelService;

    @Resource
    private ScrmStageService scrmStageService;

    @Resource
    private ScrmTagService scrmTagService;

    @Resource
    private ScrmUserService scrmUserService;

    @Resource
    IdGen idGen;

    @Resource
    private CustomerSyncService customerSyncService;
    @Resource
    private LeadsTransferLogMapper leadsTransferLogMapper;

    /**
     * Fixed pool of four threads with a queue of 1000 tasks; the keep-alive time has no effect on
     * core threads unless core timeout is enabled. When the queue is full, CallerRunsPolicy runs
     * the task on the submitting thread instead of rejecting it, so bulk bind then blocks its
     * caller and runs synchronously.
     */
    private final ExecutorService executeService = new ThreadPoolExecutor( 4, 4,
            10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>( 1000), new NamedThreadFactory("customerTrendService"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    @Override
    public List<TrendDto> trendList(TrendReqDto params) {
        // The tenant comes from the logged-in user, not from params, so a caller can only read
        // trends of its own biz.
        Long bizId = LoginUtils.getCurrentUserBizId();
        Integer trendType = params.getTrendType();
        String leadsNum = params.getLeadsNum();
        Preconditions.checkArgument(StringUtils.isNotBlank(leadsNum), "leadsNum is null");

        // The lead is resolved by its public number; the trend table is then queried by the lead's
        // internal id.
        LeadsLib leadsLib = leadsLibMapper.getByNum(bizId, leadsNum);
        if(leadsLib == null){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"线索不存在");
        }
        // Descending id puts the newest trends first, assuming ids grow with insertion order.
        QueryWrapper<CustomerTrend> query = new QueryWrapper<CustomerTrend>()
                .eq("biz_id", bizId)
                .eq("leads_id", leadsLib.getId())
                .orderByDesc("id");
        // A null trendType returns every type for the lead; otherwise only rows of that type are
        // returned.
        if(trendType != null) {
            query.eq("trend_type", trendType);
        }
        List<CustomerTrend> trendList = customerTrendMapper.selectList(query);

        // Operator names are fetched once for the whole list rather than once per row; an empty
        // trend list yields an empty id set.
        Set<Long> userIds = trendList.stream().map(CustomerTrend::getCreateBy).collect(Collectors.toSet());
        // Collectors.toMap throws IllegalStateException if the user service returns two entries
        // with the same id.
        Map<Long, UserSimpleInfo> uerMap = scrmUserService.getUserInfoByIds(userIds).stream().collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity()));
        List<TrendDto> result = Lists.newArrayList();
        // Each row becomes one TrendDto, in the same newest-first order as the query.
        trendList.forEach(trend -> {
            TrendDto trendDto = TrendDto.builder().build();
            trendDto.setTrendType(trend.getTrendType());
            // Only one payload field is filled, chosen by trendType; a row whose type matches none
            // of these five keeps only trendType, operator and time.
            if(trend.getTrendType().intValue() ==TrendType.REFRESH.getValue()){
                trendDto.setRefresh(JSONObject.parseObject(trend.getJsonContent(),RefreshDto.class));
            } else if(trend.getTrendType().intValue() == TrendType.ALLOC.getValue()){
                trendDto.setBindRelease(JSONObject.parseObject(trend.getJsonContent(),TransDto.class));
            } else if (trend.getTrendType().intValue() == TrendType.CUSTOMER_UPDATE.getValue()) {
                trendDto.setCustomerUpdate(JSONObject.parseObject(trend.getJsonContent(), CustomerDto.class));
            } else if (trend.getTrendType().intValue() == TrendType.CUSTOMER_STAGE.getValue()) {
                trendDto.setStageUpdate(JSONObject.parseObject(trend.getJsonContent(), StageUpdateDto.class));
            } else if (trend.getTrendType().intValue() == TrendType.TAG_UPDATE.getValue()) {
                trendDto.setTagUpdate(JSONObject.parseObject(trend.getJsonContent(), TagUpdateDto.class));
            }
            // 设置操作人（系统时为0）
            if(trend.getCreateBy().equals(0L)) {
                trendDto.setOperator(new StrIdAndNameDto("0","系统"));
            } else {
                // A creator id that is not 0 and not found by the user service leaves the operator
                // null rather than failing the whole list.
                UserSimpleInfo simpleInfo = uerMap.get(trend.getCreateBy());
                if(simpleInfo != null) {
                    trendDto.setOperator(new StrIdAndNameDto(simpleInfo.getNum(), simpleInfo.getName()));
                }
            }
            // Time is sent as epoch milliseconds taken from updateTime, not createTime; both are
            // set to the same instant when the rows are written here.
            trendDto.setOperatorTime(trend.getUpdateTime().getTime());
            result.add(trendDto);
        });
        return result;
    }

    /**
     * Records a refresh event under the caller's transaction, so with rollbackFor = Exception a
     * failure in the insert or in the follow sync rolls back the whole write.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void refresh(Long bizId, Long leadsId, Long channelId, String refreshContent) {
        Preconditions.checkArgument(leadsId != null, "leads id is null!");
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        Preconditions.checkArgument(StringUtils.isNotBlank(refreshContent), "refreshContent is null!");

        // A channel that cannot be found is not an error: the trend is still written, just without
        // channel info, and a warning is logged.
        ChannelDto channel = scrmChannelService.getById(bizId, channelId);

        RefreshDto dto = new RefreshDto();
        dto.setRefreshContent(refreshContent);
        if(channel != null){
            dto.setChannel(new StrIdAndNameDto(channel.getNum(),channel.getName()));
        } else {
            log.warn("未找到渠道, channelId:{}", channelId);
        }
        CustomerTrend trend = new CustomerTrend();
        // The public trend number comes from IdGen, separate from the database id that trendList
        // sorts on.
        trend.setNum(idGen.getNum());
        trend.setBizId(bizId);
        // Corp id and operator come from the login context, so this method expects to run on a
        // request thread with a logged-in user.
        trend.setCorpId(LoginUtils.getCurrentUserCorpId());
        trend.setTrendType(TrendType.REFRESH.getValue());
        trend.setLeadsId(leadsId);
        trend.setCreateBy(LoginUtils.getCurrentUserId());
        trend.setUpdateBy(LoginUtils.getCurrentUserId());
        trend.setCreateTime(new Date());
        trend.setUpdateTime(new Date());
        trend.setJsonContent(JSONObject.toJSONString(dto));
        // Passing true makes the insert also sync the trend as follow-up data.
        insertCustomerTrend(trend, true);
    }

    @Override
    public void bind(Long bizId, Long leadsId, OperatorType operatorType,
                         Long bindToUserId, Long opUserId, String taskName) {
        Preconditions.checkArgument(leadsId != null, "leads id is null!");
        Preconditions.checkArgument(bizId != null, "bizId is null!");

        // The bind target must exist, because its num and name are read straight into the payload.
        UserSimpleInfo bindUser = scrmUserService.getById(bindToUserId);

        TransDto dto = TransDto.builder()
                .op(operatorType.getValue())
                .bindTo(new StrIdAndNameDto(bindUser.getNum(), bindUser.getName()))
                .taskName(taskName)
                .build();

        CustomerTrend trend = new CustomerTrend();
        trend.setNum(idGen.getNum());
        trend.setBizId(bizId);
        trend.setCorpId(LoginUtils.getCurrentUserCorpId());
        trend.setTrendType(TrendType.ALLOC.getValue());
        trend.setLeadsId(leadsId);
        trend.setCreateBy(LoginUtils.getCurrentUserId());
        trend.setUpdateBy(LoginUtils.getCurrentUserId());
        trend.setCreateTime(new Date());
        trend.setUpdateTime(new Date());
        trend.setJsonContent(JSONObject.toJSONString(dto));

        insertCustomerTrend(trend, true);
    }

    /**
     * Bulk bind. Below the ConstantField.TWENTY threshold, trends are written synchronously inside
     * this transaction. At or above it, the work goes to executeService; on a pool thread it runs
     * outside this transaction and after this method returns, so the caller sees neither its
     * result nor its errors.
     */
    @Override
    @Transactional( rollbackFor = Exception.class)
    public void bind(Long bizId, Collection<Long> leadsIds, OperatorType operatorType, Long bindToUserId,
                     Long opUserId, String taskName, Map<Long, LeadsAllocRulesDto> logMap, String corpId) {
        log.info("bind, leadsIds:{}, opUserId:{}, logMap:{}", leadsIds, opUserId, logMap);
        // An empty or null collection is rejected here, so the isNotEmpty check below always
        // passes.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsIds), "leads id is null!");
        Preconditions.checkArgument(bizId != null, "bizId is null!");

        UserSimpleInfo bindUser = scrmUserService.getById(bindToUserId);
        UserSimpleInfo opUser = null;
        if (opUserId!=null){
            // A null opUserId means a system operation; batchInsertCustomerTrend then labels the
            // operator "系统" and attaches the per-lead alloc rule.
            opUser = scrmUserService.getById(opUserId);
        }
        // A null or empty logMap is replaced so that later logMap.get calls return null instead of
        // throwing.
        if (MapUtils.isEmpty(logMap)){
            logMap = Maps.newHashMap();
        }
        if (CollectionUtils.isNotEmpty(leadsIds)){
            if (leadsIds.size()<ConstantField.TWENTY) {
                batchInsertCustomerTrend(leadsIds, bizId, operatorType, bindUser, taskName, opUser, logMap, opUserId, true,
                        corpId);
            } else {
                // Copies into effectively final locals, because opUser and logMap are reassigned
                // above and a lambda can only capture final variables.
                UserSimpleInfo operator = opUser;
                Map<Long, LeadsAllocRulesDto> logsMap = logMap;
                // The submitting thread is remembered so the task can tell whether
                // CallerRunsPolicy ran it right here.
                Thread callerThread = Thread.currentThread();
                executeService.execute(()-> {
                    // Only a real pool thread needs its own BizTableContext; on the caller's
                    // thread the existing context is left untouched and not cleared.
                    boolean async = Thread.currentThread() != callerThread;
                    try {
                        if (async) {
                            // The pool thread does not inherit the caller's biz context, so bizId
                            // is put in before any mapper call.
                            BizTableContext.putBizId(bizId);
                        }
                        batchInsertCustomerTrend(leadsIds, bizId, operatorType, bindUser, taskName, operator, logsMap,
                                opUserId, true, corpId);
                    } catch (Exception ex) {
                        // Failures are only logged; the caller has already returned and gets no
                        // error.
                        log.error("batchInsertCustomerTrend失败:", ex);
                    } finally {
                        if (async) {
                            // Clearing the context in finally keeps this bizId from leaking into
                            // the next task that reuses the pooled thread.
                            BizTableContext.clear();
                        }
                    }

                });

            }
        }

    }
    /**
     * Records one release. Unlike the overloads that fill trends through the login context, corp
     * id is passed in and the creator falls back to -1 when no operator is given, which lets it
     * run without a logged-in user.
     */
    @Override
    @Transactional( rollbackFor = Exception.class)
    public void release(Long bizId, String corpId,  Long leadsId,
                        OperatorType operatorType, Long releaseFromUserId, Long opUserId, String releaseReson) {
        Preconditions.checkArgument(leadsId != null, "leads id is null!");
        Preconditions.checkArgument(bizId != null, "bizId is null!");

        // The user being released from must exist, since its num and name go into the payload.
        UserSimpleInfo releaseUser = scrmUserService.getById(releaseFromUserId);

        TransDto dto = TransDto.builder()
                .op(operatorType.getValue())
                .releaseFrom(new StrIdAndNameDto(releaseUser.getNum(), releaseUser.getName()))
                .releaseReason(releaseReson)
                .build();
        StrIdAndNameDto opUser = null;
        if (opUserId != null) {
            UserSimpleInfo userSimpleInfo = scrmUserService.getById(opUserId);
            if(userSimpleInfo != null) {
                // The operator is shown by its numeric id as a string, not by the user's num; an
                // id that cannot be found falls back to the system label below.
                opUser = new StrIdAndNameDto(String.valueOf(opUserId), userSimpleInfo.getName());
            }
        }
        // With no operator, or one the user service cannot find, the payload shows "0"/"系统" as the
        // operator.
        dto.setOpUser(opUser == null ? new StrIdAndNameDto("0", "系统") : opUser);

        CustomerTrend trend = new CustomerTrend();
        trend.setNum(idGen.getNum());
        trend.setBizId(bizId);
        trend.setCorpId(corpId);
        trend.setTrendType(TrendType.ALLOC.getValue());
        trend.setLeadsId(leadsId);
        // -1 marks a trend with no operating user; trendList treats only 0 as system, so -1 goes
        // through the user lookup.
        trend.setCreateBy(opUserId != null ?  opUserId : -1);
        trend.setUpdateBy(opUserId != null ?  opUserId : -1);
        trend.setCreateTime(new Date());
        trend.setUpdateTime(new Date());
        trend.setJsonContent(JSONObject.toJSONString(dto));

        insertCustomerTrend(trend, true);
    }

    /**
     * Bulk release with one release-from user for every lead; it builds one ALLOC trend per lead,
     * then saves them all in one batch.
     */
    @Override
    @Transactional( rollbackFor = Exception.class)
    public void release(Long bizId, String corpId, Collection<Long> leadsIds,
                        OperatorType operatorType, Long releaseFromUserId, Long opUserId, String releaseReson) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(leadsIds), "leads id is null!");
        Preconditions.checkArgument(bizId != null, "bizId is null!");

        UserSimpleInfo releaseUser = scrmUserService.getById(releaseFromUserId);

        UserSimpleInfo opUser = null;
        if (opUserId != null) {
            opUser = scrmUserService.getById(opUserId);
        }
        // 批量释放trend创建
        List<CustomerTrend> trendList = Lists.newArrayList();
        // Each lead gets its own TransDto and its own IdGen number, but they share the same
        // reason, release-from user and operator.
        for (Long leadsId : leadsIds) {
            TransDto dto = TransDto.builder()
                    .op(operatorType.getValue())
                    .releaseFrom(new StrIdAndNameDto(releaseUser.getNum(), releaseUser.getName()))
                    .releaseReason(releaseReson)
                    .build();
            if (opUser == null) {
                dto.setOpUser(new StrIdAndNameDto("0", "系统"));
            } else {
                dto.setOpUser(new StrIdAndNameDto(String.valueOf(opUserId), opUser.getName()));
            }

            CustomerTrend trend = new CustomerTrend();
            trend.setNum(idGen.getNum());
            trend.setBizId(bizId);
            trend.setCorpId(corpId);
            trend.setTrendType(TrendType.ALLOC.getValue());
            trend.setLeadsId(leadsId);
            trend.setCreateBy(opUserId != null ? opUserId : -1);
            trend.setUpdateBy(opUserId != null ? opUserId : -1);
            trend.setCreateTime(new Date());
            trend.setUpdateTime(new Date());
            trend.setJsonContent(JSONObject.toJSONString(dto));
            trendList.add(trend);
        }
        // Here the follow sync runs before the insert, the opposite order from
        // batchInsertCustomerTrend; both run in this transaction, so a failing insert rolls back
        // the database writes.
        if(CollectionUtils.isNotEmpty(trendList)) {
            // write follow
            customerSyncService.syncTrends(bizId, trendList);
            // 批量保存
            customerTrendMapper.insertBatch(trendList);
        }
    }

    /**
     * Bulk release where each lead has its own release-from user, looked up in one call for all
     * map values.
     */
    @Override
    @Transactional( rollbackFor = Exception.class)
    public void release(Long bizId, String corpId, Map<Long, Long> leadsId2ReleaseFromUserIdMap,
                        OperatorType operatorType, Long opUserId, String releaseReson) {
        log.info("release leadsId2ReleaseFromUserIdMap:{}, operatorType:{},releaseReson:{}",
                leadsId2ReleaseFromUserIdMap,operatorType,releaseReson);
        Preconditions.checkArgument(MapUtils.isNotEmpty(leadsId2ReleaseFromUserIdMap), "leads id is null!");
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        // Repeated user ids in the map values are passed as they are; the map built below is keyed
        // by user id.
        List<UserSimpleInfo> userInfoList = scrmUserService.getUserInfoByIds(leadsId2ReleaseFromUserIdMap.values());
        Map<Long, UserSimpleInfo> userMap = userInfoList.stream().collect(Collectors.toMap(UserSimpleInfo::getId,
                Function.identity()));
        UserSimpleInfo opUser = null;
        if (opUserId != null) {
            opUser = scrmUserService.getById(opUserId);
        }
        // 批量释放trend创建
        List<CustomerTrend> trendList = Lists.newArrayList();
        for (Map.Entry<Long,Long> leadsIdEntry : leadsId2ReleaseFromUserIdMap.entrySet()) {
            // The lookup by entry key returns the entry's own value, that is the release-from user
            // id of this lead.
            UserSimpleInfo releaseUser =  userMap.get(leadsId2ReleaseFromUserIdMap.get(leadsIdEntry.getKey()));
            // A user that cannot be found is recorded with an empty id and name instead of failing
            // the release; for example leadsId 11 → user 7 with 7 unknown gives releaseFrom ("",
            // "").
            StrIdAndNameDto userDto = new StrIdAndNameDto("", "");
            if (releaseUser != null) {
                userDto = new StrIdAndNameDto(releaseUser.getNum(), releaseUser.getName());
            }
            TransDto dto = TransDto.builder()
                                   .op(operatorType.getValue())
                                   .releaseFrom(userDto)
                                   .releaseReason(releaseReson)
                                   .build();
            if (opUser == null) {
                dto.setOpUser(new StrIdAndNameDto("0", "系统"));
            } else {
                dto.setOpUser(new StrIdAndNameDto(String.valueOf(opUserId), opUser.getName()));
            }

            CustomerTrend trend = new CustomerTrend();
            trend.setNum(idGen.getNum());
            trend.setBizId(bizId);
            trend.setCorpId(corpId);
            trend.setTrendType(TrendType.ALLOC.getValue());
            trend.setLeadsId(leadsIdEntry.getKey());
            trend.setCreateBy(opUserId != null ? opUserId : -1);
            trend.setUpdateBy(opUserId != null ? opUserId : -1);
            trend.setCreateTime(new Date());
            trend.setUpdateTime(new Date());
            trend.setJsonContent(JSONObject.toJSONString(dto));
            trendList.add(trend);
        }

        if(CollectionUtils.isNotEmpty(trendList)) {
            // write follow
            customerSyncService.syncTrends(bizId, trendList);
            // 批量保存
            customerTrendMapper.insertBatch(trendList);
        }
    }

    /**
     * Records a field-change trend for a lead. It is not transactional, and it fails before
     * writing if the change list is empty or userId is not a known user.
     */
    @Override
    public void customerUpdate(Long bizId, Long leadsId, Long userId, List<FieldUpdateInfo> change) {
        Preconditions.checkArgument(leadsId != null, "leads id is null!");
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(change), "changeList is null!");

        //校验用户
        List<UserSimpleInfo> userSimpleInfoList = scrmUserService.getUserInfoByIds(Lists.newArrayList(userId));
        // Only emptiness is checked: any returned user counts as proof that userId exists.
        if(CollectionUtils.isEmpty(userSimpleInfoList)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"用户不存在");
        }

        // The change list is wrapped as is; trendList later reads this JSON back as CustomerDto.
        CustomerDto dto = new CustomerDto(change);

        CustomerTrend trend = new CustomerTrend();
        trend.setNum(idGen.getNum());
        trend.setBizId(bizId);
        trend.setCorpId(LoginUtils.getCurrentUserCorpId());
        trend.setTrendType(TrendType.CUSTOMER_UPDATE.getValue());
        trend.setLeadsId(leadsId);
        // The explicit userId, not the login user, is recorded as the creator, so trendList shows
        // this user as operator.
        trend.setCreateBy(userId);
        trend.setUpdateBy(userId);
        trend.setCreateTime(new Date());
        trend.setUpdateTime(new Date());
        trend.setJsonContent(JSONObject.toJSONString(dto));

        insertCustomerTrend(trend, true);
    }

    /**
     * 阶段更新
     */
    @Override
    public void stageUpdate(Long bizId, LeadsLib leadsLib, Long userId, Long afterStageId,
                            String afterRemark, JsonContentDto jsonContentDto, Integer customerFollowType) {
        // leadsLib must still hold the stage and remark from before the update, because they are
        // read here as the "before" side.
        Preconditions.checkArgument(leadsLib != null, "leadsLib is null!");
        Preconditions.checkArgument(bizId != null, "bizId is null!");

        Long leadsId = leadsLib.getId();
        Long beforeStageId = leadsLib.getStageId();
        String beforeRemark = leadsLib.getRemark();
        // Nothing is recorded when the lead had no stage and still has none.
        if(beforeStageId == null && afterStageId == null){
            return;
        }
        // An unchanged stage is skipped. A move from stage 5 to no stage (after null) is still
        // recorded, with after left empty.
        if(afterStageId != null && afterStageId.equals(beforeStageId)){
            return;
        }

        // A null id may be in this list when one side has no stage; the map lookups for it then
        // return null.
        Map<Long,StageDto> stageDtoMap = scrmStageService.getMapByIds(bizId, Lists.newArrayList(beforeStageId,afterStageId));
        StageUpdateDto dto = StageUpdateDto.builder()
                                .before(stageDtoMap.get(beforeStageId))
                                .after(stageDtoMap.get(afterStageId))
                           .build();
        // For END-type stages the lead's remark is stored as the stage value: the old remark on
        // the before side, the passed afterRemark on the after side.
        if(dto.getBefore()!=null && dto.getBefore().getType().intValue() == StageType.END.getValue()){
            dto.getBefore().setStageValue(beforeRemark);
        }
        if(dto.getAfter()!=null && dto.getAfter().getType().intValue() == StageType.END.getValue()){
            dto.getAfter().setStageValue(afterRemark);
        }
        CustomerTrend trend = new CustomerTrend();
        trend.setNum(idGen.getNum());
        trend.setBizId(bizId);
        trend.setCorpId(LoginUtils.getCurrentUserCorpId());
        trend.setTrendType(TrendType.CUSTOMER_STAGE.getValue());
        trend.setLeadsId(leadsId);
        trend.setCreateBy(userId);
        trend.setUpdateBy(userId);
        trend.setCreateTime(new Date());
        trend.setUpdateTime(new Date());
        trend.setJsonContent(JSONObject.toJSONString(dto));

        insertCustomerTrend(trend, true);
        // Only for user-initiated follow-ups is the stage change copied into the caller's
        // jsonContentDto, after the trend has been saved.
        if (customerFollowType == CustomerFollowType.USER_FOLLOW.getValue()){
            jsonContentDto.setStageInfo(dto.toStageInfoDto());
        }
    }

    /**
     * 标签更新
     */
    @Override
    public void tagUpdate(Long bizId, Long leadsId, Long userId, List<String> beforeTags,
                          List<String> afterTags, JsonContentDto jsonContentDto, Integer customerFollowType) {
        Preconditions.checkArgument(leadsId != null, "leads id is null!");
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        // Nothing is recorded when the tag list was empty and stays empty.
        if(CollectionUtils.isEmpty(beforeTags) && CollectionUtils.isEmpty(afterTags)){
            return;
        }
        // Lists of equal size with a full overlap count as unchanged: before [a,b] and after [b,a]
        // give an intersection of 2, equal to the size, so nothing is written; after [a,c] gives 1
        // and is recorded.
        if(CollectionUtils.isNotEmpty(beforeTags) && CollectionUtils.isNotEmpty(afterTags)
                && beforeTags.size() == afterTags.size()) {
            List<String> intersection = ListUtils.intersection(beforeTags, afterTags);
            // 如果两个集合没有差异，则不记录操作
            if(intersection.size() == beforeTags.size()){
                return;
            }
        }
        // Both sides start as empty lists, so a side with no tags is stored as [] rather than
        // null.
        TagUpdateDto tagUpdateDto = TagUpdateDto.builder().before(Lists.newArrayList()).after(Lists.newArrayList()).build();
        if(CollectionUtils.isNotEmpty(beforeTags)) {
            // Tag names are resolved per corp of the logged-in user; a tag id with no name keeps
            // its id and gets a null name.
            Map<String, String> nameMap = scrmTagService.getNameByIds(LoginUtils.getCurrentUserCorpId(), beforeTags);
            beforeTags.forEach(tagId -> {
                tagUpdateDto.getBefore().add(new StrIdAndNameDto(tagId, nameMap.get(tagId)));
            });
        }
        if(CollectionUtils.isNotEmpty(afterTags)) {
            Map<String, String> nameMap = scrmTagService.getNameByIds(LoginUtils.getCurrentUserCorpId(), afterTags);
            afterTags.forEach(tagId -> {
                tagUpdateDto.getAfter().add(new StrIdAndNameDto(tagId, nameMap.get(tagId)));
            });
        }
        CustomerTrend trend = new CustomerTrend();
        trend.setNum(idGen.getNum());
        trend.setBizId(bizId);
        trend.setCorpId(LoginUtils.getCurrentUserCorpId());
        trend.setTrendType(TrendType.TAG_UPDATE.getValue());
        trend.setLeadsId(leadsId);
        trend.setCreateBy(userId);
        trend.setUpdateBy(userId);
        trend.setCreateTime(new Date());
        trend.setUpdateTime(new Date());
        trend.setJsonContent(JSONObject.toJSONString(tagUpdateDto));

        insertCustomerTrend(trend, true);
        // Same as in stageUpdate: the tag change goes into the caller's jsonContentDto only for
        // user-initiated follow-ups.
        if (customerFollowType == CustomerFollowType.USER_FOLLOW.getValue()){
            jsonContentDto.setTagInfo(tagUpdateDto.toTagInfoDto());
        }
    }

    /**
     * 插入客户动态表
     * @param trend 客户动态
     * @param writeFollow true-同时写入客户跟进信息
     */
    @Override
    public void insertCustomerTrend(CustomerTrend trend, boolean writeFollow){
        // The row is inserted first, so the sync gets the trend after the insert; with writeFollow
        // false only the trend table is written.
        customerTrendMapper.insert(trend);
        if(writeFollow){
            customerSyncService.syncTrend(trend.getBizId(), trend);
        }
    }

    /**
     * 按条件统计线索的绑定数据
     */
    @Override
    public Map<Long, Long> statisticsQuery(CustomerStatisticsReq req, List<OperatorType> operatorTypes) {
        // Every missing input gives an empty map instead of an error; a null req or bizId is
        // logged, the other missing filters are not.
        if (Objects.isNull(req)) {
            log.info("statisticsQuery param are null" );
            return Maps.newHashMap();
        }
        if (Objects.isNull(req.getBizId())) {
            log.info("statisticsQuery biz are null ;param:{}",JSON.toJSONString(req));
            return Maps.newHashMap();
        }
        // Operator types, time range, trend type and user ids are all required; an empty list for
        // any of them returns an empty map.
        if (CollectionUtils.isEmpty(operatorTypes) || Objects.isNull(req.getStartTime())
                || Objects.isNull(req.getEndTime()) || Objects.isNull(req.getTrendType())
                || CollectionUtils.isEmpty(req.getUserIds())) {
            return Maps.newHashMap();
        }
        log.info("statisticsQuery param: {}",JSON.toJSONString(req));
        // 先根据条件查询出 数据
        List<Integer> opTypeValues = operatorTypes.stream().map(OperatorType::getValue).collect(Collectors.toList());
        // The first step narrows the search to lead ids with matching trends in the range; the
        // second counts bind data only for those leads over the same range.
        List<Long> leadsIds = customerTrendMapper.statisticsQuery(req.getBizId(), req.getTrendType().getValue(), req.getStartTime(),
                req.getEndTime(), opTypeValues, req.getUserIds());
        if (CollectionUtils.isEmpty(leadsIds)) {
            return Maps.newHashMap();
        }
        // The result map is built by LeadsTransferLogMapper.countBindInfo from the transfer log,
        // not from the trend rows.
        return leadsTransferLogMapper.countBindInfo(req.getStartTime(), req.getEndTime(), leadsIds, req.getBizId());
    }


    /**
     * Builds one ALLOC trend per lead, then saves and syncs them in chunks. It can run on a pool
     * thread, so it reads nothing from the login context: corp id and operator are passed in.
     */
    private void batchInsertCustomerTrend(Collection<Long> leadsIds, Long bizId, OperatorType operatorType,
                                          UserSimpleInfo bindUser, String taskName, UserSimpleInfo opUser,
                                          Map<Long, LeadsAllocRulesDto> logMap, Long opUserId, boolean writeFollow,
                                          String corpId) {
        List<CustomerTrend> customerTrends = Lists.newArrayList();
        for (Long leadsId : leadsIds) {
            TransDto dto = TransDto.builder()
                                   .op(operatorType.getValue())
                                   .bindTo(new StrIdAndNameDto(bindUser.getNum(), bindUser.getName()))
                                   .taskName(taskName)
                                   .build();
            // A null opUser marks a system allocation, and only then is the lead's alloc rule from
            // logMap attached; a lead missing from logMap gets a null rule.
            if (opUser==null){
                dto.setOpUser(new StrIdAndNameDto("0", "系统"));
                dto.setAllocRuleDto(logMap.get(leadsId));
            } else {
                // As in release, a known operator is shown by opUserId as a string together with
                // the user's name.
                dto.setOpUser(new StrIdAndNameDto(String.valueOf(opUserId), opUser.getName()));
            }
            CustomerTrend trend = new CustomerTrend();
            // The trend is added to the list before it is filled; this is harmless because the
            // list holds a reference to the same object.
            customerTrends.add(trend);
            trend.setNum(idGen.getNum());
            trend.setBizId(bizId);
            trend.setCorpId(corpId);
            trend.setTrendType(TrendType.ALLOC.getValue());
            trend.setLeadsId(leadsId);
            // The creator is opUserId even when its user lookup returned null and the payload says
            // "系统"; only a null opUserId gives -1.
            trend.setCreateBy(opUserId != null ? opUserId : -1);
            trend.setUpdateBy(opUserId != null ? opUserId : -1);
            trend.setCreateTime(new Date());
            trend.setUpdateTime(new Date());
            trend.setJsonContent(JSONObject.toJSONString(dto));
        }
        // An empty collection gives no trends; the batch bind path never reaches this, since it
        // rejects empty input.
        if (CollectionUtils.isEmpty(customerTrends)){
            log.warn("batchInsertCustomerTrend, trends集合为空");
            return;
        }
        // 每20条分批保存并同步
        Lists.partition(customerTrends, ConstantField.TWENTY).forEach(part -> {
            // 批量保存
            customerTrendMapper.insertBatch(part);
            // Each chunk is inserted and then synced. With a batch size of 20, as the existing
            // comment says, 45 trends go out as chunks of 20, 20 and 5; an error in a later chunk
            // leaves the earlier chunks saved unless an outer transaction covers the call.
            if (writeFollow) {
                customerSyncService.syncTrends(bizId, part);
            }

        });
    }
}
