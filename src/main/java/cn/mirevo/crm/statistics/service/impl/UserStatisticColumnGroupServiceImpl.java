/*
 * Recomputes groups of per-user daily statistic columns (calls, lessons, charges, refunds) for the
 * current biz id over a time window, and writes them through UserStatisticService.insertOrUpdate.
 * Each fix method reads source records for the window and, except for calls, maps parent ids to
 * the user bound to them through LeadsLib ext values. It then aggregates per user and upserts rows
 * dated at the start of startTime's day with dept id 0. Every method also writes zeros for users
 * who already have a row that day but no matching source data, so stale values are cleared. The
 * call, charge and refund methods take flags that choose which columns in their group are written.
 */
package cn.mirevo.crm.statistics.service.impl;

import cn.mirevo.crm.common.dto.jyxb.CallStatisticResp;
import cn.mirevo.crm.common.service.CallRecordEsService;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.dal.jyxb.entity.TWithdrawRecord;
import cn.mirevo.crm.dal.jyxb.entity.V3OnlineCourse;
import cn.mirevo.crm.dal.jyxb.mapper.LessonListenRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TWithdrawRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3OnlineCourseMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.statistics.dto.OrderStatisticsReq;
import cn.mirevo.crm.dal.statistics.entity.UserStatistic;
import cn.mirevo.crm.dal.statistics.mapper.UserStatisticMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.jyxb.dto.resp.OrderStatisticsItem;
import cn.mirevo.crm.jyxb.enums.RechargeType;
import cn.mirevo.crm.jyxb.service.HomePageService;
import cn.mirevo.crm.statistics.service.UserStatisticColumnGroupService;
import cn.mirevo.crm.statistics.service.UserStatisticService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Fields hold only injected collaborators, and every method reads the biz id from BizTableContext,
 * so callers must set that context before calling.
 */
@Service
public class UserStatisticColumnGroupServiceImpl implements UserStatisticColumnGroupService {

    private static final Logger log = LoggerFactory.getLogger(UserStatisticColumnGroupServiceImpl.class);

    @Autowired
    private HomePageService homePageService;

    /**
     * Maps parent ids, stored as string ext values on leads, to the CRM user bound to each lead.
     */
    @Autowired
    private LeadsLibMapper leadsLibMapper;

    @Autowired
    private ScrmUserService userService;

    /**
     * All writes in this class go through this service's insertOrUpdate, in one batch per call.
     */
    @Autowired
    private UserStatisticService userStatisticService;

    /**
     * Used here only to find which users already have a row for the target day.
     */
    @Autowired
    private UserStatisticMapper userStatisticMapper;

    @Autowired
    private TWithdrawRecordMapper withdrawRecordMapper;

    @Autowired
    private CallRecordEsService callRecordEsService;

    @Autowired
    private LessonListenRecordMapper lessonListenRecordMapper;

    @Autowired
    private V3OnlineCourseMapper v3OnlineCourseMapper;

    /**
     * 外呼
     */
    @Override
    public void fixCall(Date startTime, Date endTime,
        boolean totalCallCount, boolean callSuccessCount, boolean callDuration, boolean callCustomerCount, boolean callCustomerSuccessCount) {
        // Upserts one row per call aggregate for startTime's day, writing only the flagged call
        // columns. Users who already have a row that day but no aggregate get all five call
        // columns zeroed. endTime bounds only the aggregation; the row date comes from startTime
        // alone.
        log.info("fixCall with startTime={},endTime={}", startTime, endTime);
        Long bizId = BizTableContext.getBizId();
        List<CallStatisticResp> callStatisticList = callRecordEsService.callStatistic(bizId, startTime, endTime);
        // Users that already own a row for the target day; whatever remains after removing users
        // with calls is reset to zero.
        Set<Long> alreadyHaveUserIds = userStatisticMapper.queryUserIdByTime(bizId, startTime);
        List<UserStatistic> collect = Lists.newArrayList();
        if (CollectionUtils.isEmpty(callStatisticList)) {
            log.info("callStatisticList is empty");
            // No calls in the window, so every existing row for the day is zeroed and nothing else
            // is written.
            updateCallTo0(startTime, bizId, collect, alreadyHaveUserIds);
            return;
        } else {
            log.info("callStatisticList={}", callStatisticList);
            // Only positive, non-null ids count as users with calls. The loop below still builds
            // rows for every aggregate in the list.
            Set<Long> userIds = callStatisticList.stream().map(CallStatisticResp::getUserId)
                    .filter(item -> Objects.nonNull(item) && item > 0).collect(Collectors.toSet());
            alreadyHaveUserIds.removeAll(userIds);
            //把不应该的设置成0
            updateCallTo0(startTime, bizId, collect, alreadyHaveUserIds);
            // If no aggregate has a usable user id, the method stops after the zeroing.
            if (CollectionUtils.isEmpty(userIds)) {
                return;
            }
        }
        for (CallStatisticResp item : callStatisticList) {
            UserStatistic userStatistic = new UserStatistic();
            userStatistic.setBizId(bizId);
            userStatistic.setUserId(item.getUserId());
            // Rows are keyed by biz, user and the start of startTime's day, with dept id fixed to
            // 0.
            userStatistic.setStatisticDate(DateUtil.getDateStartTime(startTime));
            userStatistic.setDeptId(0L);
            // haveField stays false when every flag is false, so no row is added for that
            // aggregate; columns whose flag is false are left unset on the row.
            boolean haveField = false;
            if (totalCallCount) {
                haveField = true;
                userStatistic.setTotalCallCount(item.getTotalCallCount().intValue());
            }
            if (callSuccessCount) {
                haveField = true;
                userStatistic.setCallSuccessCount(item.getCallSuccessCount().intValue());
            }
            if (callDuration) {
                haveField = true;
                userStatistic.setCallDuration(item.getCallDuration().intValue());
            }
            if (callCustomerCount) {
                haveField = true;
                userStatistic.setCallCustomerCount(item.getCallCustomerCount().intValue());
            }
            if (callCustomerSuccessCount) {
                haveField = true;
                userStatistic.setCallCustomerSuccessCount(item.getCallCustomerSuccessCount().intValue());
            }
            if (haveField) {
                collect.add(userStatistic);
            }
        }
        userStatisticService.insertOrUpdate(collect);
    }

    /**
     * Adds a row with all five call columns set to 0 for each given user to the caller's list,
     * then upserts that whole list. A null or empty set returns before touching the list.
     */
    private void updateCallTo0(Date startTime, Long bizId, List<UserStatistic> collect, Set<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        for (Long userId : userIds) {
            UserStatistic userStatistic = new UserStatistic();
            userStatistic.setBizId(bizId);
            userStatistic.setUserId(userId);
            userStatistic.setStatisticDate(DateUtil.getDateStartTime(startTime));
            userStatistic.setDeptId(0L);
            userStatistic.setTotalCallCount(0);
            userStatistic.setCallSuccessCount(0);
            userStatistic.setCallDuration(0);
            userStatistic.setCallCustomerCount(0);
            userStatistic.setCallCustomerSuccessCount(0);
            collect.add(userStatistic);
        }
        userStatisticService.insertOrUpdate(collect);
    }

    /**
     * 听课数据
     */
    @Override
    public void fixLesson(Date startTime, Date endTime) {
        // Rebuilds all seven lesson columns, with no flags, for every affected user on startTime's
        // day. Each course in the window is attributed to the user bound to its parent. Users are
        // then counted by distinct lesson, student and teacher ids.
        log.info("fixLesson with startTime={}, endTime={}", startTime, endTime);
        Long bizId = BizTableContext.getBizId();
        // queryByTime takes epoch seconds, hence the division by 1000; the two trailing filters
        // are passed as null.
        List<V3OnlineCourse> courseList = v3OnlineCourseMapper
                .queryByTime(startTime.getTime() / 1000, endTime.getTime() / 1000, null, null);

        // Parent ids become strings because LeadsLib ext values are matched as strings.
        Set<String> allStudent = courseList.stream()
                .map(course -> String.valueOf(course.getParentId())).collect(Collectors.toSet());

        // Keys the leads by ext value parsed back to Long, dropping leads with no positive bound
        // user, so their courses fall to user 0. Collectors.toMap throws if two leads share an ext
        // value, and Long.valueOf throws on a non-numeric one.
        Map<Long, LeadsLib> parentId2LeadsLib = leadsLibMapper.queryByExtValues(allStudent).stream()
                .filter(lib -> Objects.nonNull(lib.getBindingUserId()) && lib.getBindingUserId() > 0)
                .collect(Collectors.toMap(
                        item -> Long.valueOf(item.getExtValue()),
                        item -> item
                ));

        Set<Long> userIds = parentId2LeadsLib.values().stream()
                .map(LeadsLib::getBindingUserId)
                .filter(item -> Objects.nonNull(item) && item > 0)
                .collect(Collectors.toSet());

        // Users with an existing row for the day are added so they are rewritten, with zero counts
        // if they have no courses now.
        Set<Long> alreadyHaveUserIds = userStatisticMapper.queryUserIdByTime(bizId, startTime);
        if(CollectionUtils.isNotEmpty(alreadyHaveUserIds)) {
            userIds.addAll(alreadyHaveUserIds);
        }
        // User 0 collects courses whose parent has no bound user and always gets a row, even with
        // all counts zero.
        userIds.add(0L);
        
        // Each map holds a set of distinct ids per user. A student with three lessons counts once
        // in the student columns, while the three lesson ids count three.
        Map<Long, Set<Long>> userId2TrailStudent = Maps.newHashMap();
        Map<Long, Set<Long>> userId2NormalStudent = Maps.newHashMap();
        Map<Long, Set<Long>> userId2AllTeacher = Maps.newHashMap();
        Map<Long, Set<Long>> userId2TrailTeacher = Maps.newHashMap();
        Map<Long, Set<Long>> userId2NormalTeacher = Maps.newHashMap();
        Map<Long, Set<Long>> userId2TrailLesson = Maps.newHashMap();
        Map<Long, Set<Long>> userId2NormalLesson = Maps.newHashMap();
        for (V3OnlineCourse v3OnlineCourse : courseList) {
            LeadsLib leadsLib = parentId2LeadsLib.get(v3OnlineCourse.getParentId());
            // Falls back to user 0 when the parent has no lead with a bound user.
            Long userId = Objects.nonNull(leadsLib) && Objects.nonNull(leadsLib.getBindingUserId())
                    ? leadsLib.getBindingUserId() : 0;

            // getOrDefault does not store the new set, which is why every set is put back after
            // the update below.
            Set<Long> trailStudents = userId2TrailStudent.getOrDefault(userId, Sets.newHashSet());
            Set<Long> normalStudents = userId2NormalStudent.getOrDefault(userId, Sets.newHashSet());
            Set<Long> allTeachers = userId2AllTeacher.getOrDefault(userId, Sets.newHashSet());
            Set<Long> trailTeachers = userId2TrailTeacher.getOrDefault(userId, Sets.newHashSet());
            Set<Long> normalTeachers = userId2NormalTeacher.getOrDefault(userId, Sets.newHashSet());
            Set<Long> trailLessons = userId2TrailLesson.getOrDefault(userId, Sets.newHashSet());
            Set<Long> normalLessons = userId2NormalLesson.getOrDefault(userId, Sets.newHashSet());

            // Every course's teacher enters the all-teachers set, whatever the price.
            allTeachers.add(v3OnlineCourse.getScholarId());
            // Priced courses are normal lessons and zero-priced ones are trail lessons; a negative
            // price lands in neither and counts only toward all teachers. Example: user 5 with one
            // paid and one free course, both for parent 11, gets normal 1, trail 1, student normal
            // 1 and student trail 1.
            if (v3OnlineCourse.getPrice() > 0) {
                normalLessons.add(v3OnlineCourse.getId());
                normalStudents.add(v3OnlineCourse.getParentId());
                normalTeachers.add(v3OnlineCourse.getScholarId());
            } else if (v3OnlineCourse.getPrice().doubleValue() == 0) {
                trailLessons.add(v3OnlineCourse.getId());
                trailStudents.add(v3OnlineCourse.getParentId());
                trailTeachers.add(v3OnlineCourse.getScholarId());
            }

            userId2TrailStudent.put(userId, trailStudents);
            userId2NormalStudent.put(userId, normalStudents);
            userId2AllTeacher.put(userId, allTeachers);
            userId2TrailTeacher.put(userId, trailTeachers);
            userId2NormalTeacher.put(userId, normalTeachers);
            userId2TrailLesson.put(userId, trailLessons);
            userId2NormalLesson.put(userId, normalLessons);
        }

        List<UserStatistic> collect = Lists.newArrayList();
        // One row per user, including existing users and user 0; users with no courses read empty
        // sets and so get zero counts.
        for (Long userId : userIds) {
            Set<Long> trailStudents = userId2TrailStudent.getOrDefault(userId, Sets.newHashSet());
            Set<Long> normalStudents = userId2NormalStudent.getOrDefault(userId, Sets.newHashSet());
            Set<Long> allTeachers = userId2AllTeacher.getOrDefault(userId, Sets.newHashSet());
            Set<Long> trailTeachers = userId2TrailTeacher.getOrDefault(userId, Sets.newHashSet());
            Set<Long> normalTeachers = userId2NormalTeacher.getOrDefault(userId, Sets.newHashSet());
            Set<Long> trailLessons = userId2TrailLesson.getOrDefault(userId, Sets.newHashSet());
            Set<Long> normalLessons = userId2NormalLesson.getOrDefault(userId, Sets.newHashSet());
            UserStatistic userStatistic = new UserStatistic();
            userStatistic.setBizId(bizId);
            userStatistic.setUserId(userId);
            userStatistic.setStatisticDate(DateUtil.getDateStartTime(startTime));
            userStatistic.setDeptId(0L);
            userStatistic.setNormalLessonCount(normalLessons.size());
            userStatistic.setTrailLessonCount(trailLessons.size());
            userStatistic.setStudentNormalLessonCount(normalStudents.size());
            userStatistic.setStudentTrailLessonCount(trailStudents.size());
            userStatistic.setTeacherAllLessonCount(allTeachers.size());
            userStatistic.setTeacherNormalLessonCount(normalTeachers.size());
            userStatistic.setTeacherTrailLessonCount(trailTeachers.size());
            // Among the methods here, only this one sets create and update times on its rows.
            userStatistic.setCreateTime(new Date());
            userStatistic.setUpdateTime(new Date());
            collect.add(userStatistic);
        }
        userStatisticService.insertOrUpdate(collect);
        log.info("fixLesson size={}", collect.size());
    }

    /**
     * Recharge type codes counted as a student's first charge. RENEW counts as a repeat recharge,
     * and any other type is ignored.
     */
    private static final Set<Integer> firstChargeTypes = Sets
            .newHashSet(RechargeType.C_FIRST.getType(), RechargeType.OTHER_FIRST.getType());

    /**
     * 充值
     */
    @Override
    public void fixCharge(Date startTime, Date endTime,
        boolean containStudentFirstChargeCount, boolean containStudentFirstChargeAmount, boolean containRechargeCount, boolean containRechargeAmount) {
        // Upserts first-charge and recharge counts and amounts per bound user for startTime's day,
        // writing only the flagged columns. Existing rows for users without bound orders in the
        // window are zeroed first.
        log.info("fixCharge with startTime={}, endTime={}", startTime, endTime);
        OrderStatisticsReq req = new OrderStatisticsReq();
        req.setTradeTimeStart(startTime);
        req.setTradeTimeEnd(endTime);
        Long bizId = BizTableContext.getBizId();
        List<OrderStatisticsItem> orderStatistics = homePageService.orderStatistics(req);
        // getUserId on an order item is used as the parent id string matched against LeadsLib ext
        // values; items with a null id are dropped before grouping.
        Map<String, List<OrderStatisticsItem>> parentId2List = orderStatistics.stream()
                .filter(item -> Objects.nonNull(item.getUserId()))
                .collect(Collectors.groupingBy(OrderStatisticsItem::getUserId));
        // Only leads with a positive bound user are kept; toMap throws if two leads share an ext
        // value.
        Map<String, LeadsLib> parentId2LeadsLib = leadsLibMapper.queryByExtValues(parentId2List.keySet())
                .stream().filter(item -> Objects.nonNull(item.getBindingUserId()) && item.getBindingUserId() > 0)
                .collect(Collectors.toMap(
                    LeadsLib::getExtValue,
                    item -> item
                ));
        Set<Long> userIds = parentId2LeadsLib.values().stream()
                .map(LeadsLib::getBindingUserId)
                .filter(item -> Objects.nonNull(item) && item > 0)
                .collect(Collectors.toSet());

        Set<Long> alreadyHaveUserIds = userStatisticMapper.queryUserIdByTime(bizId, startTime);
        // Existing users with no bound orders in the window get their four charge columns zeroed;
        // if no bound user remains, the method stops there.
        alreadyHaveUserIds.removeAll(userIds);
        updateChargeTo0(startTime, bizId, alreadyHaveUserIds);
        if(CollectionUtils.isEmpty(userIds)) {
            return;
        }
        List<UserSimpleInfo> userList = userService.getUserInfoByIds(userIds);
        Map<Long, Long> userId2DeptId = userList.stream()
                .collect(Collectors.toMap(
                        UserSimpleInfo::getId,
                        UserSimpleInfo::getNodeId
                ));

        List<UserStatistic> collect = Lists.newArrayList();
        Map<Long, UserStatistic> userId2Statistic = Maps.newHashMap();
        // Running totals per bound user: index 0 is the first-charge count, 1 the first-charge
        // amount in hundredths, 2 the recharge count, and 3 the recharge amount in hundredths.
        Map<Long, long[]> userId2Sums = Maps.newHashMap();
        // Several parents can bind to one user, so sums accumulate across parents, and the
        // statistic put last for a user carries the full totals. Example: parents A and B both
        // bound to user 7, with 1 and 2 renewals, give sums[2] = 3 on the row that replaces the
        // earlier one.
        parentId2LeadsLib.forEach((parentId, leadsLib) -> {
            List<OrderStatisticsItem> list = parentId2List.get(parentId);
            int firstChargeCount = 0;
            long firstChargeAmount = 0L;
            int rechargeCount = 0;
            long rechargeAmount = 0L;
            for (OrderStatisticsItem item : list) {
                if (firstChargeTypes.contains(item.getChargeType())) {
                    firstChargeCount++;
                    // Amounts become whole hundredths: 19.9 times 100 gives a double just under
                    // 1990, which Math.round brings to 1990.
                    firstChargeAmount += Math.round(item.getAmount().doubleValue() * 100);
                } else if (Objects.equals(item.getChargeType(), RechargeType.RENEW.getType())) {
                    rechargeCount++;
                    rechargeAmount += Math.round(item.getAmount().doubleValue() * 100);
                }
            }

            if (Objects.isNull(leadsLib) || Objects.isNull(leadsLib.getBindingUserId())
                    || leadsLib.getBindingUserId() <= 0) {
                log.warn("empty bindingUserId");
                return;
            }
            Long userId = leadsLib.getBindingUserId();
            long[] sums = userId2Sums.computeIfAbsent(userId, k -> new long[4]);
            sums[0] += firstChargeCount;
            sums[1] += firstChargeAmount;
            sums[2] += rechargeCount;
            sums[3] += rechargeAmount;
            UserStatistic userStatistic = new UserStatistic();
            userStatistic.setBizId(bizId);
            userStatistic.setUserId(userId);
            userStatistic.setStatisticDate(DateUtil.getDateStartTime(startTime));
            userStatistic.setDeptId(0L);
            boolean haveField = false;
            if (containStudentFirstChargeAmount) {
                haveField = true;
                userStatistic.setStudentFirstChargeAmount(sums[1]);
            }
            if (containStudentFirstChargeCount) {
                haveField = true;
                userStatistic.setStudentFirstChargeCount((int) sums[0]);
            }
            if (containRechargeAmount) {
                haveField = true;
                userStatistic.setRechargeAmount(sums[3]);
            }
            if (containRechargeCount) {
                haveField = true;
                userStatistic.setRechargeCount((int) sums[2]);
            }
            // With every flag false no statistic is stored, though the sums still accumulate.
            if (haveField) {
                userId2Statistic.put(userId, userStatistic);
            }
        });
        collect.addAll(userId2Statistic.values());
        userStatisticService.insertOrUpdate(collect);
        log.info("fixCharge size={}", collect.size());
    }

    /**
     * Writes rows with the four charge columns set to 0 for each given user, in its own list and
     * batch; a null or empty set returns early.
     */
    private void updateChargeTo0(Date startTime, Long bizId, Set<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        List<UserStatistic> collect = Lists.newArrayList();
        for (Long userId : userIds) {
            UserStatistic userStatistic = new UserStatistic();
            userStatistic.setBizId(bizId);
            userStatistic.setUserId(userId);
            userStatistic.setStatisticDate(DateUtil.getDateStartTime(startTime));
            userStatistic.setDeptId(0L);
            userStatistic.setRechargeAmount(0L);
            userStatistic.setRechargeCount(0);
            userStatistic.setStudentFirstChargeAmount(0L);
            userStatistic.setStudentFirstChargeCount(0);
            collect.add(userStatistic);
        }
        userStatisticService.insertOrUpdate(collect);
    }

    /**
     * 退款
     */
    @Override
    public void fixRefund(Date startTime, Date endTime, boolean containRefundCount, boolean containRefundAmount) {
        // Upserts refund count and amount per bound user on startTime's day from withdraw records
        // in the window, honouring the two column flags. Existing rows for users without bound
        // records are zeroed.
        log.info("fixRefund startTime={}, endTime={}", startTime, endTime);
        Long bizId = BizTableContext.getBizId();
        // Epoch-second bounds and null trailing filters, as in the course query.
        List<TWithdrawRecord> tWithdrawRecords = withdrawRecordMapper.queryByTime(startTime.getTime() / 1000,
                endTime.getTime() / 1000, null, null);
        Set<Long> alreadyHaveUserIds = userStatisticMapper.queryUserIdByTime(bizId, startTime);
        // No withdrawals at all, so every existing row for the day has its refund columns zeroed.
        if (CollectionUtils.isEmpty(tWithdrawRecords)) {
            updateRefundTo0(startTime, bizId, alreadyHaveUserIds);
            return;
        }
        // Records are grouped by their user id as a string, which is then matched against LeadsLib
        // ext values as a parent id.
        Map<String, List<TWithdrawRecord>> parentId2WithdrawRecords = tWithdrawRecords
                .stream()
                .collect(Collectors.groupingBy(item -> String.valueOf(item.getUserId())));
        Map<String, LeadsLib> parentId2LeadsLib = leadsLibMapper.queryByExtValues(parentId2WithdrawRecords.keySet())
                .stream()
                .filter(item -> Objects.nonNull(item.getBindingUserId()) && item.getBindingUserId() > 0)
                .collect(Collectors.toMap(
                        LeadsLib::getExtValue,
                        item -> item
                ));

        Set<Long> userIds = parentId2LeadsLib.values().stream().map(LeadsLib::getBindingUserId)
                .filter(item -> Objects.nonNull(item) && item > 0).collect(Collectors.toSet());
        // Zeroing runs before the empty check, so stale refund values are cleared even when no
        // record maps to a bound user.
        alreadyHaveUserIds.removeAll(userIds);
        updateRefundTo0(startTime, bizId, alreadyHaveUserIds);

        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }

        List<UserStatistic> collect = Lists.newArrayList();
        Map<Long, UserStatistic> userId2Statistic = Maps.newHashMap();
        // Per user: index 0 is the refund count and index 1 the amount, summed across every parent
        // bound to that user. The statistic put last holds the totals.
        Map<Long, long[]> userId2Sums = Maps.newHashMap();
        parentId2LeadsLib.forEach((parentId, leadsLib) -> {
            List<TWithdrawRecord> withdrawRecords = parentId2WithdrawRecords.get(parentId);
            long refundCount = 0;
            long refundAmount = 0L;
            for (TWithdrawRecord item : withdrawRecords) {
                // Each record's amount is multiplied by 100, so a record of 5 adds 500, and each
                // record adds one to the count.
                refundAmount += (item.getAmount() * 100L);
                refundCount += 1;
            }

            Long userId = leadsLib.getBindingUserId();
            long[] sums = userId2Sums.computeIfAbsent(userId, k -> new long[2]);
            sums[0] += refundCount;
            sums[1] += refundAmount;
            UserStatistic userStatistic = new UserStatistic();
            userStatistic.setBizId(bizId);
            userStatistic.setUserId(userId);
            userStatistic.setStatisticDate(DateUtil.getDateStartTime(startTime));
            userStatistic.setDeptId(0L);
            boolean haveField = false;
            if (containRefundAmount) {
                haveField = true;
                userStatistic.setRefundAmount(sums[1]);
            }
            if (containRefundCount) {
                haveField = true;
                userStatistic.setRefundCount((int) sums[0]);
            }
            // Rows are stored only when at least one of the two flags is true.
            if (haveField) {
                userId2Statistic.put(userId, userStatistic);
            }
        });
        collect.addAll(userId2Statistic.values());
        userStatisticService.insertOrUpdate(collect);
        log.info("fixRefund size={}", collect);
    }

    /**
     * Writes rows with both refund columns set to 0 for each given user, in its own batch; a null
     * or empty set returns early.
     */
    private void updateRefundTo0(Date startTime, Long bizId, Set<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        List<UserStatistic> collect = Lists.newArrayList();
        for (Long userId : userIds) {
            UserStatistic userStatistic = new UserStatistic();
            userStatistic.setBizId(bizId);
            userStatistic.setUserId(userId);
            userStatistic.setStatisticDate(DateUtil.getDateStartTime(startTime));
            userStatistic.setDeptId(0L);
            userStatistic.setRefundAmount(0L);
            userStatistic.setRefundCount(0);
            collect.add(userStatistic);
        }
        userStatisticService.insertOrUpdate(collect);
    }
}
