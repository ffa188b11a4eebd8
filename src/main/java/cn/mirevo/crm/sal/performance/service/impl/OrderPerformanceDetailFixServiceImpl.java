/*
 * Re-runs the order performance handling for stored source records and rebuilds monthly personal
 * performance statistics. Each replay method first puts the shared bizId into BizTableContext. It
 * then pages through one source table in its time window (or loads rows by trade number), turns
 * each entity into a string map with Obj2MapUtils, and passes it with bizId and a boolean flag to
 * the matching doXxxBiz method of OrderHandleService. fixPersonalPerformance joins three inputs:
 * the existing month statistics, the per-user sums from order performance details, and department
 * data from ScrmUserService. It writes the merged rows through repairStatistic.
 */
package cn.mirevo.crm.sal.performance.service.impl;

import cn.mirevo.crm.common.utils.Obj2MapUtils;
import cn.mirevo.crm.dal.jyxb.entity.CourseListenCard;
import cn.mirevo.crm.dal.jyxb.entity.LessonListenRecord;
import cn.mirevo.crm.dal.jyxb.entity.RefundOrder;
import cn.mirevo.crm.dal.jyxb.entity.TWithdrawRecord;
import cn.mirevo.crm.dal.jyxb.entity.V3OnlineCourse;
import cn.mirevo.crm.dal.jyxb.entity.V3ParentAccount;
import cn.mirevo.crm.dal.jyxb.mapper.CourseListenCardMapper;
import cn.mirevo.crm.dal.jyxb.mapper.LessonListenRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.RefundOrderMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TWithdrawRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3OnlineCourseMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3ParentAccountMapper;
import cn.mirevo.crm.dal.performance.entity.PersonPerformanceStatistic;
import cn.mirevo.crm.dal.performance.mapper.OrderPerformanceDetailMapper;
import cn.mirevo.crm.dal.performance.mapper.PersonPerformanceStatisticMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.performance.dto.req.RepairPersonalPerformanceReq;
import cn.mirevo.crm.sal.performance.service.OrderHandleService;
import cn.mirevo.crm.sal.performance.service.OrderPerformanceDetailFixService;

import com.google.common.base.Functions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderPerformanceDetailFixServiceImpl implements OrderPerformanceDetailFixService {

    private static final Logger log = LoggerFactory.getLogger(OrderPerformanceDetailFixServiceImpl.class);

    @Autowired
    private V3ParentAccountMapper v3ParentAccountMapper;

    @Autowired
    private V3OnlineCourseMapper v3OnlineCourseMapper;

    @Autowired
    private LessonListenRecordMapper lessonListenRecordMapper;

    @Autowired
    private CourseListenCardMapper courseListenCardMapper;

    @Autowired
    private TWithdrawRecordMapper withdrawRecordMapper;


    @Autowired
    private RefundOrderMapper refundOrderMapper;

    @Autowired
    private OrderHandleService orderHandleService;

    @Autowired
    private ScrmUserService scrmUserService;

    @Autowired
    private OrderPerformanceDetailMapper orderPerformanceDetailMapper;
    @Autowired
    private PersonPerformanceStatisticMapper personPerformanceStatisticMapper;

    /**
     * One business id shared by every method: it is put into BizTableContext, passed to every
     * OrderHandleService call, and written onto newly built statistics.
     */
    private Long bizId = 1L;

    @Override
    public void fixByV3ParentAccount(Date startTime, Date endTime) {
        log.info("fixByV3ParentAccount with startTime={}, endTime={}", startTime, endTime);
        // Put in place before the first mapper call, so the count query and every page query run
        // with this business id in the context.
        BizTableContext.putBizId(bizId);
        int index = 0;
        // Epoch milliseconds become epoch seconds by integer division, so 1700000000999 ms gives
        // 1700000000 and any sub-second part of either bound is dropped.
        Long startTimeStamp = startTime.getTime()/1000;
        Long endTimeStamp = endTime.getTime()/1000;
        // The total is read once, before paging starts. Rows that enter or leave the window while
        // the loop runs do not change the loop bound.
        Integer count = v3ParentAccountMapper.countSuccess(startTimeStamp, endTimeStamp);
        int pageSize = 500;
        while (index < count) {
            // index is the row offset and pages hold up to 500 rows. With count 1200, the offsets
            // are 0, 500 and 1000, and the last page of 200 brings index to 1200, which ends the
            // loop.
            List<V3ParentAccount> list = v3ParentAccountMapper.querySuccess(startTimeStamp, endTimeStamp, index, pageSize);
            // An empty page ends the loop early, so a count larger than the rows actually returned
            // cannot make the loop spin forever.
            if (CollectionUtils.isEmpty(list)) {
                break;
            }
            for (V3ParentAccount v3ParentAccount : list) {
                Map<String, String> map = Obj2MapUtils.convert2Map(v3ParentAccount);
                //直接处理
                orderHandleService.doV3parentAccountBiz(bizId,map,false);
            }
            // The offset grows by the rows actually returned rather than by pageSize, so a short
            // page moves it exactly to the next unread row.
            index = index + list.size();
        }
        log.info("fixByV3ParentAccount end");
    }

    @Override
    public void fixGiftValid(Date startTime, Date endTime) {
        log.info("fixGiftValid with startTime={}, endTime={}", startTime, endTime);
        BizTableContext.putBizId(bizId);
        int index = 0;
        Long startTimeStamp = startTime.getTime() / 1000;
        Long endTimeStamp = endTime.getTime() / 1000;
        // Gift rows come from countGift and queryGift; otherwise the paging matches
        // fixByV3ParentAccount.
        Integer count = v3ParentAccountMapper.countGift(startTimeStamp, endTimeStamp);
        int pageSize = 500;
        while (index < count) {
            List<V3ParentAccount> list = v3ParentAccountMapper.queryGift(startTimeStamp, endTimeStamp, index, pageSize);
            if (CollectionUtils.isEmpty(list)) {
                break;
            }
            for (V3ParentAccount v3ParentAccount : list) {
                Map<String, String> map = Obj2MapUtils.convert2Map(v3ParentAccount);
                //直接处理
                orderHandleService.doV3parentAccountBiz(bizId, map, true);
            }
            index = index + list.size();
        }
        log.info("fixGiftValid end");
    }

    @Override
    public void fixV3OnlineCourse(Date startTime, Date endTime,boolean isFixData) {
        // isFixData is passed through unchanged to doV3OnlineCourseBiz for every row.
        log.info("fixV3OnlineCourse with startTime={}, endTime={}, isFixData={}", startTime, endTime, isFixData);
        BizTableContext.putBizId(bizId);
        int index = 0;
        Long startTimeStamp = startTime.getTime()/1000;
        Long endTimeStamp = endTime.getTime()/1000;
        Integer count = v3OnlineCourseMapper.countSuccess(startTimeStamp, endTimeStamp);
        int pageSize = 500;
        while (index < count) {
            // The loop bound comes from countSuccess while the pages come from queryByTime.
            // Reading stops once the offset reaches the counted total, even if queryByTime would
            // return more rows.
            List<V3OnlineCourse> list = v3OnlineCourseMapper.queryByTime(startTimeStamp, endTimeStamp, index, pageSize);
            if (CollectionUtils.isEmpty(list)) {
                break;
            }
            for (V3OnlineCourse v3OnlineCourse : list) {
                Map<String, String> map = Obj2MapUtils.convert2Map(v3OnlineCourse);
                orderHandleService.doV3OnlineCourseBiz(bizId,map,isFixData);
            }
            index = index + list.size();
        }
        log.info("fixV3OnlineCourse end");
    }

    @Override
    public void fixLessonListenRecord(Date startTime, Date endTime) {
        log.info("fixLessonListenRecord with startTime={}, endTime={}", startTime, endTime);
        BizTableContext.putBizId(bizId);
        int index = 0;
        Long startTimeStamp = startTime.getTime()/1000;
        Long endTimeStamp = endTime.getTime()/1000;
        Integer count = lessonListenRecordMapper.countSuccess(startTimeStamp, endTimeStamp);
        int pageSize = 500;
        while (index < count) {
            List<LessonListenRecord> list = lessonListenRecordMapper.queryByTime(startTimeStamp, endTimeStamp, index, pageSize);
            if (CollectionUtils.isEmpty(list)) {
                break;
            }
            for (LessonListenRecord lessonListenRecord : list) {
                Map<String, String> map = Obj2MapUtils.convert2Map(lessonListenRecord);
                // Lesson listen records are always replayed with the flag false; this method has
                // no parameter to change it.
                orderHandleService.doLessonListenRecordBiz(bizId, map, false);
            }
            index = index + list.size();
        }
        log.info("fixLessonListenRecord end");
    }

    @Override
    public void fixCourseListenCard(Date startTime, Date endTime) {
        log.info("fixCourseListenCard with startTime={}, endTime={}", startTime, endTime);
        BizTableContext.putBizId(bizId);
        int index = 0;
        Long startTimeStamp = startTime.getTime()/1000;
        Long endTimeStamp = endTime.getTime()/1000;
        Integer count = courseListenCardMapper.countSuccess(startTimeStamp, endTimeStamp);
        int pageSize = 500;
        while (index < count) {
            List<CourseListenCard> list = courseListenCardMapper.querySuccess(startTimeStamp, endTimeStamp, index, pageSize);
            if (CollectionUtils.isEmpty(list)) {
                break;
            }
            for (CourseListenCard item : list) {
                Map<String, String> map = Obj2MapUtils.convert2Map(item);
                // Course listen cards are likewise always replayed with the flag false.
                orderHandleService.doCourseListenCardBiz(bizId, map, false);
            }
            index = index + list.size();
        }
        log.info("fixCourseListenCard end");
    }

    @Override
    public void fixTWithDrawRecord(Date startTime, Date endTime, boolean isFixData) {
        log.info("fixTWithDrawRecord with startTime={}, endTime={}, isFixData={}", startTime, endTime, isFixData);
        BizTableContext.putBizId(bizId);
        int index = 0;
        Long startTimeStamp = startTime.getTime()/1000;
        Long endTimeStamp = endTime.getTime()/1000;
        Integer count = withdrawRecordMapper.countSuccess(startTimeStamp, endTimeStamp);
        int pageSize = 500;
        while (index < count) {
            // As with online courses, the count comes from countSuccess and the pages from
            // queryByTime. isFixData is forwarded to every handler call.
            List<TWithdrawRecord> list = withdrawRecordMapper.queryByTime(startTimeStamp, endTimeStamp, index, pageSize);
            if (CollectionUtils.isEmpty(list)) {
                break;
            }
            for (TWithdrawRecord item : list) {
                Map<String, String> map = Obj2MapUtils.convert2Map(item);
                orderHandleService.doTWithDrawRecordBiz(bizId,map, isFixData);
            }
            index = index + list.size();
        }
        log.info("fixTWithDrawRecord end");
    }

    @Override
    public void fixTWithDrawRecordByTradeNo(Collection<String> tradeNos) {
        log.info("fixTWithDrawRecordByTradeNo with tradeNos={}, start", tradeNos);
        // Null or empty input returns before the context is set or any query runs.
        // CollectionUtils.isEmpty treats null as empty.
        if (CollectionUtils.isEmpty(tradeNos)) {
            return;
        }
        BizTableContext.putBizId(bizId);
        // All matching rows are loaded in one query, with no paging. If nothing matches, the
        // method returns without writing the end log line.
        List<TWithdrawRecord> list = withdrawRecordMapper.queryByTradeNos(tradeNos);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        for (TWithdrawRecord item : list) {
            Map<String, String> map = Obj2MapUtils.convert2Map(item);
            // Replay by trade number always passes true, whatever value the time-window variant
            // would use.
            orderHandleService.doTWithDrawRecordBiz(bizId,map, true);
        }
        log.info("fixTWithDrawRecordByTradeNo end");
    }

    @Override
    public void fixRefundOrder(Date startTime, Date endTime) {
        log.info("fixRefundOrder with startTime={}, endTime={}", startTime, endTime);
        BizTableContext.putBizId(bizId);
        int index = 0;
        Long startTimeStamp = startTime.getTime()/1000;
        Long endTimeStamp = endTime.getTime()/1000;
        Integer count = refundOrderMapper.countSuccess(startTimeStamp, endTimeStamp);
        int pageSize = 500;
        while (index < count) {
            List<RefundOrder> list = refundOrderMapper.querySuccess(startTimeStamp, endTimeStamp, index, pageSize);
            if (CollectionUtils.isEmpty(list)) {
                break;
            }
            for (RefundOrder item : list) {
                Map<String, String> map = Obj2MapUtils.convert2Map(item);
                // Refund orders are always replayed with the flag false.
                orderHandleService.doRefundOrderBiz(bizId,map,false);
            }
            index = index + list.size();
        }
        log.info("fixRefundOrder end");
    }
    @Override
    public void fixPersonalPerformance(RepairPersonalPerformanceReq req) {
        log.info("fixPersonalPerformance,req:{}",req);
        // Runs before the context is set or any query. Every later step relies on the year, month,
        // month bounds and user ids it leaves on the request.
        req.validateParams();
        BizTableContext.putBizId(bizId);
        Map<Long, PersonPerformanceStatistic> userId2StatisticMap = Maps.newHashMap();
        List<PersonPerformanceStatistic> performanceStatistics = personPerformanceStatisticMapper.selectByYearMonthUserIds(bizId,req.getYear(),req.getMonth(), req.getUserIds());
        if(CollectionUtils.isEmpty(performanceStatistics)){
            log.warn("根据year:{},month:{},userIds:{}未查询到记录",req.getYear(),req.getMonth(), req.getUserIds());
        }else {
            // Keyed by user id. Collectors.toMap throws IllegalStateException if two statistics
            // rows share a user id.
            userId2StatisticMap = performanceStatistics.stream()
                    .collect(Collectors.toMap(PersonPerformanceStatistic::getUserId, Functions.identity()));
        }

        //查询订单业绩明细表中的真实业绩
        Map<Long, Long> userId2TotalRealPerformanceAmountMap = orderPerformanceDetailMapper.selectRealPerformanceAmountByUserIdAndTradeTime(req.getUserIds(), req.getMonthStartTime(), req.getMonthEndTime());
        if(MapUtils.isEmpty(userId2TotalRealPerformanceAmountMap)){
            log.warn("根据userIds:{}, monthStartTime:{}, monthEndTime:{}未查询到记录",req.getUserIds(), req.getMonthStartTime(), req.getMonthEndTime());
        }
        // Processing stops only when both sources are empty. If either has data, users can still
        // be created, reset or updated below.
        if(MapUtils.isEmpty(userId2StatisticMap)&&MapUtils.isEmpty(userId2TotalRealPerformanceAmountMap)){
           log.warn("userId2StatisticMap和userId2TotalRealPerformanceAmountMap均为空");
            return;
        }

        // Explicitly requested user ids take precedence. Without them, the set is the union of
        // users that have a statistics row or a detail sum.
        Set<Long> userIds = Sets.newHashSet();
        if(CollectionUtils.isNotEmpty(req.getUserIds())){
            userIds.addAll(req.getUserIds());
        }else {
            if(MapUtils.isNotEmpty(userId2StatisticMap)){
                userIds.addAll(userId2StatisticMap.keySet());
            }
            if(MapUtils.isNotEmpty(userId2TotalRealPerformanceAmountMap)){
                userIds.addAll(userId2TotalRealPerformanceAmountMap.keySet());
            }
        }
        // Non-positive ids are dropped; if none remain, nothing is fetched or written.
        userIds = userIds.stream()
                .filter(userId -> userId > 0).collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(userIds)){
            return;
        }
        List<UserSimpleInfo> userSimpleInfos =  scrmUserService.getUserInfoByIds(userIds);
        // Keyed by the user id that ScrmUserService returns. Requested ids it does not return are
        // skipped in the loop with a warning.
        Map<Long, UserSimpleInfo> userId2SimpleInfoMap = userSimpleInfos.stream().collect(Collectors.toMap(UserSimpleInfo::getId, Functions.identity()));

        List<PersonPerformanceStatistic> personPerformanceStatisticList = Lists.newArrayList();
        // For each user: no user info means skip. No statistic and no detail sum means skip with a
        // warning. No statistic but a sum means a new row is built. An existing statistic gets the
        // sum, or 0 if there is none, plus the current department. For example, a user with a
        // stored completed amount of 500 and no detail rows this month is reset to 0.
        for (Long userId : userIds) {
            PersonPerformanceStatistic performanceStatistic = userId2StatisticMap.get(userId);
            Long totalRealPerformanceAmount = userId2TotalRealPerformanceAmountMap.get(userId);
            UserSimpleInfo userSimpleInfo = userId2SimpleInfoMap.get(userId);
            if(userSimpleInfo == null){
                log.warn("userId:{}未查询到用户信息",userId);
                continue;
            }
            // The department node comes from the user service rather than the stored statistic, so
            // a user who moved has the department refreshed on both new and existing rows.
            Long deptId = userSimpleInfo.getNodeId();
            if(performanceStatistic == null){
                if(totalRealPerformanceAmount == null){
                    log.warn("userId:{}没有对应的订单业绩明细数据和统计数据",userId);
                }else {
                    performanceStatistic = buildPersonPerformanceStatistic(userId,deptId,req.getYear(),req.getMonth(),totalRealPerformanceAmount);
                }
            }else{
                if(totalRealPerformanceAmount == null){
                    performanceStatistic.setCompletedAmount(0L);
                }else {
                    performanceStatistic.setCompletedAmount(totalRealPerformanceAmount);
                }
                performanceStatistic.setDeptId(deptId);
            }
            if(performanceStatistic != null){
                personPerformanceStatisticList.add(performanceStatistic);
            }
        }
        // New and updated rows go to repairStatistic together, in one call; if the list is empty,
        // no write is made.
        if(CollectionUtils.isNotEmpty(personPerformanceStatisticList)){
            personPerformanceStatisticMapper.repairStatistic(personPerformanceStatisticList);
        }
    }

    /**
     * Builds a statistics row with the shared bizId and a creation time of now. Only
     * completedAmount is filled among the amount fields.
     */
    private PersonPerformanceStatistic buildPersonPerformanceStatistic(Long userId, Long deptId, Integer year, Integer month , Long completedAmount){
        PersonPerformanceStatistic performanceStatistic = new PersonPerformanceStatistic();
        performanceStatistic.setBizId(bizId);
        performanceStatistic.setDeptId(deptId);
        performanceStatistic.setUserId(userId);
        performanceStatistic.setYear(year);
        performanceStatistic.setMonth(month);
        performanceStatistic.setCompletedAmount(completedAmount);
        performanceStatistic.setCreateTime(new Date());
        return  performanceStatistic;
    }

    @Override
    public void fixV3ParentAccountByTradeNo(String tradeNo) {
        log.info("fixV3ParentAccountByTradeNo with tradeNo={}", tradeNo);
        BizTableContext.putBizId(bizId);
        V3ParentAccount v3ParentAccount = v3ParentAccountMapper.selectByTradeNo(tradeNo);
        Map<String, String> map = Obj2MapUtils.convert2Map(v3ParentAccount);
        //直接处理
        orderHandleService.doV3parentAccountBiz(bizId,map,false);
    }
}
