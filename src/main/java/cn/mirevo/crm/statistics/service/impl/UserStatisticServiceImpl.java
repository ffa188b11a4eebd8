/*
 * Keeps one statistic row per user and day, fed by call records, by row-change events taken from
 * Kafka for lesson, account-charge and refund tables, and by two scheduled refresh jobs. Each
 * event handler reads fields from the row maps, finds the lead by parent id, and takes the user
 * bound to that lead and that user's department. It then gets or creates the day row through
 * queryUserStatistic, changes counters, writes through the injected UserStatisticService, and may
 * move the lead to a new stage. Call records only flag a row, and freshNeedUpdate later recounts
 * its call columns from the call search index. The scheduled jobs set BizTableContext to each
 * business before touching its tables and clear it afterwards.
 */
package cn.mirevo.crm.statistics.service.impl;

import cn.mirevo.crm.common.dto.call.CallRecord;
import cn.mirevo.crm.common.dto.conf.OrderAmountConf;
import cn.mirevo.crm.common.dto.jyxb.CallStatisticResp;
import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.common.enums.JyxbStageEnum;
import cn.mirevo.crm.common.service.CallRecordEsService;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.dal.jyxb.entity.V3ParentAccount;
import cn.mirevo.crm.dal.jyxb.mapper.TThirdChannelTradeMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3ParentAccountMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.statistics.entity.UserStatistic;
import cn.mirevo.crm.dal.statistics.mapper.UserStatisticMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.leads.service.JyxbLeadsOperateService;
import cn.mirevo.crm.sal.leads.service.JyxbStageService;
import cn.mirevo.crm.statistics.service.UserStatisticColumnGroupService;
import cn.mirevo.crm.statistics.service.UserStatisticService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class UserStatisticServiceImpl implements UserStatisticService {
    private static final Logger log = LoggerFactory.getLogger(UserStatisticServiceImpl.class);

    @Autowired
    private UserStatisticMapper userStatisticMapper;

    @Autowired
    private CallRecordEsService callRecordEsService;

    @Autowired
    private LeadsLibMapper leadsLibMapper;

    @Autowired
    private V3ParentAccountMapper v3ParentAccountMapper;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Resource
    private JyxbStageService jyxbStageService;

    @Resource
    private JyxbLeadsOperateService jyxbLeadsOperateService;

    /**
     * This class's own service interface, injected as a bean. Every write below goes through its
     * updateById, which drops rows that have no id or whose user id is not positive.
     */
    @Autowired
    private UserStatisticService userStatisticService;

    @Autowired
    private TThirdChannelTradeMapper tThirdChannelTradeMapper;

    /**
     * Supplies the per-business order amount settings that set the minimum amount for a counted
     * recharge.
     */
    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private ScrmBizService bizService;

    /**
     * Looked up first for the department of the bound user. The lead's own binding department is
     * used only when this returns null.
     */
    @Autowired
    private ScrmUserService scrmUserService;

    @Autowired
    private UserStatisticColumnGroupService userStatisticColumnGroupService;

    private static final String jyxbTeacherFreeLessonKeyPrefix = "jyxbFreeLessonTeacher";
    private static final String jyxbTeacherNormalLessonKeyPrefix = "jyxbNormalLessonTeacher";
    /**
     * Prefix of a Redis set of teacher ids, keyed per user and per day. It is the only prefix
     * written to in this class.
     */
    private static final String jyxbTeacherAllLessonKeyPrefix = "jyxbAllLessonTeacher";

    private static final String jyxbLessonKeyPrefix = "jyxbV3Lesson";

    /**
     * Does not count the call itself. It makes sure the user's row for the call's day exists, then
     * flags it with needUpdate=1 so that freshNeedUpdate recomputes all call columns from the
     * search index.
     */
    @Override
    public void handleCallRecord(CallRecord record) {
        log.info("handleCallRecord with record={}", record);
        Long bizId = record.getBizId();
        Long userId = record.getUserId();
        Long departId = record.getNodeId();
        Date dayDate = DateUtil.getDateStartTime(record.getCreateTime());
        UserStatistic userStatistic = queryUserStatistic(bizId, userId, departId, dayDate);

        // Setting updateTime to now on every call keeps the row inside freshNeedUpdate's 20-second
        // wait, so a user who is still calling is recounted only after a pause.
        userStatistic.setNeedUpdate(1);
        userStatistic.setUpdateTime(new Date());
        userStatisticService.updateById(userStatistic);
    }

    /**
     * Get-or-create keyed only by user id and day; bizId and departId are used only when a new row
     * is built. When several rows match, the first one returned is used. synchronized serializes
     * the lookup and the insert for callers of this instance.
     */
    private synchronized UserStatistic queryUserStatistic(Long bizId, Long userId, Long departId, Date dayDate) {
        List<UserStatistic> userStatistics = userStatisticMapper.queryByUserIdAndTime(userId, dayDate);
        UserStatistic userStatistic = null;
        if (CollectionUtils.isNotEmpty(userStatistics)) {
            userStatistic = userStatistics.get(0);
        }

        if (Objects.isNull(userStatistic)) {
            userStatistic = insertUserStatistic(bizId, userId, departId, dayDate);
        }
        return userStatistic;
    }

    /**
     * Every counter starts at zero so that handlers can do getX() + amount without null checks. A
     * user id of 0 or below is never inserted, so the returned row has no id and updateById later
     * skips it.
     */
    private UserStatistic insertUserStatistic(Long bizId, Long userId, Long departId, Date dayDate) {
        UserStatistic userStatistic = new UserStatistic();
        userStatistic.setUserId(userId);
        userStatistic.setBizId(bizId);
        userStatistic.setDeptId(departId);
        userStatistic.setStatisticDate(dayDate);
        userStatistic.setCreateTime(new Date());
        userStatistic.setCallSuccessCount(0);
        userStatistic.setCallCustomerCount(0);
        userStatistic.setCallCustomerSuccessCount(0);
        userStatistic.setTotalCallCount(0);
        userStatistic.setCallDuration(0);
        userStatistic.setTeacherAllLessonCount(0);
        userStatistic.setTeacherTrailLessonCount(0);
        userStatistic.setTeacherNormalLessonCount(0);
        userStatistic.setStudentTrailLessonCount(0);
        userStatistic.setStudentNormalLessonCount(0);
        userStatistic.setStudentFirstChargeAmount(0L);
        userStatistic.setStudentFirstChargeCount(0);
        userStatistic.setRechargeAmount(0L);
        userStatistic.setRechargeCount(0);
        userStatistic.setRefundAmount(0L);
        userStatistic.setRefundCount(0);

        if (userId > 0) {//为0时，为默认值,不做更新
            userStatisticMapper.insert(userStatistic);
        }

        return userStatistic;
    }

    /**
     * Dispatches on the source table name. Only rows from v3_online_course lead to any action
     * here.
     */
    @Override
    public void handleLesson(Long bizId, CanalKafkaData canalKafkaData) {
        log.info("handleLesson with bizId={}, id={}", bizId, canalKafkaData.getId());
        String table = canalKafkaData.getTable();
        if (Objects.equals(table, "v3_online_course")) {
            dealV3OnlineCourse(bizId, canalKafkaData);
        } else if (Objects.equals(table, "lesson_listen_record") || Objects.equals(table, "course_listen_card")) {
        }
    }

    /**
     * For each changed row, fields arrive as strings. A missing or non-numeric id, gmt_begin or
     * price throws, and the rest of the batch is then not processed.
     */
    private void dealV3OnlineCourse(Long bizId, CanalKafkaData canalKafkaData) {
        for (Map<String, String> map : canalKafkaData.getData()) {
            String parentId = map.get("parent_id");
            String teacherId = map.get("scholar_id");
            Long id = Long.valueOf(map.get("id"));
            // gmt_begin is in epoch seconds, so it is scaled to milliseconds for Date.
            Date startTime = new Date(Long.valueOf(map.get("gmt_begin")) * 1000);
            String status = map.get("status");
            // The price is scaled by 10000, so "12.5" becomes 125000.0. This is the same scale
            // that handleCharge uses for amounts.
            Double price = (Double.valueOf(map.get("price"))) * 10000;
            // Only courses whose status string is "4" go on.
            if (Objects.equals("4", status)) {
                updateLessonStatisticByV3OnlineCourse(bizId, parentId, teacherId,
                        id, startTime, price, true);
            }
        }
    }

    /**
     * Check-and-mark on a Redis key. The first call for a key stores an empty value with a one-day
     * expiry and returns false. Later calls within that day find the key and return true.
     */
    private boolean exists(String stuLessonKey) {
        Boolean exists = stringRedisTemplate.hasKey(stuLessonKey);
        if (exists != null && exists) {
            return true;
        }

        stringRedisTemplate.opsForValue().set(stuLessonKey, "");
        stringRedisTemplate.expire(stuLessonKey, 1, TimeUnit.DAYS);
        return false;
    }


    /**
     * Resolves the lead for the parent id and returns with a log entry if there is no lead or the
     * lead has no bound user.
     */
    private void updateLessonStatisticByV3OnlineCourse(Long bizId, String parentId, String teacherId, Long id,
                                                       Date startTime, Double price, boolean updateStage) {
        LeadsLib leadsLib = leadsLibMapper.queryExtTypeExtValue(parentId);
        if (Objects.isNull(leadsLib)) {
            log.info("parentId 不能查询到 leadsLib, 数据未同步?, parentId={}", parentId);
            return;
        }
        if (Objects.isNull(leadsLib.getBindingUserId())) {
            log.warn("charge record not relate user, v3_parent_account id={}", id);
            return;
        }

        Long userId = leadsLib.getBindingUserId();
        Long departId = leadsLib.getBindingDeptId();
        Date dayDate = DateUtil.getDateStartTime(startTime);

        // Only a price of zero or less, with updateStage set, changes anything. For example, price
        // 0.0 moves the lead to STAGE_4, while 125000.0 returns without effect.
        if (price > 0) {
        } else if (updateStage) {
            jyxbStageService.updateLeadsStageBindingDay(leadsLib, JyxbStageEnum.STAGE_4);
        }
    }

    /**
     * Passes on only rows with status "finish" and course_type "team-course". student_id is used
     * as the parent id for the lead lookup. A missing or non-numeric id, start_time or price
     * throws while the row is being parsed.
     */
    private void dealLessonListenRecord(Long bizId, CanalKafkaData canalKafkaData) {
        for (Map<String, String> map : canalKafkaData.getData()) {
            String parentId = map.get("student_id");
            String teacherId = map.get("teacher_id");
            Long id = Long.valueOf(map.get("id"));
            Date startTime = new Date(Long.valueOf(map.get("start_time")) * 1000);
            String courseType = map.get("course_type");
            String status = map.get("status");
            Double price = Double.valueOf(map.get("price")) * 10000;

            if (Objects.equals("finish", status) && Objects.equals("team-course", courseType)) {
                updateLessonStatisticByLessonListenRecord(bizId, parentId, teacherId, id, startTime);
            }
        }
    }

    /**
     * Finds the user's day row, records the teacher in that user's Redis set for the day, and
     * writes the value that the set add returns into teacherAllLessonCount.
     */
    private void updateLessonStatisticByLessonListenRecord(Long bizId, String parentId, String teacherId,
                                                           Long id, Date startTime) {
        LeadsLib leadsLib = leadsLibMapper.queryExtTypeExtValue(parentId);
        if (Objects.isNull(leadsLib)) {
            log.info("parentId 不能查询到 leadsLib, 数据未同步?, parentId={}", parentId);
            return;
        }
        if (Objects.isNull(leadsLib.getBindingUserId())) {
            log.warn("lessonListenRecord not relate user, lesson_listen_record id={}", id);
            return;
        }

        Long userId = leadsLib.getBindingUserId();
        UserSimpleInfo userSimpleInfo = scrmUserService.getById(userId);
        Long departId = null;
        if (Objects.nonNull(userSimpleInfo)) {
            departId = userSimpleInfo.getNodeId();
        } else {
            departId = leadsLib.getBindingDeptId();
        }

        Date dayDate = DateUtil.getDateStartTime(startTime);
        UserStatistic userStatistic = queryUserStatistic(bizId, userId, departId, dayDate);


        // The key is the prefix, the day as formatted by DateUtil.getDateString with a null
        // pattern, and the user id, joined by colons. The expiry is reset on each add, so the set
        // lives one day past its last write.
        String allLessonKey = String.format("%s:%s:%d", jyxbTeacherAllLessonKeyPrefix, DateUtil.getDateString(dayDate, null), userId);
        Long allLessonTeacherCount = stringRedisTemplate.opsForSet().add(allLessonKey, teacherId);
        stringRedisTemplate.expire(allLessonKey, 1, TimeUnit.DAYS);

        userStatistic.setTeacherAllLessonCount(allLessonTeacherCount.intValue());
        userStatisticService.updateById(userStatistic);
    }


    private void dealCourseListenCard(Long bizId, CanalKafkaData canalKafkaData) {
    }

    /**
     * The reason id decides how handleCharge reads a row. A positive amount counts as a recharge
     * only with a reason in the first set. A negative amount counts as a refund only with a reason
     * in the second set.
     */
    private static final Set<String> chargeReasonIds = Sets.newHashSet("2001", "2002", "2004", "2007", "2008", "2009");
    private static final Set<String> refundReasonIds = Sets.newHashSet("5001", "5002", "5004", "5005");

    /**
     * Handles account-change rows and keeps only those whose status is "0". Every other
     * combination of amount sign and reason id is logged and skipped.
     */
    @Override
    public void handleCharge(Long bizId, CanalKafkaData canalKafkaData) {
        log.info("handleCharge with bizId={}, date={}", bizId, canalKafkaData);

        for (Map<String, String> map : canalKafkaData.getData()) {
            String status = map.get("status");
            String parentId = map.get("parent_id");
            String tradeNo = map.get("trade_no");
            String reasonId = map.get("reason_id");
            Long createTime = Long.valueOf(map.get("gmt_create"));
            // The amount is scaled by 10000 and truncated to int, so "12.34" becomes 123400. Under
            // Java narrowing, values above 214748.3647 saturate to Integer.MAX_VALUE.
            Integer amount = (int) ((Double.valueOf(map.get("amount"))) * 10000);

            if (!StringUtils.equals("0", status)) {
                continue;
            }

            if (amount > 0 && chargeReasonIds.contains(reasonId)) {
                log.info("recharge record, table={}, , tradeNo={}, orderType={}",
                        canalKafkaData.getTable(), tradeNo, reasonId);
                handleUserStatisticCharge(bizId, parentId, tradeNo, createTime, Lists.newArrayList("recharge", "RECHARGE"), amount, true);
            } else if (amount < 0 && refundReasonIds.contains(reasonId)) {
                log.info("refund record, table={}, , tradeNo={}, orderType={}",
                        canalKafkaData.getTable(), tradeNo, reasonId);
                // Refund amounts arrive negative and are negated, so "-50" becomes a refund of
                // 500000. gmt_create is in seconds.
                updateRefundStatistic(bizId, parentId, new Date(createTime * 1000), -amount, true);
            } else {
                log.warn("v3_parent_account other change,parentId={},reasonId={},amount={},tradeNo={}",
                        parentId, reasonId, amount, tradeNo);
            }
        }
    }

    /**
     * Counts a charge either as the parent's first charge or as a recharge, and advances the lead
     * stage when updateStage is true. A charge below the threshold changes no counter, but the row
     * is still written.
     */
    private void handleUserStatisticCharge(Long bizId, String parentId, String tradeNo, Long createTime,
                                           Collection<String> orderTypes, Integer amount, boolean updateStage) {
        log.info("handleUserStatisticCharge with parentId={}, tradeNo={}, amount={}, updateStage={}", parentId, tradeNo, amount, updateStage);
        LeadsLib leadsLib = leadsLibMapper.queryExtTypeExtValue(parentId);
        if (Objects.isNull(leadsLib)) {
            log.warn("parentId 不能查询到 leadsLib, 数据未同步?, parentId={}", parentId);
            return;
        }
        if (Objects.isNull(leadsLib.getBindingUserId())) {
            log.warn("charge record not relate user, t_third_channel_trade tradeNo={}", tradeNo);
            return;
        }

        Long userId = leadsLib.getBindingUserId();
        UserSimpleInfo userSimpleInfo = scrmUserService.getById(userId);
        Long departId = null;
        if (Objects.nonNull(userSimpleInfo)) {
            departId = userSimpleInfo.getNodeId();
        } else {
            departId = leadsLib.getBindingDeptId();
        }

        Date dayDate = DateUtil.getDateStartTime(new Date(createTime * 1000));
        UserStatistic userStatistic = queryUserStatistic(bizId, userId, departId, dayDate);

        // When the business's order amount setting has isOpen equal to 1, the threshold is
        // orderFlushAmount on the 10000 scale, so 100 becomes 1000000. Otherwise it is 0, so every
        // positive later charge counts.
        Long minChargeAmount;
        OrderAmountConf orderAmountConf = sysConfigService.getOrderAmountConf(bizId);
        if (orderAmountConf != null && Objects.equals(orderAmountConf.getIsOpen(), 1)) {
            minChargeAmount = orderAmountConf.getOrderFlushAmount() * 10000L;
        } else {
            minChargeAmount = 0L;
        }

        log.info("handleUserStatisticCharge minChargeAmount={}, amount={}", minChargeAmount, amount);

        // A charge is the first charge only when its tradeNo matches the first record that the
        // mapper returns for this parent. This check runs before the threshold check, so a small
        // first charge is still counted.
        List<V3ParentAccount> firstChargeRecordList = v3ParentAccountMapper.queryFirstChargeRecord(Lists.newArrayList(Long.valueOf(parentId)));
        if (CollectionUtils.isNotEmpty(firstChargeRecordList) && Objects.equals(firstChargeRecordList.get(0).getTradeNo(), tradeNo)) {
            log.info("firstCharge,userId={}, date={}, tradeNo={}, amount={}", userId, dayDate, tradeNo, amount);
            userStatistic.setStudentFirstChargeCount(userStatistic.getStudentFirstChargeCount() + 1);
            userStatistic.setStudentFirstChargeAmount(userStatistic.getStudentFirstChargeAmount() + amount);
            if (updateStage) {
                // On a first charge the lead moves to STAGE_5, and the lead together with the
                // amount is passed to refreshToContractLib.
                jyxbStageService.updateLeadsStageBindingDay(leadsLib, JyxbStageEnum.STAGE_5);
                jyxbLeadsOperateService.refreshToContractLib(leadsLib, amount);
            }
        } else if (amount >= minChargeAmount) {
            log.info("recharge,userId={}, date={}, tradeNo={}, amount={}", userId, dayDate, tradeNo, amount);
            userStatistic.setRechargeCount(userStatistic.getRechargeCount() + 1);
            userStatistic.setRechargeAmount(userStatistic.getRechargeAmount() + amount);
            if (updateStage) {
                jyxbStageService.updateLeadsStageBindingDay(leadsLib, JyxbStageEnum.STAGE_6);
                jyxbLeadsOperateService.refreshToContractLib(leadsLib, amount);
            }
        } else {
            log.info("other case, amount={}, minChargeAmount={}, tradeNo={}", amount, minChargeAmount, tradeNo);
        }

        userStatisticService.updateById(userStatistic);
    }

    /**
     * Handles refund rows and keeps only those with status "success" and user_type "0". user_id is
     * used as the parent id, and exec_time is in epoch seconds.
     */
    @Override
    public void handleRefund(Long bizId, CanalKafkaData canalKafkaData) {
        log.info("handleRefund with bizId={}, data={}", bizId, canalKafkaData);

        for (Map<String, String> map : canalKafkaData.getData()) {
            String status = map.get("status");
            String userType = map.get("user_type");

            if (Objects.equals(status, "success") && Objects.equals(userType, "0")) {
                String parentId = map.get("user_id");
                Date refundTime = new Date(Long.valueOf(map.get("exec_time")) * 1000);
                // The amount must be an integer string and is multiplied by 100, so "250" becomes
                // 25000. A decimal string such as "2.5" throws NumberFormatException.
                Integer amount = Integer.valueOf(map.get("amount")) * 100;

                updateRefundStatistic(bizId, parentId, refundTime, amount, true);
            }
        }
    }

    /**
     * Shared by handleCharge and handleRefund; both pass a positive amount and updateStage true.
     * It adds one refund and the amount to the day row and writes it, then moves the lead to
     * STAGE_8.
     */
    private void updateRefundStatistic(Long bizId, String parentId, Date refundTime, Integer amount, boolean updateStage) {
        LeadsLib leadsLib = leadsLibMapper.queryExtTypeExtValue(parentId);
        if (Objects.isNull(leadsLib)) {
            log.info("parentId 不能查询到 leadsLib, 数据未同步?, parentId={}", parentId);
            return;
        }
        if (Objects.isNull(leadsLib.getBindingUserId())) {
            log.warn("refund record not relate user, parentId={}", parentId);
            return;
        }

        Long userId = leadsLib.getBindingUserId();
        UserSimpleInfo userSimpleInfo = scrmUserService.getById(userId);
        Long departId = null;
        if (Objects.nonNull(userSimpleInfo)) {
            departId = userSimpleInfo.getNodeId();
        } else {
            departId = leadsLib.getBindingDeptId();
        }

        Date dayDate = DateUtil.getDateStartTime(refundTime);
        UserStatistic userStatistic = queryUserStatistic(bizId, userId, departId, dayDate);
        userStatistic.setRefundCount(userStatistic.getRefundCount() + 1);
        userStatistic.setRefundAmount(userStatistic.getRefundAmount() + amount);
        userStatisticService.updateById(userStatistic);

        if (updateStage) {
            jyxbStageService.updateLeadsStageBindingDay(leadsLib, JyxbStageEnum.STAGE_8);
        }
    }

    /**
     * The single write gate for rows. It persists only a non-null row that has a database id and a
     * user id greater than 0. This is where rows built for user 0, which were never inserted, are
     * dropped with a warning.
     */
    @Override
    public void updateById(UserStatistic userStatistic) {
        if (userStatistic != null && userStatistic.getId() != null && userStatistic.getUserId() > 0) {
            userStatisticMapper.updateById(userStatistic);
        } else {
            log.warn("not normal userStatistic={}", userStatistic);
        }
    }

    /**
     * Runs for each business whose isOpenCrm is non-null and non-zero. It recounts rows flagged by
     * handleCallRecord, then clears their flag.
     */
    @Override
    public void freshNeedUpdate() {
        log.info("update userCall update start");
        List<BizSimpleDto> bizInfoList = bizService.getAll();
        if (CollectionUtils.isEmpty(bizInfoList)) {
            log.info("no biz exists");
            return;
        }

        for (BizSimpleDto biz : bizInfoList) {
            if (biz.getIsOpenCrm() == null || biz.getIsOpenCrm() == 0) {
                continue;
            }

            Long bizId = biz.getId();
            BizTableContext.putBizId(bizId);

            // Rows must have gone 20 seconds without an update. Run at 10:00:30, the cutoff is
            // 10:00:10, so a row touched at 10:00:15 waits for a later run.
            Date updateTime = DateUtils.addSeconds(new Date(), -20);
            List<UserStatistic> userStatistics = userStatisticMapper.selectList(new LambdaQueryWrapper<UserStatistic>()
                    .eq(UserStatistic::getBizId, bizId)
                    .lt(UserStatistic::getUpdateTime, updateTime)
                    .eq(UserStatistic::getNeedUpdate, 1));
            log.info("need update count={}", userStatistics.size());
            for (UserStatistic userStatistic : userStatistics) {
                Long userId = userStatistic.getUserId();
                Date dayDate = userStatistic.getStatisticDate();
                // The upper bound passed to the call search is the start of the day after the
                // row's statistic date.
                Date tomorrowDate = DateUtil.getDateStartTime(DateUtil.getDateAddDay(dayDate, 1));

                //更新主表电话字段
                updateCall(bizId, userStatistic, userId, dayDate, tomorrowDate);

                // The flag is cleared even when updateCall got no usable response, so the row
                // keeps its earlier call values until another call record flags it again.
                userStatistic.setNeedUpdate(0);
                userStatisticService.updateById(userStatistic);
            }

            BizTableContext.clear();
        }
        log.info("update userCall update end");
    }

    /**
     * For each business with CRM enabled, hands the window from today's start to tomorrow's start
     * to fixLesson, with that business set in BizTableContext.
     */
    @Override
    public void freshLessonStatistic() {
        log.info("freshLessonStatistic update start");
        List<BizSimpleDto> bizInfoList = bizService.getAll();
        if (CollectionUtils.isEmpty(bizInfoList)) {
            log.info("no biz exists");
            return;
        }

        for (BizSimpleDto biz : bizInfoList) {
            if (biz.getIsOpenCrm() == null || biz.getIsOpenCrm() == 0) {
                continue;
            }

            Long bizId = biz.getId();
            BizTableContext.putBizId(bizId);

            Date dayDate = DateUtil.getTodayStartTime();
            Date tomorrowDate = DateUtil.getDateStartTime(DateUtil.getDateAddDay(dayDate, 1));
            userStatisticColumnGroupService.fixLesson(dayDate, tomorrowDate);

            BizTableContext.clear();
        }
        log.info("freshLessonStatistic update end");
    }

    /**
     * Replaces the five call columns with the totals that the search index returns for the user
     * and window, and does not add to them. If the response is null or has no user id, the
     * existing values stay. The long totals are narrowed with intValue.
     */
    private void updateCall(Long bizId, UserStatistic userStatistic, Long userId, Date dayDate, Date tomorrowDate) {
        CallStatisticResp resp = callRecordEsService.callStatisticSingleUser(bizId, userId, dayDate, tomorrowDate);
        log.info("resp={}", resp);
        if (resp != null && resp.getUserId() != null) {
            userStatistic.setCallCustomerCount(resp.getCallCustomerCount().intValue());
            userStatistic.setCallCustomerSuccessCount(resp.getCallCustomerSuccessCount().intValue());
            userStatistic.setTotalCallCount(resp.getTotalCallCount().intValue());
            userStatistic.setCallSuccessCount(resp.getCallSuccessCount().intValue());
            userStatistic.setCallDuration(resp.getCallDuration().intValue());
        }
    }

    /**
     * Drops entries whose user id is null or negative, so user 0 stays here, and passes the rest
     * to the mapper's batch insertOrUpdate.
     */
    @Override
    public void insertOrUpdate(Collection<UserStatistic> collection) {
        if (CollectionUtils.isEmpty(collection)) {
            log.info("collection is empty");
            return;
        }

        log.info("insertOrUpdate with size={}", collection.size());
        // Sorted by statistic date, then user id, then department id. Every kept entry must have a
        // statistic date and a department id, or the comparator throws NullPointerException.
        collection = collection.stream()
                .filter(a -> Objects.nonNull(a.getUserId()) && a.getUserId() >= 0)
                .sorted(Comparator.comparingLong((UserStatistic b) -> b.getStatisticDate().getTime())
                        .thenComparing(c -> c.getUserId())
                        .thenComparing(d -> d.getDeptId())
                ).collect(Collectors.toList());
        // If filtering left nothing, the mapper is not called.
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }

        userStatisticMapper.insertOrUpdate(collection);
    }


}
