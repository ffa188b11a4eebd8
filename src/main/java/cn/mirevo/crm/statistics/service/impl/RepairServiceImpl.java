/*
 * Runs one-off repair jobs that recompute derived CRM data for the business with id 1: lead
 * extension statistics, per-user daily statistics, lead stages driven by refund records, and lead
 * keywords. Each job puts biz id 1 into BizTableContext, calls the column-group, stage or mapper
 * services, and clears the context when it ends. The large jobs page through their source table,
 * by an id cursor or by an offset, and hand each page to a service. The lead-stat job also spreads
 * each page across an IO thread pool. Both refund-stage jobs end in readTwithdrawRecordFixStatus,
 * which replays the latest withdraw record of each parent through LeadsLibService.
 */
package cn.mirevo.crm.statistics.service.impl;

import cn.mirevo.crm.common.enums.JyxbStageEnum;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.common.utils.Obj2MapUtils;
import cn.mirevo.crm.common.utils.ThreadTools;
import cn.mirevo.crm.dal.jyxb.entity.TCustomerDistribute;
import cn.mirevo.crm.dal.jyxb.entity.TWithdrawRecord;
import cn.mirevo.crm.dal.jyxb.mapper.TCustomerDistributeMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TWithdrawRecordMapper;
import cn.mirevo.crm.dal.leads.dto.MobileAndKeywords;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.jyxb.sync.service.TCustomerDistributeSyncService;
import cn.mirevo.crm.sal.leads.service.JyxbStageService;
import cn.mirevo.crm.sal.leads.service.LeadsLibService;
import cn.mirevo.crm.statistics.service.LeadsExtInfoColumnGroupService;
import cn.mirevo.crm.statistics.service.RepairService;
import cn.mirevo.crm.statistics.service.UserStatisticColumnGroupService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Its only fields are injected collaborators and two status sets that are read but never written.
 */
@Service
public class RepairServiceImpl implements RepairService {

    private static final Logger log = LoggerFactory.getLogger(RepairServiceImpl.class);
    @Autowired
    private LeadsExtInfoColumnGroupService leadsExtInfoColumnGroupService;
    @Autowired
    private LeadsExtInfoMapper leadsExtInfoMapper;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private UserStatisticColumnGroupService userStatisticColumnGroupService;
    @Autowired
    private LeadsLibService leadsLibService;
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private TWithdrawRecordMapper tWithdrawRecordMapper;
    @Autowired
    private TCustomerDistributeMapper tcustomerDistributeMapper;
    @Autowired
    private TCustomerDistributeSyncService tcustomerDistributeSyncService;
    @Autowired
    private JyxbStageService jyxbStageService;

    /**
     * Recomputes lead extension amounts for biz 1 in id-ordered batches. The three charge column
     * flags take effect only with fixCharge, and the four consume flags only with fixConsum.
     * remainAmount, refundAmount and fixCallRecord each switch a refresh on by themselves.
     * fixBindingUserCallRecord runs once per business, after all batches.
     */
    @Override
    public void repairAllLeadsExtInfoAmount(boolean latestChargeTime,
                                            boolean totalChargeAmount,
                                            boolean totalChargeTimes,
                                            boolean totalConsume,
                                            boolean _30Consume,
                                            boolean _7Consume,
                                            boolean _3Consume,
                                            boolean remainAmount,
                                            boolean refundAmount,
                                            boolean fixCallRecord,
                                            boolean fixBindingUserCallRecord,
                                            boolean fixCharge,
                                            boolean fixConsum) {
        log.info("repair all LeadsExtInfo amount info start");
        long startTime = System.currentTimeMillis();

        log.info("start repair leadsExtInfo with " +
                        "latestChargeTime={}," +
                        "totalChargeAmount={}," +
                        "totalChargeTimes={}," +
                        "totalConsume={}," +
                        "_30Consume={}," +
                        "_7Consume={}," +
                        "_3Consume={}," +
                        "remainAmount={}," +
                        "refundAmount={}," +
                        "fixCallRecord={}," +
                        "fixBindingUserCallRecord={}",
                latestChargeTime, totalChargeAmount, totalChargeTimes, totalConsume,
                _30Consume, _7Consume, _3Consume, remainAmount, refundAmount,
                fixCallRecord, fixBindingUserCallRecord);

        List<BizSimpleDto> bizInfos = scrmBizService.getAll();
        for (BizSimpleDto bizInfo : bizInfos) {
            // Only business id 1 is processed; every other entry returned by getAll is skipped.
            if (bizInfo.getId() != 1L) {
                continue;
            }
            log.info("startDeal bizId={}", bizInfo.getId());
            BizTableContext.putBizId(bizInfo.getId());
            // maxId is read once per business and bounds the cursor loop below.
            Long maxId = leadsExtInfoMapper.maxId();
            Long batchSize = 4000L;
            Long startId = 0L;
            Long times = 0L;
            // All worker tasks share this counter, so it is atomic; it sums the sizes of finished
            // sub-lists for the final log line.
            AtomicLong counter = new AtomicLong(0);
            while (startId <= maxId) {
                List<Long> leadsIds = leadsExtInfoMapper.queryLeadsIdByOffset(startId, batchSize);
                if (CollectionUtils.isEmpty(leadsIds)) {
                    break;
                }
                times = times + 1;
                long batchStartTime = System.currentTimeMillis();
                // A full page of 4000 ids splits into eight sub-lists of 500, and each sub-list is
                // refreshed as one task.
                List<List<Long>> partition = Lists.partition(leadsIds, 500);

                // 每批再切分后异步并行处理
                List<CompletableFuture<Void>> futureList = Lists.newArrayListWithExpectedSize(partition.size());
                for (List<Long> subList : partition) {
                    futureList.add(CompletableFuture.supplyAsync(() -> {
                        // The task runs on a pool thread, not the caller's, so it sets the biz id
                        // for itself and clears it before returning.
                        BizTableContext.putBizId(bizInfo.getId());
                        if (fixCharge) {
                            leadsExtInfoColumnGroupService.refreshCharge(Sets.newHashSet(subList), latestChargeTime,
                                    totalChargeAmount, totalChargeTimes);
                        }

                        if (fixConsum) {
                            leadsExtInfoColumnGroupService.refreshConsume(Sets.newHashSet(subList), totalConsume, _30Consume, _7Consume, _3Consume);
                        }

                        if (remainAmount) {
                            leadsExtInfoColumnGroupService.refreshRemainAmount(Sets.newHashSet(subList));
                        }
                        if (refundAmount) {
                            leadsExtInfoColumnGroupService.refreshRefundAmount(Sets.newHashSet(subList));
                        }
                        if (fixCallRecord) {
                            leadsExtInfoColumnGroupService.refreshCall(Sets.newHashSet(subList));
                        }
                        BizTableContext.clear();
                        counter.addAndGet(subList.size());
                        log.info("finish subList,subList size={}", subList.size());
                        return null;
                    }, ThreadTools.getIoTaskThreadPool()));
                }
                // Blocks until every sub-list of this page is done, so pages never overlap; join
                // rethrows a task failure as a CompletionException, which ends the whole run.
                CompletableFuture.allOf(futureList.stream().toArray(CompletableFuture[]::new)).join();

                long batchEndTime = System.currentTimeMillis();
                log.info("repairLeadsExtInfo startId={},maxId={},this is the {} times,wasteTime={} sec",
                        startId, maxId, times, (batchEndTime - batchStartTime) / 1000);
                // Moves the cursor to the largest id in this page; the loop ends once the cursor
                // passes maxId or a page comes back empty.
                startId = leadsIds.stream().max(Comparator.comparingLong(a -> a)).get();
            }

            // Takes no id set, so it runs once for the business rather than once per batch.
            if (fixBindingUserCallRecord) {
                long fixStartTime = System.currentTimeMillis();
                leadsExtInfoColumnGroupService.refreshBindingUserCallRecord();
                log.info("refreshBindingUserCallRecord with {} sec", System.currentTimeMillis() - fixStartTime);
            }
            log.info("repairAllLeadsExtInfoAmount bizId={}, finish {} leadsExtInfo", bizInfo.getId(), counter.get());
            BizTableContext.clear();
        }
        long endTime = System.currentTimeMillis();
        log.info("repair all LeadsExtInfo amount info end, wasteTime={}秒", (endTime - startTime) / 1000);
    }

    /**
     * Refreshes the extension columns of the given leads synchronously for biz 1. Unlike the full
     * repair, the call, charge, consume and per-user call refreshes always run, and only remain
     * and refund are gated by flags. Each set-taking service gets its own HashSet copy, so
     * duplicate ids collapse inside that set.
     */
    @Override
    public void repairFixParentIdsExtInfo(List<Long> leadsIds,
                                          boolean latestChargeTime,
                                          boolean totalChargeAmount,
                                          boolean totalChargeTimes,
                                          boolean totalConsume,
                                          boolean _30Consume,
                                          boolean _7Consume,
                                          boolean _3Consume,
                                          boolean remainAmount,
                                          boolean refundAmount) {
        log.info("repairFixParentIdsExtInfo with " +
                        "leadsIds={}," +
                        "latestChargeTime={}," +
                        "totalChargeAmount={}," +
                        "totalChargeTimes={}," +
                        "totalConsume={}," +
                        "_30Consume={}," +
                        "_7Consume={}," +
                        "_3Consume={}," +
                        "remainAmount={}," +
                        "refundAmount={}",
                leadsIds, latestChargeTime, totalChargeAmount, totalChargeTimes, totalConsume,
                _30Consume, _7Consume, _3Consume, remainAmount, refundAmount);

        BizTableContext.putBizId(1L);

        leadsExtInfoColumnGroupService.refreshCall(Sets.newHashSet(leadsIds));
        leadsExtInfoColumnGroupService.refreshCharge(Sets.newHashSet(leadsIds), latestChargeTime,
                totalChargeAmount, totalChargeTimes);
        leadsExtInfoColumnGroupService.refreshConsume(Sets.newHashSet(leadsIds), totalConsume, _30Consume, _7Consume, _3Consume);
        if (remainAmount) {
            leadsExtInfoColumnGroupService.refreshRemainAmount(Sets.newHashSet(leadsIds));
        }
        if (refundAmount) {
            leadsExtInfoColumnGroupService.refreshRefundAmount(Sets.newHashSet(leadsIds));
        }
        // Receives the raw list, not a set, so duplicate ids reach this call unchanged.
        leadsExtInfoColumnGroupService.refreshUserCallRecord(leadsIds);
        BizTableContext.clear();
        log.info("repairFixParentIdsExtInfo end,leadsIds={}", leadsIds);
    }

    /**
     * Rebuilds user statistics one day at a time for biz 1. It runs under a synthetic login user
     * with id 1, role 0 and manage node 0, so services that read the current user see that
     * identity.
     */
    @Override
    public void repairUserStatistic(Date startTime, Date endTime, boolean fixCall, boolean fixCharge, boolean fixRefund) {
        log.info("repairUserStatistic with startTime={}, endTime={}, fixCall={}, fixCharge={}, fixRefund={}",
                startTime, endTime, fixCall, fixCharge, fixRefund);

        Long bizId = 1L;
        BizTableContext.putBizId(bizId);
        CurrentUserInfo userInfo = new CurrentUserInfo();
        userInfo.setBizId(bizId);
        userInfo.setId(1L);
        UserRoleRespDto curRole = new UserRoleRespDto();
        curRole.setManageNodeIds(Sets.newHashSet(0L));
        curRole.setRoleId(0L);
        curRole.setRoleName("系统管理员");
        userInfo.setCurRole(curRole);
        LoginUtils.setCurrentUser(userInfo);
        try {
            // 按天为维度逐天修复
            startTime = DateUtil.getDateStartTime(startTime);
            // endTime moves to the start of the day after its own date, which makes the end date
            // inclusive. For example, a start at 10:30 on day D and an end at 08:00 on day D+2
            // give the windows D, D+1 and D+2, each running from midnight to the next midnight.
            endTime = DateUtil.getDateAddDay(DateUtil.getDateStartTime(endTime), 1);
            for (Date curStartTime = startTime; curStartTime.before(endTime); curStartTime = DateUtil.getDateAddDay(curStartTime, 1)) {
                Date curEndTime = DateUtil.getDateAddDay(curStartTime, 1);
                if (fixCall) {
                    userStatisticColumnGroupService.fixCall(curStartTime, curEndTime, true, true, true, true, true);
                }
                // 课时修复始终执行
                userStatisticColumnGroupService.fixLesson(curStartTime, curEndTime);
                if (fixCharge) {
                    userStatisticColumnGroupService.fixCharge(curStartTime, curEndTime, true, true, true, true);
                }
                if (fixRefund) {
                    userStatisticColumnGroupService.fixRefund(curStartTime, curEndTime, true, true);
                }
            }
        } finally {
            BizTableContext.clear();
        }
        log.info("repairUserStatistic end");
    }

    /**
     * Finds every lead parent in STAGE_7 and replays its latest refund record to correct its
     * stage.
     */
    @Override
    public void repairLeadsLibRefundingStage() {
        log.info("repairLeadsLibRefundingStage start");
        Long bizId = 1L;
        BizTableContext.putBizId(bizId);

        int batchSize = 500;
        int start = 0;
        try {
            List<Long> parentIds = Lists.newArrayList();
            // All ids are gathered before any update, because an update can move a parent out of
            // STAGE_7 and shift the offsets of later pages.
            List<Long> allParentIds = Lists.newArrayList();
            do {
                parentIds = leadsLibMapper.queryParentIdByStage(JyxbStageEnum.STAGE_7.getValue(), start, batchSize);
                if (CollectionUtils.isNotEmpty(parentIds)) {
                    allParentIds.addAll(parentIds);
                }
                // The offset grows by the page size, and a page shorter than 500, including an
                // empty one, ends the loop. For example, 1,230 matches are read as pages of 500,
                // 500 and 230.
                start += parentIds.size();
            } while (CollectionUtils.size(parentIds) >= batchSize);
            // Splits the ids again into chunks of 500, so each refund-record query gets a bounded
            // id list.
            for (List<Long> subList : Lists.partition(allParentIds, batchSize)) {
                readTwithdrawRecordFixStatus(subList, bizId);
            }

        } finally {
            BizTableContext.clear();
        }
        log.info("repairLeadsLibRefundingStage end");
    }

    /**
     * Replays refund records for parents the caller chooses; a null or empty list fails at once
     * with IllegalArgumentException, before the biz context is set.
     */
    @Override
    public void manualRepairLeadsLibRefundingStage(List<Long> parentIds) {
        log.info("manualRepairLeadsLibRefundingStage start,parentIds={}", parentIds);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(parentIds), "parentIds不能为空");
        Long bizId = 1L;
        BizTableContext.putBizId(bizId);
        try {
            if (CollectionUtils.isNotEmpty(parentIds)) {
                readTwithdrawRecordFixStatus(parentIds, bizId);
            }
        } finally {
            BizTableContext.clear();
        }
        log.info("manualRepairLeadsLibRefundingStage end");
    }

    /**
     * Loads the latest refund record of each given parent. Each record is flattened to a String
     * map and passed to doUpdateStageWhenWithdraw with a null second argument.
     */
    private void readTwithdrawRecordFixStatus(List<Long> parentIds, Long bizId) {
        List<TWithdrawRecord> tWithdrawRecords = tWithdrawRecordMapper.queryLatestRefundRecordByParentId(parentIds);
        for (TWithdrawRecord tWithdrawRecord : tWithdrawRecords) {
            Map<String, String> map = Obj2MapUtils.convert2Map(tWithdrawRecord);
            leadsLibService.doUpdateStageWhenWithdraw(bizId, null, map);
        }
    }

    /**
     * Statuses after which the refund no longer applies; for these the expected stage is
     * recomputed from the parent's current stage.
     */
    private final static Set<String> cancelRefundStatus = Sets.newHashSet("canceled", "auto_canceled", "failed");
    /**
     * Statuses of a refund still in progress expect STAGE_7; "success" expects STAGE_8, and any
     * other status is ignored.
     */
    private final static Set<String> refundingStatus = Sets.newHashSet("apply", "processing", "verify");

    /**
     * Scans all withdraw records in pages of 500. It replays only the parents whose lead stage
     * differs from the stage their refund status implies.
     */
    @Override
    public void manualRepairRefundStatusNotMatch() {
        log.info("manualRepairRefundStatusNotMatch start");
        long startTime = System.currentTimeMillis();
        Long bizId = 1L;
        BizTableContext.putBizId(bizId);
        int batchSize = 500;
        int start = 0;
        try {
            List<TWithdrawRecord> records = null;
            do {
                // 按偏移量分页查出所有的退款记录
                records = tWithdrawRecordMapper.queryListByStatusAndPage(Lists.newArrayList(), start, batchSize);
                // A record's userId is the parent id, which is matched below against
                // LeadsLib.extValue as a string.
                Set<Long> parentIds = records.stream().map(TWithdrawRecord::getUserId).collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(parentIds)) {
                    // In a do-while, continue jumps to the loop test, so the offset must advance
                    // here; an empty page has size 0 and ends the loop.
                    start += records.size();
                    continue;
                }
                Set<String> extValues = parentIds.stream().map(String::valueOf).collect(Collectors.toSet());
                Map<Long, Long> parentId2StageId = Maps.newHashMap();
                // A query failure is logged with its id set and rethrown unchecked, which aborts
                // the scan; the finally block still clears the biz context.
                try {
                    List<LeadsLib> leadsLibs = leadsLibMapper.queryByExtValues(extValues);
                    for (LeadsLib leadsLib : leadsLibs) {
                        parentId2StageId.put(Long.valueOf(leadsLib.getExtValue()), leadsLib.getStageId());
                    }
                } catch (Exception e) {
                    log.error("extValues={},e", extValues, e);
                    throw new RuntimeException(e);
                }
                Set<Long> needRepairParentIds = Sets.newHashSet();
                Map<Long, Long> finalParentId2StageId = parentId2StageId;
                records.forEach(a -> {
                    // stageId is null when no lead carries this parent id; Objects.equals then
                    // reports a mismatch for any known status, so such parents are replayed too.
                    Long stageId = finalParentId2StageId.get(a.getUserId());
                    Long realStageId = null;
                    // For example, a record in "processing" whose lead sits in STAGE_8 expects
                    // STAGE_7, so its parent is queued for repair.
                    if (cancelRefundStatus.contains(a.getStatus())) {
                        realStageId = (long) jyxbStageService.getParentCurrentStage(a.getUserId()).getValue();
                    } else if (refundingStatus.contains(a.getStatus())) {
                        realStageId = (long) JyxbStageEnum.STAGE_7.getValue();
                    } else if ("success".equals(a.getStatus())) {
                        realStageId = (long) JyxbStageEnum.STAGE_8.getValue();
                    } else {
                        // An unknown status returns from the lambda, which skips only this record.
                        return;
                    }
                    if (!Objects.equals(stageId, realStageId)) {
                        needRepairParentIds.add(a.getUserId());
                    }
                });
                if (CollectionUtils.isNotEmpty(needRepairParentIds)) {
                    // needRepairParentIds is a set, so a parent with several records in the page
                    // is replayed once.
                    readTwithdrawRecordFixStatus(Lists.newArrayList(needRepairParentIds), bizId);
                    log.info("readTwithdrawRecordFixStatus size={}, start={}", needRepairParentIds.size(), start);
                } else {
                    log.info("readTwithdrawRecordFixStatus empty, start={}", start);
                }
                // A full page of 500 records continues the scan, and a shorter page ends it.
                start += records.size();
            } while (CollectionUtils.size(records) >= batchSize);
        } finally {
            BizTableContext.clear();
        }

        log.info("manualRepairRefundStatusNotMatch end,wasteTime={}", System.currentTimeMillis() - startTime);
    }

    /**
     * Repairs keywords for five fixed channel names one after another, and batchRepairKeywords
     * pages each channel to its end.
     */
    @Override
    public void fixLeadsLibKeywords() {
        log.info("start fixLeadsLibKeywords");

        String channel1 = "家长邀请家长";
        batchRepairKeywords(channel1);
        log.info("finish fix channel={}", channel1);

        String channel2 = "老师邀请/推荐家长";
        batchRepairKeywords(channel2);
        log.info("finish fix channel={}", channel2);

        String channel3 = "学生邀请/推荐家长";
        batchRepairKeywords(channel3);
        log.info("finish fix channel={}", channel3);

        String channel4 = "粉丝活动注册";
        batchRepairKeywords(channel4);
        log.info("finish fix channel={}", channel4);

        String channel5 = "老师APP内邀请码注册";
        batchRepairKeywords(channel5);
        log.info("finish fix channel={}", channel5);


        log.info("end fixLeadsLibKeywords");
    }

    /**
     * Runs the same keyword repair for a single channel the caller gives.
     */
    @Override
    public void fixLeadsLibKeywordsByChannelName(String channel) {
        log.info("fixLeadsLibKeywordsByChannelName with channel={}", channel);
        batchRepairKeywords(channel);
        log.info("fixLeadsLibKeywordsByChannelName end");
    }

    /**
     * Pages the distribute rows of a channel 20 at a time until a page comes back empty, so the
     * last query always returns nothing.
     */
    private void batchRepairKeywords(String channel) {
        int start = 0;
        int pageSize = 20;
        List<TCustomerDistribute> list = null;
        do {
            log.info("batchRepairKeywords channel={}, start={}", channel, start);
            list = tcustomerDistributeMapper.queryByChannel(channel, start, pageSize);
            // The offset advances before processing, so a page whose repair throws is logged and
            // skipped, not retried, and the scan carries on.
            start += list.size();
            try {
                if (CollectionUtils.isNotEmpty(list)) {
                    doRepairKeywords(list);
                }
            } catch (Exception e) {
                log.error("fix keyword with error", e);
            }
        } while (CollectionUtils.isNotEmpty(list));
    }

    /**
     * Recomputes each row's keyword string from its channel, keyword and promotion uid. All of a
     * page's results are then written in one batch update keyed by mobile, and rows that share a
     * mobile each add their own entry.
     */
    private void doRepairKeywords(List<TCustomerDistribute> list) {
        List<MobileAndKeywords> result = Lists.newArrayList();

        for (TCustomerDistribute item : list) {
            String keywords = tcustomerDistributeSyncService.fixKeywords(item.getChannel(), item.getKeyword(), item.getPromotionUid());
            result.add(new MobileAndKeywords(item.getMobile(), keywords));
        }
        if (CollectionUtils.isNotEmpty(result)) {
            leadsLibMapper.updateKeywordByMobile(result);
        }
    }
}
