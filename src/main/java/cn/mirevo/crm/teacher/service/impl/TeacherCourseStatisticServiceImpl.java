/*
 * Computes per-teacher course statistics for every business returned by ScrmBizService and writes
 * them into TeacherCourseStatistic rows through teacherCourseStatisticMapper.batchUpdate. Each of
 * the three public entry points works out a time window in epoch seconds at UTC+8. For each biz it
 * then calls teacherCourseStatistic(start, end, bizId), which submits six independent tasks to the
 * shared pool: danger-student counts, appraise counts, latest and total course figures,
 * free-lesson totals with this week's free lessons, recharge student counts and refund student
 * counts. The daily and conditional entry points also submit resetWeekFreeLesson, which only acts
 * on Mondays. The returned Futures are ignored, so the public methods return while tasks may still
 * be running, and the tasks have no fixed order among themselves.
 */
package cn.mirevo.crm.teacher.service.impl;

import cn.mirevo.crm.common.utils.NamedThreadFactory;
import cn.mirevo.crm.common.utils.StopWatchDto;
import cn.mirevo.crm.dal.dto.teacher.FreeLessonRecordStatisticDto;
import cn.mirevo.crm.dal.dto.teacher.V3OnlineCourseStatisticDto;
import cn.mirevo.crm.dal.jyxb.entity.V3OnlineCourse;
import cn.mirevo.crm.dal.jyxb.entity.V3ParentAccount;
import cn.mirevo.crm.dal.jyxb.mapper.CourseAppraiseMapper;
import cn.mirevo.crm.dal.jyxb.mapper.FreeLessonRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3OnlineCourseMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3ParentAccountMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsExtInfoMapper;
import cn.mirevo.crm.dal.teacher.entity.Teacher;
import cn.mirevo.crm.dal.teacher.entity.TeacherCourseStatistic;
import cn.mirevo.crm.dal.teacher.mapper.TeacherCourseStatisticMapper;
import cn.mirevo.crm.dal.teacher.mapper.TeacherMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.jyxb.enums.ReasonIdType;
import cn.mirevo.crm.teacher.dto.QueryStuIdByReasonIdsRespDto;
import cn.mirevo.crm.teacher.dto.req.TeacherCourseStatisticByCondition;
import cn.mirevo.crm.teacher.enums.TeacherSuspendStatus;
import cn.mirevo.crm.teacher.service.TeacherCourseStatisticService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.google.common.collect.Lists;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TeacherCourseStatisticServiceImpl implements TeacherCourseStatisticService {

    private static final Logger log = LoggerFactory.getLogger(TeacherCourseStatisticServiceImpl.class);

    @Resource
    private TeacherMapper teacherMapper;

    /**
     * JSON object used by statisticWeekAllowFreeLesson: each key is either "min,max" or a single
     * "min", and each value is the weekly free-lesson allowance written for teachers whose count
     * falls in that key's range.
     */
    @Value("${jyxb.freeLessonNumLevel}")
    private String freeLessonNumLevelJson;

    @Resource
    private V3OnlineCourseMapper v3OnlineCourseMapper;

    @Resource
    private TeacherCourseStatisticMapper teacherCourseStatisticMapper;

    @Resource
    private FreeLessonRecordMapper freeLessonRecordMapper;

    @Resource
    private V3ParentAccountMapper v3ParentAccountMapper;

    @Resource
    private CourseAppraiseMapper courseAppraiseMapper;

    @Resource
    private ScrmBizService scrmBizService;

    @Resource
    private LeadsExtInfoMapper leadsExtInfoMapper;

    /**
     * Processor count, used as the core pool size; the maximum pool size is twice this.
     */
    private int size = Runtime.getRuntime().availableProcessors();

    /**
     * ThreadPoolExecutor only adds threads above the core size once the 1024-slot queue is full,
     * and idle extra threads end after 10 seconds. When the queue is full and all size * 2 threads
     * are busy, CallerRunsPolicy runs the task on the submitting thread, so the entry-point loop
     * blocks on that task instead of having it rejected.
     */
    private ExecutorService teacherCourseStatisticPool = new ThreadPoolExecutor(size, size * 2,
            10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(1024),
            new NamedThreadFactory("teacherCourseStatisticPool"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    @Override
    public void teacherCourseStatisticOneHour() {
        // Window is the last hour, converted at a fixed +8 offset: if now is 10:30, start is
        // 09:30, so end - start = 3600 seconds. The statistic queries treat it as half-open, gmt
        // >= start and < end.
        LocalDateTime endDate = LocalDateTime.now();
        LocalDateTime startDate = endDate.minusHours(1);
        long end = endDate.toEpochSecond(ZoneOffset.of("+8"));
        long start = startDate.toEpochSecond(ZoneOffset.of("+8"));
        log.info("start teacherCourseStatisticOneHour, startDate:{}, endDate:{}", start, end);
        // One pass per biz; teacherCourseStatistic only submits tasks, so this loop finishes
        // before the statistics are written.
        List<BizSimpleDto> bizInfos = scrmBizService.getAll();
        for(BizSimpleDto bizInfo:bizInfos) {
            teacherCourseStatistic(start, end, bizInfo.getId());
        }
    }

    @Override
    public void teacherCourseStatisticThreeClock() {
        log.info("teacherCourseStatisticThreeClock start");
        LocalDateTime endDate = LocalDateTime.now();
        // Same as the hourly job but with a 24-hour window, so end - start = 86400 seconds.
        LocalDateTime startDate = endDate.minusDays(1);
        long end = endDate.toEpochSecond(ZoneOffset.of("+8"));
        long start = startDate.toEpochSecond(ZoneOffset.of("+8"));
        List<BizSimpleDto> bizInfos = scrmBizService.getAll();
        for (BizSimpleDto bizInfo:bizInfos) {
            teacherCourseStatistic(start, end, bizInfo.getId());
            // Submitted after the six statistic tasks of this biz but not ordered against them;
            // resetWeekFreeLesson returns immediately unless today is Monday.
            teacherCourseStatisticPool.submit(()->{
                BizTableContext.putBizId(bizInfo.getId());
                resetWeekFreeLesson();
                BizTableContext.clear();
            });
        }
        log.info("teacherCourseStatisticThreeClock end");
    }

    @Override
    public void teacherCourseStatisticByCondition(TeacherCourseStatisticByCondition req) {
        log.info("teacherCourseStatisticAll req:{}", req);
        long startTime;
        // A null start falls back to the fixed epoch-second lower bound below, so a request
        // without times covers all records up to now.
        if (req.getStartTime() == null) {
            // 未指定开始时间时从2000-01-01起统计
            startTime = 946656000L;
        } else {
            startTime = req.getStartTime();
        }
        long endTime;
        // A null end means the current moment, converted at the same +8 offset as the scheduled
        // jobs.
        if (req.getEndTime() == null) {
            LocalDateTime endDate = LocalDateTime.now();
            endTime = endDate.toEpochSecond(ZoneOffset.of("+8"));
        } else {
            endTime = req.getEndTime();
        }

        List<BizSimpleDto> bizInfos = scrmBizService.getAll();
        for(BizSimpleDto bizInfo:bizInfos) {
            // An empty or null bizIds list means every biz is processed; otherwise a biz is
            // skipped unless its id is listed, e.g. bizIds [3] skips biz 5.
            if (CollectionUtils.isNotEmpty(req.getBizIds()) && !req.getBizIds().contains(bizInfo.getId())) {
                continue;
            }
            teacherCourseStatistic(startTime, endTime, bizInfo.getId());

            // Like the daily job, this also submits the Monday-only weekly reset for each biz it
            // processes.
            teacherCourseStatisticPool.submit(()->{
                BizTableContext.putBizId(bizInfo.getId());

                resetWeekFreeLesson();

                log.info("end resetWeekFreeLesson");

                BizTableContext.clear();
            });
        }
    }

    /**
     * Fans out six statistic jobs for one biz onto the pool without waiting. Each job catches its
     * own exceptions and logs them with the biz id and window, so one failing statistic does not
     * stop the others.
     */
    private void teacherCourseStatistic(long start, long end, long bizId) {
        // 危险学员-近3次直播已消课两次/付费金额≤100元
        teacherCourseStatisticPool.submit(() -> {
            // Each task first puts the biz id into BizTableContext, so the queries and the error
            // log inside read this biz, and clears it at the end.
            BizTableContext.putBizId(bizId);
            try {
                // The no-argument overload takes no window: it scans every teacher matching its
                // filter, so start and end only appear in the log line below.
                teacherCourseStatistic();
                log.info("end statisticDangerStudent");
            } catch (Exception e) {
                log.error("statisticDangerStudent error bizId:{} start:{} end:{}", BizTableContext.getBizId(),
                        start, end, e);
            }
            BizTableContext.clear();
        });

        // 评价数量
        teacherCourseStatisticPool.submit(() -> {
            BizTableContext.putBizId(bizId);
            try {
                // Appraise counts are limited to the window, so only teachers appraised within it
                // are updated.
                statisticAppraiseCount(start, end);
                log.info("end statisticAppraiseCount");
            } catch (Exception e) {
                log.error("statisticAppraiseCount error bizId:{} start:{} end:{}", BizTableContext.getBizId(),
                        start, end, e);
            }
            BizTableContext.clear();
        });
        //最新的课程时间/课程价格/总课程数
        teacherCourseStatisticPool.submit(() -> {
            BizTableContext.putBizId(bizId);
            try {
                statisticLatestCourse(start, end);
                log.info("end statisticLatestCourse");
            } catch (Exception e) {
                log.error("statisticLatestCourse error bizId:{} start:{} end:{}", BizTableContext.getBizId(),
                        start, end, e);
            }
            BizTableContext.clear();
        });

        //尾课领取数量/本周领取尾课数量/学员数量
        teacherCourseStatisticPool.submit(() -> {
            BizTableContext.putBizId(bizId);
            // The free-lesson teacher ids are looked up once, outside the try blocks, and shared
            // by both statistics below. Both therefore work on the same teachers: those with a
            // price-0 course created in the window.
            Set<Long> freeLessonScholarIds = selectFreeLessonRecordFromV3ParentAccount(start, end);
            try {
                statisticTailLesson(start, end, freeLessonScholarIds);
                log.info("end statisticTailLesson");
            } catch (Exception e) {
                log.error("statisticTailLesson error bizId:{} start:{} end:{}",
                        BizTableContext.getBizId(), start, end, e);
            }

            try {
                // Runs after statisticTailLesson on the same thread; statisticWeekFreeLesson
                // replaces this start with the current week's Monday.
                statisticWeekFreeLesson(start, end, freeLessonScholarIds);
                log.info("end statisticWeekFreeLesson");
            } catch (Exception e) {
                log.error("statisticWeekFreeLesson error bizId:{} start:{} end:{}",
                        BizTableContext.getBizId(), start, end, e);
            }
            BizTableContext.clear();
        });

        // 充值学员数量
        teacherCourseStatisticPool.submit(() -> {
            BizTableContext.putBizId(bizId);
            try {
                // These three reason ids mark recharge rows in V3ParentAccount, and type 1 makes
                // the result land in rechargeStudentCount.
                List<Integer> rechargeReasonIds = Arrays.asList(ReasonIdType.BALANCE_RECHARGE.getType(), ReasonIdType.RELATION_RECHARGE.getType(),
                        ReasonIdType.GROUP_RECHARGE.getType());
                statisticRechargeStudentOrRefundCount(start, end, rechargeReasonIds, 1);
                log.info("end statisticRechargeStudent");
            } catch (Exception e) {
                log.error("statisticRechargeStudent error bizId:{} start:{} end:{}",
                        BizTableContext.getBizId(), start, end, e);
            }
            BizTableContext.clear();
        });

        // 退班学员数量
        teacherCourseStatisticPool.submit(() -> {
            BizTableContext.putBizId(bizId);
            try {
                // Refund reason ids, and type 2 (any value other than 1) makes the result land in
                // refundStudentCount.
                List<Integer> refundReasonIds = Arrays.asList(ReasonIdType.BALANCE_REFUND.getType(), ReasonIdType.RELATION_REFUND.getType(),
                        ReasonIdType.THIRD_SERIES_REFUND_POST.getType());
                statisticRechargeStudentOrRefundCount(start, end, refundReasonIds, 2);
                log.info("end statisticRefundCount");
            } catch (Exception e) {
                log.error("statisticRefundCount error bizId:{} start:{} end:{}",
                        BizTableContext.getBizId(), start, end, e);
            }
            BizTableContext.clear();
        });

    }

    // 查询出时间段内领取过尾课的老师id
    private Set<Long> selectFreeLessonRecordFromV3ParentAccount(Long start, Long end) {
        // Selects only scholarId from price-0 courses created in [start, end); the set removes
        // duplicates, so a teacher with five such courses appears once.
        QueryWrapper<V3OnlineCourse> onlineCourseQueryWrapper = new QueryWrapper<>();
        onlineCourseQueryWrapper.lambda().select(V3OnlineCourse::getScholarId)
                .eq(V3OnlineCourse::getPrice, 0)
                .ge(V3OnlineCourse::getGmtCreate, start)
                .lt(V3OnlineCourse::getGmtCreate, end);
        List<V3OnlineCourse> v3OnlineCourses = v3OnlineCourseMapper.selectList(onlineCourseQueryWrapper);
        Set<Long> ids = new HashSet<>();
        for (V3OnlineCourse v3OnlineCourse: v3OnlineCourses) {
            // Null rows from the mapper are skipped rather than adding a null id.
            if (v3OnlineCourse == null) {
                continue;
            }
            ids.add(v3OnlineCourse.getScholarId());
        }
        return ids;
    }

    /**
     * Returns two parent-id sets for the given reason ids and status 0: stuIds holds every such
     * row created before end, and recentStuIds only those created in [start, end).
     */
    private QueryStuIdByReasonIdsRespDto queryStuIdByReasonIds(Long start, Long end, List<Integer> reasonIds) {
        QueryWrapper<V3ParentAccount> queryWrapper = new QueryWrapper<>();
        // The query has no lower time bound, so stuIds covers all history up to end, and the
        // window is applied in memory below.
        queryWrapper.lambda()
                .select(V3ParentAccount::getParentId, V3ParentAccount::getGmtCreate)
                .in(V3ParentAccount::getReasonId, reasonIds)
                .eq(V3ParentAccount::getStatus, 0)
                .lt(V3ParentAccount::getGmtCreate, end);
        List<V3ParentAccount> v3ParentAccounts = v3ParentAccountMapper.selectList(queryWrapper);
        QueryStuIdByReasonIdsRespDto respDto = new QueryStuIdByReasonIdsRespDto();
        // On no rows both sets are empty sets rather than null, so callers can test them with
        // CollectionUtils directly.
        if (CollectionUtils.isEmpty(v3ParentAccounts)) {
            respDto.setStuIds(Collections.emptySet());
            respDto.setRecentStuIds(Collections.emptySet());
            return respDto;
        }
        // 全部学员id
        Set<Long> rechargeStuIds = new HashSet<>();
        // 时间段内的学员id
        Set<Long> recentRechargeStuIds = new HashSet<>();

        for (V3ParentAccount account : v3ParentAccounts) {
            rechargeStuIds.add(account.getParentId());
            // Example: a row created 10 seconds before start goes into rechargeStuIds only, while
            // one created at start goes into both sets; recentRechargeStuIds is therefore a subset
            // of rechargeStuIds.
            if (account.getGmtCreate() >= start && account.getGmtCreate() < end) {
                recentRechargeStuIds.add(account.getParentId());
            }
        }
        respDto.setStuIds(rechargeStuIds);
        respDto.setRecentStuIds(recentRechargeStuIds);

        return respDto;
    }

    // 从V3OnlineCourse中查询老师id
    private Set<Long> queryTeacherIdsByStudentIds(Set<Long> studentIds) {
        // The raw "DISTINCT scholar_id" select is set before switching to the lambda conditions.
        // It returns one row per teacher who has a price-0 course with any of the given parents.
        QueryWrapper<V3OnlineCourse> v3OnlineCourseQueryWrapper = new QueryWrapper<>();
        v3OnlineCourseQueryWrapper.select("DISTINCT scholar_id").lambda()
                .in(V3OnlineCourse::getParentId, studentIds)
                .eq(V3OnlineCourse::getPrice, 0);
        List<V3OnlineCourse> v3OnlineCourses = v3OnlineCourseMapper.selectList(v3OnlineCourseQueryWrapper);
        // Returns an empty set on no matches, so the caller's addAll adds nothing.
        if (CollectionUtils.isEmpty(v3OnlineCourses)) {
            return Collections.emptySet();
        }
        Set<Long> ids = new HashSet<>();
        for (V3OnlineCourse v3OnlineCourse: v3OnlineCourses) {
            if (v3OnlineCourse == null) {
                continue;
            }
            ids.add(v3OnlineCourse.getScholarId());
        }
        return ids;
    }

    /**
     * Counts, per teacher, students with recharge (type 1) or refund (type 2) account records and
     * stores the count in the matching column. Teachers are picked from students whose record
     * falls in the window, but the count itself uses all-time students.
     */
    private void statisticRechargeStudentOrRefundCount(Long start, Long end, List<Integer> reasonIds, int type) {
        // The stopwatch name carries biz id and type, so recharge and refund timings running in
        // parallel can be told apart in the log.
        StopWatchDto stopWatch = new StopWatchDto("statisticRechargeStudentOrRefundCount" + "-" + BizTableContext.getBizId() + "-" + type, true, log);
        Set<Long> teacherIds = new HashSet<>();

        stopWatch.start("queryStuIdByReasonIds");
        QueryStuIdByReasonIdsRespDto respDto = queryStuIdByReasonIds(start, end, reasonIds);
        stopWatch.stop();
        stopWatch.start("queryTeacherIdsByStudentIds");
        Set<Long> recentRechargeStuIds = respDto.getRecentStuIds();
        // 仅统计时间段内的学员所对应的老师
        if (CollectionUtils.isNotEmpty(recentRechargeStuIds)) {
            // Teacher ids come only from students whose qualifying record falls inside the window,
            // so a teacher whose students all recharged earlier is not updated in this run.
            teacherIds.addAll(queryTeacherIdsByStudentIds(recentRechargeStuIds));
        }

        stopWatch.stop();
        if (CollectionUtils.isEmpty(teacherIds)) {
            log.info("end statisticRechargeStudentOrRefundCount teacherIds empty");
            stopWatch.print();
            return;
        }
        // Unlike the teacher selection, the counting below uses every student with a qualifying
        // record before end.
        Set<Long> stuIds = respDto.getStuIds();
        if (CollectionUtils.isEmpty(stuIds)) {
            log.info("end statisticRechargeStudentOrRefundCount stuIds empty");
            stopWatch.print();
            return;
        }
        stopWatch.start("statisticByTeacherIdsAndParentIds");
        log.info("statisticRechargeStudentOrRefundCount scholarIds bizId:{} start:{} end:{} size:{}",
                BizTableContext.getBizId(), start, end, teacherIds.size());

        List<FreeLessonRecordStatisticDto> freeLessonRecordStatisticsAll = new ArrayList<>();

        List<Long> teacherIdsList = new ArrayList<>(teacherIds);
        // 分批处理老师id
        List<List<Long>> partition = Lists.partition(teacherIdsList, 200);
        // Each 200-teacher batch is counted against the full all-time student set with no time
        // bounds (both nulls), and the results are concatenated.
        partition.forEach(part -> {
            List<FreeLessonRecordStatisticDto> freeLessonRecordStatistics
                    = v3OnlineCourseMapper.statisticFreeCourseByTidsAndPids(part, stuIds, null, null);
            freeLessonRecordStatisticsAll.addAll(freeLessonRecordStatistics);
        });

        stopWatch.stop();
        if (CollectionUtils.isEmpty(freeLessonRecordStatisticsAll)) {
            stopWatch.print();
            return;
        }
        stopWatch.start("batchUpdate");
        List<TeacherCourseStatistic> batchUpdateList = new ArrayList<>();
        for (FreeLessonRecordStatisticDto dto : freeLessonRecordStatisticsAll) {
            TeacherCourseStatistic teacherCourseStatistic = new TeacherCourseStatistic();
            teacherCourseStatistic.setScholarId(dto.getTeacherId());
            // Only one of the two count columns is set on each entity, depending on type.
            if (type == 1) {
                teacherCourseStatistic.setRechargeStudentCount(dto.getTotalStudentCount());
            } else {
                teacherCourseStatistic.setRefundStudentCount(dto.getTotalStudentCount());
            }
            batchUpdateList.add(teacherCourseStatistic);
        }
        if (CollectionUtils.isNotEmpty(batchUpdateList)) {
            // Unlike the other statistics, this result list goes to batchUpdate in a single call,
            // not in 200-row parts.
            teacherCourseStatisticMapper.batchUpdate(batchUpdateList);
        }
        stopWatch.stop();

        stopWatch.print();
    }

    /**
     * Stores, for the given teachers, how many free lessons they gave since 00:00 of this week's
     * Monday, ignoring the caller's start. Only end is kept from the window.
     */
    private void statisticWeekFreeLesson(Long start, Long end, Set<Long> teacherIds) {
        StopWatchDto stopWatch = new StopWatchDto("statisticWeekFreeLesson" + "-" + BizTableContext.getBizId(), true, log);
        if (CollectionUtils.isEmpty(teacherIds)) {
            log.info("end statisticWeekFreeLesson teacherIds empty");
            stopWatch.print();
            return;
        }
        log.info("statisticWeekFreeLesson scholarIds bizId:{} start:{} end:{} size:{}",
                BizTableContext.getBizId(), start, end, teacherIds.size());

        LocalDateTime now = LocalDateTime.now();
        // with(DayOfWeek.MONDAY) moves within the Monday-to-Sunday week, so on a Wednesday
        // afternoon start becomes 00:00 of the Monday two days earlier, and on a Monday it becomes
        // that same day's midnight.
        LocalDateTime mondayDate = now.toLocalDate().with(DayOfWeek.MONDAY).atStartOfDay();
        start = mondayDate.toEpochSecond(ZoneOffset.of("+8"));

        stopWatch.start("statisticByTeacherIds");
        List<FreeLessonRecordStatisticDto> freeLessonRecordStatisticsAll = new ArrayList<>();
        List<Long> teacherIdsList = new ArrayList<>(teacherIds);
        List<List<Long>> partition = Lists.partition(teacherIdsList, 200);
        // start was reassigned above, so it is no longer effectively final; this copy lets the
        // lambda capture the Monday value.
        Long finalStart = start;
        partition.forEach(part -> {
            List<FreeLessonRecordStatisticDto> freeLessonRecordStatistics
                    = v3OnlineCourseMapper.statisticFreeCourseByTidsAndPids(part, null, finalStart, end);
            freeLessonRecordStatisticsAll.addAll(freeLessonRecordStatistics);
        });

        stopWatch.stop();
        stopWatch.start("batchUpdate");
        List<TeacherCourseStatistic> batchUpdateList = new ArrayList<>();
        for (FreeLessonRecordStatisticDto dto : freeLessonRecordStatisticsAll) {
            TeacherCourseStatistic teacherCourseStatistic = new TeacherCourseStatistic();
            teacherCourseStatistic.setScholarId(dto.getTeacherId());
            // Teachers with no rows in the query result get no entity, so their stored weekly
            // count is left as it was.
            teacherCourseStatistic.setWeekFreeLessonCount(dto.getTotalFreeLessonCount());
            batchUpdateList.add(teacherCourseStatistic);
        }
        if (CollectionUtils.isNotEmpty(batchUpdateList)) {
            List<List<TeacherCourseStatistic>> updatePartition = Lists.partition(batchUpdateList, 200);
            updatePartition.forEach(part -> {
                teacherCourseStatisticMapper.batchUpdate(part);
            });
        }

        stopWatch.stop();
        stopWatch.print();
    }

    // 重置周领取尾课次数，每周一进行处理
    private void resetWeekFreeLesson() {
        // Monday-only weekly rollover per biz: it recalculates weekAllowFreeLessonCount for
        // teachers active in the last seven days, then zeroes weekFreeLessonCount.
        StopWatchDto stopWatch = new StopWatchDto("resetWeekFreeLesson" + "-" + BizTableContext.getBizId(), true, log);
        LocalDateTime now = LocalDateTime.now();
        DayOfWeek dayOfWeek = now.getDayOfWeek();
        // 不是周一 不进行处理
        if (dayOfWeek.getValue() != 1) {
            return;
        }

        long endTime = now.toEpochSecond(ZoneOffset.of("+8"));
        LocalDateTime startLocalDate = now.minusDays(7);
        // Look-back covers exactly the seven days before now, not calendar weeks.
        long startTime = startLocalDate.toEpochSecond(ZoneOffset.of("+8"));

        stopWatch.start("selectFreeLessonRecordTeacherIds");

        // 查询近七天内领取过尾课的老师id
        Set<Long> ids = selectFreeLessonRecordFromV3ParentAccount(startTime, endTime);

        // Copies the returned set into a new HashSet before passing it on.
        Set<Long> teacherIds = new HashSet<>(ids);

        stopWatch.stop();
        // The allowance step is skipped when nobody took a free lesson in the last seven days, but
        // the zeroing below still runs.
        if (CollectionUtils.isNotEmpty(teacherIds)) {
            stopWatch.start("statisticWeekAllowFreeLesson");
            log.info("statisticWeekAllowFreeLesson scholarIds bizId:{} size:{}", BizTableContext.getBizId(), teacherIds.size());
            statisticWeekAllowFreeLesson(teacherIds);
            stopWatch.stop();
        }

        stopWatch.start("setWeekFreeLessonCount");
        // The UpdateWrapper has no conditions, so the update has no WHERE clause and sets
        // weekFreeLessonCount to 0 across the whole TeacherCourseStatistic table for this biz
        // context.
        UpdateWrapper<TeacherCourseStatistic> updateWrapper = new UpdateWrapper<>();
        TeacherCourseStatistic update = new TeacherCourseStatistic();
        update.setWeekFreeLessonCount(0);
        teacherCourseStatisticMapper.update(update, updateWrapper);
        stopWatch.stop();
        stopWatch.print();
    }

    /**
     * @param teacherIds 表示近七天内领取过尾课的老师id
     * 表示处理这些老师的周可领尾课最大值
    */
    private void statisticWeekAllowFreeLesson(Collection<Long> teacherIds) {
        // Parses the allowance config on each call. Keys are ranges and values are allowances,
        // e.g. a key "1,5" with value 3 and a key "20" with value 8.
        JSONObject object = JSON.parseObject(freeLessonNumLevelJson);

        List<Long> teacherIdsList = new ArrayList<>(teacherIds);

        // 分批查询
        List<FreeLessonRecordStatisticDto> freeLessonRecordStatisticsAll = new ArrayList<>();
        List<List<Long>> partition = Lists.partition(teacherIdsList, 200);
        partition.forEach(part -> {
            // All-time free-lesson counts per teacher: no student filter and no time bounds.
            List<FreeLessonRecordStatisticDto> freeLessonRecordStatistics = v3OnlineCourseMapper.statisticFreeCourseByTidsAndPids(part, null, null, null);
            freeLessonRecordStatisticsAll.addAll(freeLessonRecordStatistics);
        });

        List<TeacherCourseStatistic> batchUpdateList = new ArrayList<>();
        for (FreeLessonRecordStatisticDto dto : freeLessonRecordStatisticsAll) {
            Integer count = dto.getTotalFreeLessonCount();
            // Every config entry is tested against the count. If ranges overlap, one teacher can
            // receive several entities, each with a different allowance.
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                String[] ranges = entry.getKey().split(",");
                boolean needUpdate;
                if (ranges.length >= 2) {
                    // Two-part keys are inclusive at both ends: with key "1,5", a count of 5
                    // matches but 6 does not.
                    needUpdate = count >= Integer.parseInt(ranges[0])
                            && count <= Integer.parseInt(ranges[1]);
                } else {
                    // A single-number key is exclusive: with key "20", a count of 21 matches but
                    // 20 does not.
                    needUpdate = count > Integer.parseInt(ranges[0]);
                }
                if (needUpdate) {
                    TeacherCourseStatistic teacherCourseStatistic = new TeacherCourseStatistic();
                    teacherCourseStatistic.setScholarId(dto.getTeacherId());
                    // The JSON value is cast to Integer, so config values must be whole numbers
                    // that fastjson parses as Integer.
                    teacherCourseStatistic.setWeekAllowFreeLessonCount((Integer) entry.getValue());
                    batchUpdateList.add(teacherCourseStatistic);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(batchUpdateList)) {
            List<List<TeacherCourseStatistic>> updatePartition = Lists.partition(batchUpdateList, 200);
            updatePartition.forEach(part -> teacherCourseStatisticMapper.batchUpdate(part));
        }
    }

    /**
     * Stores each given teacher's all-time free-lesson total and distinct student total. start and
     * end only reach the log, not the counting query.
     */
    private void statisticTailLesson(Long start, Long end, Set<Long> teacherIds) {
        StopWatchDto stopWatch = new StopWatchDto("statisticTailLesson" + "-" + BizTableContext.getBizId(), true, log);
        if (CollectionUtils.isEmpty(teacherIds)) {
            log.info("end statisticTailLesson teacherIds empty");
            stopWatch.print();
            return;
        }
        log.info("statisticTailLesson scholarIds bizId:{} start:{} end:{} size:{}",
                BizTableContext.getBizId(), start, end, teacherIds.size());

        stopWatch.start("statisticByTeacherIds");
        List<Long> teacherIdsList = new ArrayList<>(teacherIds);
        List<FreeLessonRecordStatisticDto> freeLessonRecordStatisticsAll = new ArrayList<>();
        List<List<Long>> partition = Lists.partition(teacherIdsList, 200);
        partition.forEach(part -> {
            // Nulls for students and time bounds mean the counts cover all history, not just the
            // window that picked the teachers.
            List<FreeLessonRecordStatisticDto> freeLessonRecordStatistics = v3OnlineCourseMapper.statisticFreeCourseByTidsAndPids(part, null, null, null);
            freeLessonRecordStatisticsAll.addAll(freeLessonRecordStatistics);
        });

        stopWatch.stop();
        stopWatch.start("batchUpdate");
        List<TeacherCourseStatistic> batchUpdateList = new ArrayList<>();
        for (FreeLessonRecordStatisticDto dto : freeLessonRecordStatisticsAll) {
            TeacherCourseStatistic teacherCourseStatistic = new TeacherCourseStatistic();
            teacherCourseStatistic.setScholarId(dto.getTeacherId());
            teacherCourseStatistic.setTotalFreeLessonCount(dto.getTotalFreeLessonCount());
            // Both totals come from the same result row, so the free-lesson count and the student
            // count stay consistent for a teacher.
            teacherCourseStatistic.setTotalStudentCount(dto.getTotalStudentCount());
            batchUpdateList.add(teacherCourseStatistic);
        }
        if (CollectionUtils.isNotEmpty(batchUpdateList)) {
            List<List<TeacherCourseStatistic>> updatePartition = Lists.partition(batchUpdateList, 200);
            updatePartition.forEach(part -> teacherCourseStatisticMapper.batchUpdate(part));
        }

        stopWatch.stop();
        stopWatch.print();
    }

    private void statisticLatestCourse(Long start, Long end) {
        StopWatchDto stopWatch = new StopWatchDto("statisticLatestCourse" + "-" + BizTableContext.getBizId(), true, log);
        QueryWrapper<V3OnlineCourse> queryWrapper = new QueryWrapper<>();
        // Picks teachers having a course with status 4 or 5 whose gmtEnd lies in [start, end);
        // only scholarId is selected.
        queryWrapper.lambda()
                .select(V3OnlineCourse::getScholarId)
                .in(V3OnlineCourse::getStatus, Arrays.asList(4, 5))
                .ge(V3OnlineCourse::getGmtEnd, start)
                .lt(V3OnlineCourse::getGmtEnd, end);
        stopWatch.start("selectV3OnlineCourseList");
        List<V3OnlineCourse> v3OnlineCourses = v3OnlineCourseMapper.selectList(queryWrapper);
        stopWatch.stop();
        // Collecting to a set removes duplicates, so a teacher with several matching courses is
        // processed once.
        Set<Long> scholarIds = v3OnlineCourses.stream().map(V3OnlineCourse::getScholarId).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(scholarIds)) {
            log.info("end statisticLatestCourse scholarIds is empty");
            stopWatch.print();
            return;
        }
        log.info("statisticLatestCourse scholarIds bizId:{} start:{} end:{} size:{}",
                BizTableContext.getBizId(), start, end, scholarIds.size());
        stopWatch.start("statisticTotalCourseByStudentIds");
        List<Long> scholarIdsList = new ArrayList<>(scholarIds);
        List<V3OnlineCourseStatisticDto> totalCourseStatisticsAll = new ArrayList<>();
        List<List<Long>> partition = Lists.partition(scholarIdsList, 200);
        partition.forEach(part -> {
            List<V3OnlineCourseStatisticDto> totalCourseStatistics
                    = v3OnlineCourseMapper.statisticTotalCourseByTeacherIds(part);
            totalCourseStatisticsAll.addAll(totalCourseStatistics);
        });

        // The merge function keeps the first row when a teacher id repeats; without it,
        // Collectors.toMap would throw IllegalStateException on a duplicate key.
        Map<Long, V3OnlineCourseStatisticDto> totalCourseMap = totalCourseStatisticsAll.stream()
                .collect(Collectors.toMap(V3OnlineCourseStatisticDto::getTeacherId, x -> x, (v2, v1) -> v2));
        stopWatch.stop();

        stopWatch.start("statisticLatestCourseByStudentIds");
        List<V3OnlineCourseStatisticDto> v3OnlineCourseStatistics
                = v3OnlineCourseMapper.statisticLatestCourseByTeacherIds(scholarIds);
        Map<Long, V3OnlineCourseStatisticDto> v3OnlineCourseMap = v3OnlineCourseStatistics.stream()
                .collect(Collectors.toMap(V3OnlineCourseStatisticDto::getTeacherId, x -> x, (v2, v1) -> v2));
        stopWatch.stop();
        stopWatch.start("batchUpdate");
        List<TeacherCourseStatistic> batchUpdateList = new ArrayList<>();
        // Every selected teacher gets an entity. One missing from both maps carries only scholarId
        // and no statistic values.
        for (Long teacherId : scholarIds) {
            TeacherCourseStatistic teacherCourseStatistic = new TeacherCourseStatistic();
            teacherCourseStatistic.setScholarId(teacherId);
            V3OnlineCourseStatisticDto totalCourseStatistic = totalCourseMap.get(teacherId);
            // Prices are stored as integers scaled by 100, and the cast truncates toward zero: a
            // total of 9.5 becomes 950.
            if (totalCourseStatistic != null) {
                teacherCourseStatistic.setCourseCount(totalCourseStatistic.getTotalCourseNum());
                // 金额扩大100倍
                teacherCourseStatistic.setTotalCoursePrice((int) (totalCourseStatistic.getTotalCoursePrice() * 100.0));
            }
            V3OnlineCourseStatisticDto v3OnlineCourse = v3OnlineCourseMap.get(teacherId);
            if (v3OnlineCourse != null) {
                teacherCourseStatistic.setScholarId(teacherId);
                // latestCourseTime is in epoch seconds, so it is multiplied by 1000 for the
                // millisecond-based Date. The latest price is scaled by 100 like the total.
                teacherCourseStatistic.setLatestCourseTime(new Date(v3OnlineCourse.getLatestCourseTime() * 1000L));
                // 金额扩大100倍
                teacherCourseStatistic.setLatestCoursePrice((int)(v3OnlineCourse.getLatestCoursePrice() * 100.0));
            }
            batchUpdateList.add(teacherCourseStatistic);
        }
        if (CollectionUtils.isNotEmpty(batchUpdateList)) {
            List<List<TeacherCourseStatistic>> updatePartition = Lists.partition(batchUpdateList, 200);
            updatePartition.forEach(part -> teacherCourseStatisticMapper.batchUpdate(part));
        }
        stopWatch.stop();
        stopWatch.print();
    }

    /**
     * Counts "danger" students per eligible teacher and stores the count. It takes no window: it
     * covers every teacher passing the filters and all their free-lesson students.
     */
    private void teacherCourseStatistic() {
        StopWatchDto stopWatch = new StopWatchDto("statisticDangerStudent" + "-" + BizTableContext.getBizId(), true, log);
        QueryWrapper<Teacher> teacherQueryWrapper = new QueryWrapper<>();
        // Eligibility requires a non-zero scholarId, booleanFlag 4, verifyStatus 1, innerTea 0, a
        // mobile not starting with 10, 11 or 12, and a sysStatus of AUDITING, NORMAL or SUSPENDED.
        teacherQueryWrapper.lambda()
                .select(Teacher::getScholarId)
                .ne(Teacher::getScholarId, 0)
                .eq(Teacher::getBooleanFlag, 4)
                .eq(Teacher::getVerifyStatus, 1)
                .eq(Teacher::getInnerTea, 0)
                .notLike(Teacher::getMobile, "10%")
                .notLike(Teacher::getMobile, "11%")
                .notLike(Teacher::getMobile, "12%")
                .in(Teacher::getSysStatus, Arrays.asList(TeacherSuspendStatus.AUDITING.getType(), TeacherSuspendStatus.NORMAL.getType(), TeacherSuspendStatus.SUSPENDED.getType()));
        stopWatch.start("selectTeacherList");
        List<Teacher> teachers = teacherMapper.selectList(teacherQueryWrapper);
        stopWatch.stop();
        if (CollectionUtils.isEmpty(teachers)) {
            stopWatch.print();
            return;
        }
        // A List, not a Set, so a teacher id repeated in the result is processed more than once.
        List<Long> teacherIds = teachers.stream().map(Teacher::getScholarId).collect(Collectors.toList());

        log.info("statisticDangerStudent scholarIds bizId:{} size:{}", BizTableContext.getBizId(), teacherIds.size());
        // 分批处理老师id
        List<List<Long>> partition = Lists.partition(teacherIds, 200);

        stopWatch.start("selectFreeLessonRecordList");
        // 从V3OnlineCourse中查询这些老师的尾课记录（老师id和学员id）
        QueryWrapper<V3OnlineCourse> v3OnlineCourseQueryWrapper = new QueryWrapper<>();
        // One wrapper is reused across batches, and the results of each batch are appended here.
        List<V3OnlineCourse> allRecords = new ArrayList<>();
        partition.forEach(part -> {
            // Selects teacher and parent pairs from price-0 courses for the current batch of 200
            // teacher ids.
            v3OnlineCourseQueryWrapper.lambda().select(V3OnlineCourse::getScholarId, V3OnlineCourse::getParentId)
                    .eq(V3OnlineCourse::getPrice, 0).in(V3OnlineCourse::getScholarId, part);
            List<V3OnlineCourse> v3OnlineCourses = v3OnlineCourseMapper.selectList(v3OnlineCourseQueryWrapper);
            allRecords.addAll(v3OnlineCourses);
            // clear() resets the reused wrapper. Without it, each batch would stack its select and
            // in() conditions on top of the previous batch's.
            v3OnlineCourseQueryWrapper.clear();
        });

        stopWatch.stop();
        if (CollectionUtils.isEmpty(allRecords)) {
            stopWatch.print();
            return;
        }
        stopWatch.start("handleRecords");
        // 该map用保存着老师以及其对应的学员
        Map<Long, Set<Long>> teacherIdAndStudentIdMap = new HashMap<>();
        allRecords.forEach(record -> {
            // getOrDefault followed by put builds one student set per teacher; duplicate course
            // rows for the same pair collapse into one entry.
            Set<Long> studentIds = teacherIdAndStudentIdMap.getOrDefault(record.getScholarId(), new HashSet<>());
            studentIds.add(record.getParentId());
            teacherIdAndStudentIdMap.put(record.getScholarId(), studentIds);
        });

        stopWatch.stop();
        stopWatch.start("batchUpdate");
        List<TeacherCourseStatistic> batchUpdateList = new ArrayList<>();
        for (Long teacherId : teacherIds) {
            TeacherCourseStatistic teacherCourseStatistic = new TeacherCourseStatistic();
            // Teachers without any free-lesson students get no entity, so their stored danger
            // count is not touched.
            Set<Long> studentIds = teacherIdAndStudentIdMap.get(teacherId);
            if (CollectionUtils.isEmpty(studentIds)) {
                continue;
            }

            // 学员id转为字符串用于查询流量池
            Set<String> studentIdsString = studentIds.stream().map(String::valueOf).collect(Collectors.toSet());
            // 查询流量池中含有近三次直播消课数量为2的个数，且最近一次的消课金额不足100
            Long lowConsumeCount = leadsExtInfoMapper.selectConsume3oLow100CountByStudentId(studentIdsString);
            // Parent ids are passed as strings to the leads query. Its Long count is narrowed with
            // intValue() into dangerStudentCount, and the query runs once per teacher.
            teacherCourseStatistic.setDangerStudentCount(lowConsumeCount.intValue());
            teacherCourseStatistic.setScholarId(teacherId);
            batchUpdateList.add(teacherCourseStatistic);
        }

        if (CollectionUtils.isNotEmpty(batchUpdateList)) {
            List<List<TeacherCourseStatistic>> updatePartition = Lists.partition(batchUpdateList, 200);
            updatePartition.forEach(update -> teacherCourseStatisticMapper.batchUpdate(update));
        }
        stopWatch.stop();

        stopWatch.print();
    }

    /**
     * Stores, per teacher, the number of appraisals counted by courseAppraiseMapper for [start,
     * end) and writes them in parts of 200.
     */
    private void statisticAppraiseCount(Long start, Long end) {
        StopWatchDto stopWatch = new StopWatchDto("statisticAppraiseCount" + "-" + BizTableContext.getBizId(), true, log);
        stopWatch.start("selectCourseAppraiseCount");

        // The mapper returns a map from teacher id to count; only teachers present in it are
        // updated.
        Map<Long, Long> teacherIdMap = courseAppraiseMapper.selectCount(start, end);

        stopWatch.stop();

        log.info("statisticAppraiseCount scholarIds bizId:{} start:{} end:{} size:{}",
                BizTableContext.getBizId(), start, end, teacherIdMap.size());

        stopWatch.start("batchUpdate");
        List<TeacherCourseStatistic> batchUpdateList = new ArrayList<>();
        for (Map.Entry<Long, Long> entry : teacherIdMap.entrySet()) {
            TeacherCourseStatistic teacherCourseStatistic = new TeacherCourseStatistic();
            teacherCourseStatistic.setScholarId(entry.getKey());
            // Narrowing the Long count to int for the entity's appraiseCount field.
            teacherCourseStatistic.setAppraiseCount(entry.getValue().intValue());
            batchUpdateList.add(teacherCourseStatistic);
        }
        if (CollectionUtils.isNotEmpty(batchUpdateList)) {
            List<List<TeacherCourseStatistic>> updatePartition = Lists.partition(batchUpdateList, 200);
            updatePartition.forEach(part -> teacherCourseStatisticMapper.batchUpdate(part));
        }
        stopWatch.stop();
        stopWatch.print();
    }
}
