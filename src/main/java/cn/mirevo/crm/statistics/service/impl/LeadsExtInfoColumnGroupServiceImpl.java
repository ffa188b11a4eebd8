/*
 * Refreshes derived statistics columns on lead extension rows (charge, consumption, balance,
 * refund and call activity) and writes them back through LeadsExtInfoMapper in batches. Most
 * refreshes first call collectParentIdAndLeadsId to turn lead ids into the numeric parent ids
 * stored on each lead. They then query aggregates in chunks of partitionSize and build
 * LeadsExtInfo rows keyed by lead id for batched updates. The call-related refreshes key by mobile
 * number instead and read the business id from BizTableContext, so that context must be set before
 * they run; the no-argument refreshConsume sets and clears it for each business itself.
 * FixContext.get() decides whether payloads before and after conversion are logged.
 */
package cn.mirevo.crm.statistics.service.impl;

import cn.mirevo.crm.common.dto.jyxb.CustomerCallStatisticData;
import cn.mirevo.crm.common.dto.jyxb.Mobile2UserId;
import cn.mirevo.crm.common.dto.jyxb.SpecifyBindingUserCallDto;
import cn.mirevo.crm.common.enums.JyxbAccountType;
import cn.mirevo.crm.common.service.CallRecordEsService;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.dal.jyxb.dto.ChargeStatisticDto;
import cn.mirevo.crm.dal.jyxb.mapper.TTradeAccountMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TWithdrawRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3ParentAccountMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsExtInfo;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.statistics.service.LeadsExtInfoColumnGroupService;
import cn.mirevo.crm.statistics.utils.FixContext;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LeadsExtInfoColumnGroupServiceImpl implements LeadsExtInfoColumnGroupService {

    private static final Logger log = LoggerFactory.getLogger(LeadsExtInfoColumnGroupServiceImpl.class);
    @Autowired
    private LeadsLibMapper leadsLibMapper;
    @Autowired
    private LeadsExtInfoMapper leadsExtInfoMapper;
    @Autowired
    private V3ParentAccountMapper v3ParentAccountMapper;
    @Autowired
    private TWithdrawRecordMapper tWithdrawRecordMapper;
    @Autowired
    private TTradeAccountMapper tradeAccountMapper;
    @Autowired
    private CallRecordEsService callRecordEsService;
    @Autowired
    private ScrmBizService scrmBizService;

    /**
     * Batch size for queries and most update batches. refreshUserCallRecord uses its own outer
     * chunk of 200, which doRefreshUserCallRecord splits again by this value.
     */
    private int partitionSize = 100;

    /**
     * The flags only choose which columns updateChargeInfo writes; both statistic queries run
     * whatever the flags are. Returns early on an empty id set, when all three flags are false, or
     * when no lead carries a numeric parent id.
     */
    @Override
    public void refreshCharge(Set<Long> leadsIds, boolean containLatestChargeTime, boolean containTotalChargeAmount,
            boolean containTotalChargeTimes) {
        if (CollectionUtils.isEmpty(leadsIds)) {
            log.info("refreshCharge, leadsIds is empty");
            return;
        }
        // Read once before the loop; when true, payloads are logged for each chunk.
        boolean logDetail = FixContext.get();
        log.info(
                "refreshCharge with containLatestChargeTime={}, containTotalChargeAmount={}, containTotalChargeTimes={},leadsSize={}"
                , containLatestChargeTime, containTotalChargeAmount, containTotalChargeTimes
                , leadsIds.size());
        if (!containLatestChargeTime && !containTotalChargeTimes && !containTotalChargeAmount) {
            log.info("not refreshCharge");
            return;
        }
        // Lead ids are chunked so each parent-id lookup handles at most 100 leads; for example 250
        // ids become chunks of 100, 100 and 50.
        List<List<Long>> partition = Lists.partition(Lists.newArrayList(leadsIds), partitionSize);
        Set<Long> parentIds = Sets.newHashSet();
        Map<Long, Long> parentId2LeadsId = Maps.newHashMap();
        // leadsID转化为数据库的ID
        collectParentIdAndLeadsId(partition, parentIds, parentId2LeadsId);
        if (CollectionUtils.isEmpty(parentIds)) {
            log.info("refreshCharge, parentIds is empty");
            return;
        }
        // Parent ids are chunked again because this set can be smaller than the lead set when
        // leads lack a numeric parent id or share one.
        List<List<Long>> parentPartitions = Lists.partition(Lists.newArrayList(parentIds), partitionSize);
        for (List<Long> parentPartition : parentPartitions) {
            long startTime = System.currentTimeMillis();
            List<ChargeStatisticDto> allChargeList = Lists.newArrayList();
            // The first query supplies charge count and latest charge time, and the second
            // supplies total charge amount; the boolean arguments go to the mapper unchanged.
            List<ChargeStatisticDto> chargeStatisticList = v3ParentAccountMapper.statisticOnlyChargeNotReword(
                    parentPartition, true, false, true);
            List<ChargeStatisticDto> chargeStatisticList2 = v3ParentAccountMapper.statistic(parentPartition,
                    false, true, false);
            // Collectors.toMap throws IllegalStateException on a repeated key, so each query must
            // return at most one row per parent id.
            Map<Long, ChargeStatisticDto> parentId2List1 =
                    chargeStatisticList.stream()
                            .collect(Collectors.toMap(ChargeStatisticDto::getParentId, chargeDto -> chargeDto));
            Map<Long, ChargeStatisticDto> parentId2List2 =
                    chargeStatisticList2.stream()
                            .collect(Collectors.toMap(ChargeStatisticDto::getParentId, chargeDto -> chargeDto));
            long query1end = System.currentTimeMillis();
            log.info("query charge statistic waste time={}", query1end - startTime);
            // Only the first query's raw rows are logged here.
            if (logDetail) {
                log.info("query charge statistic,convert before result:{}", chargeStatisticList);
            }
            // Iterating the requested parent ids rather than the result rows lets one dto merge
            // fields from both queries. A parent absent from both results is skipped, so its
            // stored values stay as they are.
            for (Long parentId : parentPartition) {
                ChargeStatisticDto dto = new ChargeStatisticDto();
                boolean haveValue = false;
                ChargeStatisticDto dto1 = parentId2List1.get(parentId);
                if (Objects.nonNull(dto1)) {
                    haveValue = true;
                    dto.setTotalChargeCount(dto1.getTotalChargeCount());
                    if (Objects.nonNull(dto1.getLatestChargeTime())) {
                        // The stored time is in seconds and is scaled to milliseconds for Date; a
                        // value of 60 becomes 60000 ms.
                        dto.setLatestChargeDate(new Date(dto1.getLatestChargeTime() * 1000L));
                    }
                }
                ChargeStatisticDto dto2 = parentId2List2.get(parentId);
                if (Objects.nonNull(dto2)) {
                    haveValue = true;
                    // Scaled by 100 before storing, so a summed amount of 35 is written as 3500.
                    dto.setTotalChargeAmount(dto2.getTotalChargeAmount() * 100L);
                }
                if (haveValue) {
                    // If several leads share this parent id, only the lead recorded last by
                    // collectParentIdAndLeadsId receives the update.
                    Long leadsId = parentId2LeadsId.get(parentId);
                    dto.setLeadsId(leadsId);
                    allChargeList.add(dto);
                }
            }
            if (logDetail) {
                log.info("query charge statistic,convert after result:{}", allChargeList);
            }
            if (CollectionUtils.isNotEmpty(allChargeList)) {
                // The flags tell the mapper which columns to write, so a field computed above is
                // not written when its flag is false.
                leadsExtInfoMapper.updateChargeInfo(allChargeList, containLatestChargeTime, containTotalChargeAmount,
                        containTotalChargeTimes);
            }

            // Measures only the conversion and update phase, because it counts from the end of the
            // queries.
            long endTime = System.currentTimeMillis() - query1end;
            log.info("update charge waste time={}", endTime);
        }

    }

    /**
     * Recomputes total, 30-day, 7-day and 3-day consumption sums. Each flag controls both whether
     * its sum is queried and whether it is written. The latest consumption time is queried for
     * every chunk and set on every row that is built.
     */
    @Override
    public void refreshConsume(Set<Long> leadsIds,
            boolean containTotalConsume, boolean contain30Amount,
            boolean contain7Amount, boolean contain3Amount) {
        if (CollectionUtils.isEmpty(leadsIds)) {
            log.info("refreshConsume, leadsIds is empty");
            return;
        }
        log.info(
                "refreshConsume with containTotalAmount={}, contain30Amount={}, "
                        + "contain7Amount={}, contain3Amount={}, leadsSize={}",
                containTotalConsume, contain30Amount, contain7Amount, contain3Amount, leadsIds.size()
        );
        if (!containTotalConsume && !contain30Amount && !contain7Amount && !contain3Amount) {
            log.info("not refreshConsume");
            return;
        }
        List<List<Long>> partition = Lists.partition(Lists.newArrayList(leadsIds), partitionSize);
        Set<Long> parentIds = Sets.newHashSet();
        Map<Long, Long> parentId2LeadsId = Maps.newHashMap();
        // leadsID转化为数据库的ID
        collectParentIdAndLeadsId(partition, parentIds, parentId2LeadsId);
        if (CollectionUtils.isEmpty(parentIds)) {
            log.info("refreshConsume, parentIds is empty");
            return;
        }
        boolean logDetail = FixContext.get();
        List<List<Long>> parentPartitions = Lists.partition(Lists.newArrayList(parentIds), partitionSize);
        for (List<Long> parentPartition : parentPartitions) {

            long queryStartTime = System.currentTimeMillis();
            // Queried for every chunk; collectUpdateField puts a fixed fallback date on a row
            // whose parent has no entry here.
            Map<Long, Long> parentId2LatestConsumeTime = v3ParentAccountMapper.queryLatestConsumeTime(parentPartition);
            // These maps stay null when their flag is false. collectUpdateField reads each one
            // only under the same flag, so a null map is never dereferenced.
            Map<Long, Long> parentId2TotalConsumeAmount = null;
            Map<Long, Long> parentId2_30ConsumeAmount = null;
            Map<Long, Long> parentId2_7ConsumeAmount = null;
            Map<Long, Long> parentId2_3ConsumeAmount = null;
            if (containTotalConsume) {
                // Null start and end times ask the mapper for an unbounded sum.
                parentId2TotalConsumeAmount = v3ParentAccountMapper
                        .sumConsumeByParentIdAndTime(parentPartition, null, null);

            }
            if (contain30Amount) {
                // The window starts at today's start time shifted back 30 days, turned from
                // milliseconds into seconds by dividing by 1000. The null end leaves the upper
                // bound open; the 7- and 3-day windows below are built the same way.
                Date _30StartTime = DateUtil.getDateAddDay(DateUtil.getTodayStartTime(), -30);
                parentId2_30ConsumeAmount = v3ParentAccountMapper
                        .sumConsumeByParentIdAndTime(parentPartition, _30StartTime.getTime() / 1000, null);
            }
            if (contain7Amount) {
                Date _7StartTime = DateUtil.getDateAddDay(DateUtil.getTodayStartTime(), -7);
                parentId2_7ConsumeAmount = v3ParentAccountMapper
                        .sumConsumeByParentIdAndTime(parentPartition, _7StartTime.getTime() / 1000, null);
            }
            if (contain3Amount) {
                Date _3StartTime = DateUtil.getDateAddDay(DateUtil.getTodayStartTime(), -3);
                parentId2_3ConsumeAmount = v3ParentAccountMapper
                        .sumConsumeByParentIdAndTime(parentPartition, _3StartTime.getTime() / 1000, null);
            }
            log.info("statistic consume waste {}", System.currentTimeMillis() - queryStartTime);
            List<LeadsExtInfo> updateList = Lists.newArrayList();
            if (logDetail) {
                log.info(
                        "query refreshConsume statistic,convert before parentId2TotalConsumeAmount:{}, "
                                + "parentId2_30ConsumeAmount={}, parentId2_7ConsumeAmount={}, parentId2_3ConsumeAmount={}",
                        parentId2TotalConsumeAmount, parentId2_30ConsumeAmount, parentId2_7ConsumeAmount,
                        parentId2_3ConsumeAmount);
            }
            // Appends one LeadsExtInfo to updateList for each parent that has a lead id.
            collectUpdateField(containTotalConsume, contain30Amount, contain7Amount, contain3Amount, parentId2LeadsId,
                    parentPartition, parentId2TotalConsumeAmount, parentId2_30ConsumeAmount, parentId2_7ConsumeAmount,
                    parentId2_3ConsumeAmount, parentId2LatestConsumeTime, updateList);
            if (logDetail) {
                log.info("query refreshConsume statistic,convert after result:{}", updateList);
            }
            if (CollectionUtils.isNotEmpty(updateList)) {
                // One batched update for each chunk of up to 100 parents.
                leadsExtInfoMapper.updateByLeadsId(updateList);
            }
        }
    }

    /**
     * Builds update rows for one chunk of parent ids from the precomputed maps and skips parents
     * with no lead id. A requested sum missing from its map is written as 0 rather than left
     * untouched, so a lead whose consumption falls outside a window is reset. Found sums are
     * scaled by 100, so 7 becomes 700.
     */
    private void collectUpdateField(boolean containTotalComsume, boolean contain30Amount, boolean contain7Amount,
            boolean contain3Amount, Map<Long, Long> parentId2LeadsId, List<Long> parentPartitions,
            Map<Long, Long> parentId2TotalConsumeAmount, Map<Long, Long> parentId2_30ConsumeAmount,
            Map<Long, Long> parentId2_7ConsumeAmount, Map<Long, Long> parentId2_3ConsumeAmount,
            Map<Long, Long> parentId2LatestCoonsumeTime, List<LeadsExtInfo> updateList) {
        for (Long parentId : parentPartitions) {
            Long leadsId = parentId2LeadsId.get(parentId);
            if (Objects.isNull(leadsId)) {
                continue;
            }
            LeadsExtInfo leadsExtInfo = new LeadsExtInfo();
            leadsExtInfo.setLeadsId(leadsId);
            Long latestConsumeTimeSec = parentId2LatestCoonsumeTime.get(parentId);
            // Fallback date used when the parent has no latest consumption time, so the column
            // always gets a date. When the map has seconds for this parent, they replace it after
            // being multiplied by 1000 into milliseconds.
            Date latestConsumeTime = DateUtil.getDate("2010-01-01");
            if (Objects.nonNull(latestConsumeTimeSec)) {
                latestConsumeTime = new Date(latestConsumeTimeSec * 1000L);
            }
            leadsExtInfo.setLatestConsumeTime(latestConsumeTime);
            // Counts the requested sums; a row is kept only if at least one was requested, which
            // refreshConsume already ensures by returning early when all flags are false.
            int count = 0;
            if (containTotalComsume) {
                Long totalConsumeAmount = parentId2TotalConsumeAmount.get(parentId);
                if (Objects.nonNull(totalConsumeAmount)) {
                    leadsExtInfo.setTotalConsumAmount(totalConsumeAmount * 100L);
                } else {
                    leadsExtInfo.setTotalConsumAmount(0L);
                }
                count++;
            }
            if (contain30Amount) {
                Long _30ConsumeAmount = parentId2_30ConsumeAmount.get(parentId);
                if (Objects.nonNull(_30ConsumeAmount)) {
                    leadsExtInfo.setConsume30(_30ConsumeAmount * 100L);
                } else {
                    leadsExtInfo.setConsume30(0L);
                }
                count++;
            }
            if (contain7Amount) {
                Long _7ConsumeAmount = parentId2_7ConsumeAmount.get(parentId);
                if (Objects.nonNull(_7ConsumeAmount)) {
                    leadsExtInfo.setConsume7(_7ConsumeAmount * 100L);
                } else {
                    leadsExtInfo.setConsume7(0L);
                }
                count++;
            }
            if (contain3Amount) {
                Long _3ConsumeAmount = parentId2_3ConsumeAmount.get(parentId);
                if (Objects.nonNull(_3ConsumeAmount)) {
                    leadsExtInfo.setConsume3(_3ConsumeAmount * 100L);
                } else {
                    leadsExtInfo.setConsume3(0L);
                }
                count++;
            }
            if (count > 0) {
                updateList.add(leadsExtInfo);
            }
        }
    }

    /**
     * Writes the balance and the relation-account balance for each lead. Parents are grouped by
     * parentId % 5 and each group is chunked by 100, so a chunk never mixes groups. For example,
     * parent ids 12, 17 and 23 give slot 2 holding 12 and 17, and slot 3 holding 23.
     */
    @Override
    public void refreshRemainAmount(Set<Long> leadsIds) {
        if (CollectionUtils.isEmpty(leadsIds)) {
            log.info("refreshRemainAmount, leadsIds is empty");
            return;
        }
        log.info("refreshRemainAmount with leadsSize={}", leadsIds.size());
        List<List<Long>> partition = Lists.partition(Lists.newArrayList(leadsIds), partitionSize);
        Set<Long> parentIds = Sets.newHashSet();
        Map<Long, Long> parentId2LeadsId = Maps.newHashMap();
        // leadsID转化为数据库的ID
        collectParentIdAndLeadsId(partition, parentIds, parentId2LeadsId);
        if (CollectionUtils.isEmpty(parentIds)) {
            log.info("refreshRemainAmount, parentIds is empty");
            return;
        }
        boolean logDetail = FixContext.get();
        Map<Integer, List<Long>> slot2ParentIds = Maps.newHashMap();
        // 按 parentId 模5分组
        for (Long parentId : parentIds) {
            Integer slot = (int) (parentId % 5);
            // getOrDefault gives a fresh list for a new slot and the put stores it; for an
            // existing slot the put just stores the same list again.
            List<Long> subParentIds = slot2ParentIds.getOrDefault(slot, Lists.newArrayList());
            subParentIds.add(parentId);
            slot2ParentIds.put(slot, subParentIds);
        }
        // Slots come in HashMap iteration order, not sorted order.
        for (List<Long> subParentIds : slot2ParentIds.values()) {
            List<LeadsExtInfo> updateList = Lists.newArrayList();
            List<List<Long>> parentIdPartition = Lists.partition(subParentIds, partitionSize);
            for (List<Long> parentPartition : parentIdPartition) {
                // Two lookups per chunk: the BALANCE account type alone, then REL_ACCOUNT and
                // ORG_REL_ACCOUNT together. The mapper decides how several types become one value
                // per user.
                final Map<Long, Long> parentId2Balance = tradeAccountMapper.queryByUserIds(parentPartition,
                        Lists.newArrayList(
                                JyxbAccountType.BALANCE.getType()
                        ));
                if (logDetail) {
                    log.info("query balance,convert before result:{}", parentId2Balance);
                }
                final Map<Long, Long> parentId2RelationBalance = tradeAccountMapper.queryByUserIds(parentPartition,
                        Lists.newArrayList(
                                JyxbAccountType.REL_ACCOUNT.getType(),
                                JyxbAccountType.ORG_REL_ACCOUNT.getType()
                        ));
                // Only parents present in the balance result get a row, so a parent with a
                // relation balance but no BALANCE entry is not updated. A missing relation balance
                // is written as 0.
                parentId2Balance.forEach((parentId, balance) -> {
                    Long leadsId = parentId2LeadsId.get(parentId);
                    if (Objects.isNull(leadsId)) {
                        // Returning from the lambda skips only this parent, not the rest of the
                        // chunk.
                        log.warn("leadsId is null,parentId={}", parentId);
                        return;
                    }
                    Long remainAmount = balance;
                    LeadsExtInfo leadsExtInfo = new LeadsExtInfo();
                    leadsExtInfo.setLeadsId(leadsId);
                    Long exceusiveAmountBalance = parentId2RelationBalance.getOrDefault(parentId, 0L);
                    // Both balances are scaled by 100, so a balance of 5 with a relation balance
                    // of 2 is stored as 500 and 200.
                    leadsExtInfo.setRemainAmount(remainAmount * 100L);
                    leadsExtInfo.setExclusiveRemainAmount(exceusiveAmountBalance * 100L);
                    updateList.add(leadsExtInfo);
                });
                if (logDetail) {
                    log.info("query balance,convert after result:{}", updateList);
                }
                if (CollectionUtils.isNotEmpty(updateList)) {
                    leadsExtInfoMapper.updateByLeadsId(updateList);
                }
                // The list is shared across the chunks of one slot, so it must be emptied or rows
                // already written would be sent again.
                updateList.clear();
            }
        }
    }

    /**
     * Writes the summed refund for each lead. Unlike the other refreshes, rows build up across
     * parent chunks in one list. It is flushed whenever it reaches 100 entries and once more after
     * the loop for the rest, so 230 rows go out as 100, 100 and 30.
     */
    @Override
    public void refreshRefundAmount(Set<Long> leadsIds) {
        if (CollectionUtils.isEmpty(leadsIds)) {
            log.info("refreshRefundAmount, leadsIds is empty");
            return;
        }
        log.info("refreshRefundAmount with leadsSize={}", leadsIds.size());
        List<List<Long>> partition = Lists.partition(Lists.newArrayList(leadsIds), partitionSize);
        Set<Long> parentIds = Sets.newHashSet();
        Map<Long, Long> parentId2LeadsId = Maps.newHashMap();
        // leadsID转化为数据库的ID
        collectParentIdAndLeadsId(partition, parentIds, parentId2LeadsId);
        if (CollectionUtils.isEmpty(parentIds)) {
            log.info("refreshRemainAmount, parentIds is empty");
            return;
        }
        boolean logDetail = FixContext.get();
        List<List<Long>> parentPartitions = Lists.partition(Lists.newArrayList(parentIds), partitionSize);
        List<LeadsExtInfo> list = Lists.newArrayList();
        for (List<Long> parentPartition : parentPartitions) {
            Map<Long, Long> parentId2RefundAmount = v3ParentAccountMapper
                    .sumRefundByParentId(Lists.newArrayList(parentPartition));
            if (logDetail) {
                log.info("query refund,convert before result:{}", parentId2RefundAmount);
            }
            for (Long parentId : parentPartition) {
                Long refundAmount = parentId2RefundAmount.get(parentId);
                // A parent with no refund sum keeps its stored value instead of being reset to 0.
                if (Objects.isNull(refundAmount)) {
                    continue;
                }
                Long leadsId = parentId2LeadsId.get(parentId);
                if (Objects.isNull(leadsId)) {
                    continue;
                }
                LeadsExtInfo leadsExtInfo = new LeadsExtInfo();
                leadsExtInfo.setLeadsId(leadsId);
                // Scaled by 100, so a refund sum of 9 is stored as 900.
                leadsExtInfo.setTotalRefundAmount(refundAmount * 100L);
                list.add(leadsExtInfo);
                if (CollectionUtils.size(list) >= partitionSize) {
                    leadsExtInfoMapper.updateByLeadsId(list);
                    list.clear();
                }
            }
        }
        if (CollectionUtils.isNotEmpty(list)) {
            leadsExtInfoMapper.updateByLeadsId(list);
        }
    }

    /**
     * Fills both output collections by looking up each lead's stored parent-id string, chunk by
     * chunk. Blank or non-numeric strings are dropped, so those leads are never refreshed.
     * StringUtils.isNumeric accepts digits only, which rejects signs and decimals. A digit string
     * too large for a long makes Long.valueOf throw NumberFormatException. When two leads hold the
     * same parent id, the later put overwrites the earlier one in parentId2LeadsId.
     */
    private void collectParentIdAndLeadsId(List<List<Long>> partition, Set<Long> parentIds,
            Map<Long, Long> parentId2LeadsId) {
        partition.forEach(subList -> {
            Map<Long, String> leadsId2ParentId = leadsLibMapper.queryExtValueByIds(subList);
            if (MapUtils.isNotEmpty(leadsId2ParentId)) {
                leadsId2ParentId.forEach((leadsId, parentId) -> {
                    if (StringUtils.isNotBlank(parentId) && StringUtils.isNumeric(parentId)) {
                        parentIds.add(Long.valueOf(parentId));
                        parentId2LeadsId.put(Long.valueOf(parentId), leadsId);
                    }
                });
            }
        });
    }

    @Override
    public void refreshLesson(Set<Long> leadsIds, Integer type) {

    }

    /**
     * Copies call statistics from the call-record search service into lead rows, keyed by mobile
     * number, and needs BizTableContext to hold the business id. Total call count and latest call
     * time fill both the follow columns and the call columns.
     */
    @Override
    public void refreshCall(Set<Long> leadsIds) {
        if (CollectionUtils.isEmpty(leadsIds)) {
            return;
        }
        log.info("refreshCall with leadsSize={}", leadsIds.size());
        List<List<Long>> partition = Lists.partition(Lists.newArrayList(leadsIds), partitionSize);
        Set<String> mobiles = Sets.newHashSet();
        Map<String, Long> mobile2LeadsId = Maps.newHashMap();
        partition.forEach(subList -> {
            Map<Long, String> leadsId2Mobile = leadsLibMapper.queryMobileByIds(subList);
            if (MapUtils.isNotEmpty(leadsId2Mobile)) {
                leadsId2Mobile.forEach((leadsId, mobile) -> {
                    // Blank mobiles are skipped; if two leads share a mobile, only the last one
                    // seen is updated.
                    if (StringUtils.isNotBlank(mobile)) {
                        mobiles.add(mobile);
                        mobile2LeadsId.put(mobile, leadsId);
                    }
                });
            }
        });

        if (CollectionUtils.isEmpty(mobiles)) {
            log.info("refreshCall, mobile is empty");
            return;
        }
        Long bizId = BizTableContext.getBizId();
        FixContext.get();
        List<List<String>> mobilePartition = Lists.partition(Lists.newArrayList(mobiles), partitionSize);
        for (List<String> mobileList : mobilePartition) {
            List<LeadsExtInfo> list = Lists.newArrayList();
            List<CustomerCallStatisticData> customerCallDataList = callRecordEsService
                    .queryCustomerCallStatistic(bizId, mobileList);
            // One row for each returned record; mobiles with no call data produce no row and keep
            // their stored values.
            for (CustomerCallStatisticData data : customerCallDataList) {
                LeadsExtInfo item = new LeadsExtInfo();
                Long leadsId = mobile2LeadsId.get(data.getMobile());
                item.setLeadsId(leadsId);
                item.setTotalFollowCount(data.getTotalCallCount());
                item.setTotalCallCount(data.getTotalCallCount());
                item.setLatestFollowTime(data.getLatestCallTime());
                item.setLatestCallTime(data.getLatestCallTime());
                item.setLatestFollowUserId(data.getLatestFollowUserId());
                item.setCallSuccessCount(data.getCallSuccessCount());
                item.setLatestCallSuccessTime(data.getLatestCallSuccessTime());
                item.setLatestCallRecordNum(data.getLatestCallRecordNum());
                list.add(item);
            }
            if (CollectionUtils.isNotEmpty(list)) {
                leadsExtInfoMapper.updateByLeadsId(list);
            }
        }
    }

    /**
     * Loads, in a single query, every lead the mapper reports as having a binding user, and
     * refreshes their call times.
     */
    @Override
    public void refreshBindingUserCallRecord() {
        List<LeadsLib> leadsLibList = leadsLibMapper.queryHaveBindingUser();
        doRefreshUserCallRecord(leadsLibList);
    }

    /**
     * Loads leads in chunks of 200 ids and hands each chunk to doRefreshUserCallRecord, which
     * splits it again into chunks of 100 for the search calls. Lists.partition throws
     * NullPointerException on a null list.
     */
    @Override
    public void refreshUserCallRecord(List<Long> leadsIds) {
        List<List<Long>> partitions = Lists.partition(leadsIds, 200);
        for (List<Long> list : partitions) {
            List<LeadsLib> leadsLibs = leadsLibMapper.selectBatchIds(list);
            doRefreshUserCallRecord(leadsLibs);
        }
    }

    /**
     * Asks the search service, for each lead, for the most recent successful and unsuccessful call
     * times between its mobile and its binding user, and writes them to the lead row. Records with
     * neither time are skipped, so stored values stay.
     */
    private void doRefreshUserCallRecord(List<LeadsLib> leadsLibList) {
        if (CollectionUtils.isEmpty(leadsLibList)) {
            return;
        }
        List<List<LeadsLib>> partition = Lists.partition(Lists.newArrayList(leadsLibList), partitionSize);
        // Built over all chunks before any query, so each returned mobile can be mapped back to
        // its lead. Leads sharing a mobile resolve to the last one put.
        Map<String, LeadsLib> mobile2LeadsLib = Maps.newHashMap();
        partition.forEach(subList -> {
            subList.forEach(leadsLib -> mobile2LeadsLib.put(leadsLib.getMobile(), leadsLib));
        });
        // Read from the thread's BizTableContext, which callers must have set.
        Long bizId = BizTableContext.getBizId();
        List<LeadsExtInfo> list = Lists.newArrayList();
        for (List<LeadsLib> leadsLibs : partition) {
            List<Mobile2UserId> mobile2UserIdList = Lists.newArrayList();
            for (LeadsLib leadsLib : leadsLibs) {
                Mobile2UserId item = new Mobile2UserId();
                item.setMobile(leadsLib.getMobile());
                item.setUserId(leadsLib.getBindingUserId());
                mobile2UserIdList.add(item);
            }
            List<SpecifyBindingUserCallDto> resultList = callRecordEsService
                    .querySpecifyBindingUserCallStatistic(bizId, mobile2UserIdList);
            if (CollectionUtils.isNotEmpty(resultList)) {
                for (SpecifyBindingUserCallDto dto : resultList) {
                    // 两个都空
                    if (Objects.isNull(dto.getAssignRecentSuccessCallTime()) && Objects
                            .isNull(dto.getAssignRecentUnSuccessCallTime())) {
                        continue;
                    }
                    LeadsLib leadsLib = mobile2LeadsLib.get(dto.getMobile());
                    LeadsExtInfo item = new LeadsExtInfo();
                    item.setAssignRecentSuccessCallTime(dto.getAssignRecentSuccessCallTime());
                    item.setAssignRecentUnSuccessCallTime(dto.getAssignRecentUnSuccessCallTime());
                    item.setLeadsId(leadsLib.getId());
                    list.add(item);
                }
            }
            if (CollectionUtils.isNotEmpty(list)) {
                leadsExtInfoMapper.updateByLeadsId(list);
            }
            // Cleared after each chunk because the list is declared outside the loop and reused.
            list.clear();
        }
    }

    /**
     * Refreshes consumption columns for every business. For each one it sets the business id in
     * BizTableContext, pages through the lead ids returned by query35Consume, and refreshes all
     * four sums for each page. An exception ends only the current business, and the finally block
     * clears the context so the next business starts without it.
     */
    @Override
    public void refreshConsume() {
        log.info("start refreshConsume");
        List<BizSimpleDto> bizInfos = scrmBizService.getAll();
        for (BizSimpleDto bizInfo : bizInfos) {
            try {
                BizTableContext.putBizId(bizInfo.getId());
                int start = 0;
                int pageSize = 5000;
                // 分页查询35天内有消费的线索
                List<Long> leadsIds = null;
                // The do-while runs at least once, and offsets advance 0, 5000, 10000 and so on.
                // The last, empty page still calls refreshConsume, which returns at its empty
                // check.
                do {
                    leadsIds = leadsExtInfoMapper.query35Consume(start, pageSize);
                    refreshConsume(Sets.newHashSet(leadsIds), true, true, true, true);
                    start += pageSize;
                } while (CollectionUtils.isNotEmpty(leadsIds));
            } catch (Exception e) {
                log.error("refreshConsume with error", e);
            } finally {
                BizTableContext.clear();
            }
        }
        log.info("end refreshConsume");
    }
}
