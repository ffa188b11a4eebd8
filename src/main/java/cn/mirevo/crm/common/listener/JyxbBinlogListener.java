/*
 * Consumes binlog change messages from a Kafka topic, parses each into CanalKafkaData and routes
 * it by source table name. Changes to three constant tables go to ConstantService first. Any
 * handlers registered for the table in init then run in registration order, all under the single
 * configured business id and that business's corp id. Each handler call is caught separately, so
 * one failure neither stops the remaining handlers nor makes onMessage throw. BizTableContext
 * holds the business id only for the duration of the handler loop.
 */
package cn.mirevo.crm.common.listener;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.common.service.ConstantService;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.jyxb.sync.service.TCustomerDistributeSyncService;
import cn.mirevo.crm.jyxb.sync.service.TTeacherDistributionSyncService;
import cn.mirevo.crm.jyxb.sync.service.UserParentBasicInfoSyncService;
import cn.mirevo.crm.jyxb.sync.service.UserParentExtInfoSyncService;
import cn.mirevo.crm.jyxb.sync.service.UserScholarBasicInfoSyncService;
import cn.mirevo.crm.sal.book.service.BookCourseService;
import cn.mirevo.crm.sal.leads.service.LeadsLibService;
import cn.mirevo.crm.sal.performance.service.OrderHandleService;
import cn.mirevo.crm.statistics.service.StudentCourseTimeService;
import cn.mirevo.crm.statistics.service.UserStatisticService;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

/**
 * 家有学霸库的 binlog（canal 投递到 kafka）：按表分发给各处理服务
 */
@Component
public class JyxbBinlogListener {

    private static final Logger log = LoggerFactory.getLogger(JyxbBinlogListener.class);

    /**
     * 常量表
     */
    private static final Set<String> CONSTANT_TABLES = ImmutableSet.of("content_item_list", "t_source_constant", "t_constant");

    /**
     * 处理一张表的 binlog：家有学霸数据所属的业务线、企业id、canal 数据
     */
    private interface Handler {
        /**
         * Implemented by method references and lambdas in init. Only the five sync-service
         * references receive the corp id; every lambda drops it and passes just the business id
         * and the data.
         */
        void handle(Long bizId, String corpId, CanalKafkaData canalKafkaData);
    }

    /**
     * 家有学霸数据所属的业务线
     */
    @Value("${jyxb.bizId}")
    private Long bizId;

    @Autowired
    private ConstantService constantService;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private TCustomerDistributeSyncService tCustomerDistributeSyncService;
    @Autowired
    private TTeacherDistributionSyncService tTeacherDistributionSyncService;
    @Autowired
    private UserParentBasicInfoSyncService userParentBasicInfoSyncService;
    @Autowired
    private UserParentExtInfoSyncService userParentExtInfoSyncService;
    @Autowired
    private UserScholarBasicInfoSyncService userScholarBasicInfoSyncService;
    @Autowired
    private OrderHandleService orderHandleService;
    @Autowired
    private UserStatisticService userStatisticService;
    @Autowired
    private StudentCourseTimeService studentCourseTimeService;
    @Autowired
    private BookCourseService bookCourseService;
    @Autowired
    private LeadsLibService leadsLibService;

    /**
     * 表名 -> 处理服务（按顺序）
     */
    private ListMultimap<String, Handler> handlers;

    /**
     * Runs once after field injection, and handlers is null until it does. A bound reference such
     * as tCustomerDistributeSyncService::sync captures its service object when the map is built,
     * and would throw NullPointerException before injection.
     */
    @PostConstruct
    public void init() {
        // Entries for one table keep insertion order. For v3_online_course, the order service runs
        // first, then the statistic, course-time and book-course services.
        handlers = ImmutableListMultimap.<String, Handler>builder()
            .put("t_customer_distribute", tCustomerDistributeSyncService::sync)
            .put("t_teacher_distribution", tTeacherDistributionSyncService::sync)
            .put("user_parent_basic_info", userParentBasicInfoSyncService::sync)
            .put("user_parent_ext_info", userParentExtInfoSyncService::sync)
            .put("user_scholar_basic_info", userScholarBasicInfoSyncService::sync)
            .put("v3_parent_account", (b, c, d) -> orderHandleService.dealV3ParentAccount(b, d))
            .put("v3_parent_account", (b, c, d) -> userStatisticService.handleCharge(b, d))
            .put("v3_online_course", (b, c, d) -> orderHandleService.dealV3OnlineCourse(b, d))
            .put("v3_online_course", (b, c, d) -> userStatisticService.handleLesson(b, d))
            .put("v3_online_course", (b, c, d) -> studentCourseTimeService.dealStudentCourseTime(b, d))
            .put("v3_online_course", (b, c, d) -> bookCourseService.dealAttendCourseStatus(b, d))
            .put("lesson_listen_record", (b, c, d) -> orderHandleService.dealLessonListenRecord(b, d))
            .put("lesson_listen_record", (b, c, d) -> userStatisticService.handleLesson(b, d))
            .put("course_listen_card", (b, c, d) -> orderHandleService.dealCourseListenCard(b, d))
            .put("course_listen_card", (b, c, d) -> userStatisticService.handleLesson(b, d))
            .put("t_withdraw_record", (b, c, d) -> orderHandleService.dealTWithDrawRecord(b, d))
            .put("t_withdraw_record", (b, c, d) -> userStatisticService.handleRefund(b, d))
            .put("t_withdraw_record", (b, c, d) -> leadsLibService.updateStageWhenWithdraw(b, d))
            .put("refund_order", (b, c, d) -> orderHandleService.dealRefundOrder(b, d))
            // 排课、课次、老师上课记录：表名同处理方法
            .put("appointment_schedule_record", (b, c, d) -> bookCourseService.dealAppointmentScheduleRecord(b, d))
            .put("appointment_schedule_item_record", (b, c, d) -> bookCourseService.dealAppointmentScheduleItemRecord(b, d))
            .put("teacher_course_record", (b, c, d) -> bookCourseService.handleTeacherCourseRecord(b, d))
            .build();
    }

    @KafkaListener(topics = "${kafka.topic.jyxb.binlog}")
    public void onMessage(String message) throws IOException {
        CanalKafkaData canalKafkaData = JacksonUtil.str2Obj(message, CanalKafkaData.class);
        log.info("binlog table:{}, type:{}", canalKafkaData.getTable(), canalKafkaData.getType());
        // Runs before the handler check and even when getData() is null. No handler is registered
        // for these tables, so the method returns right after this call.
        if (CONSTANT_TABLES.contains(canalKafkaData.getTable())) {
            constantService.handleChange(canalKafkaData);
        }
        // Guava's ListMultimap.get returns an empty list, never null, for a table with no
        // handlers, so checking isEmpty is enough.
        List<Handler> tableHandlers = handlers.get(canalKafkaData.getTable());
        // Unrouted tables and messages without row data stop here, before scrmBizService is
        // called.
        if (tableHandlers.isEmpty() || canalKafkaData.getData() == null) {
            return;
        }
        // Looked up for every routed message. If no business is found, the handlers still run,
        // with a null corp id.
        BizSimpleDto biz = scrmBizService.getById(bizId);
        String corpId = biz == null ? null : biz.getCorpId();
        // Set before the loop so handlers see this business id. The finally block clears it even
        // when a handler or the loop throws.
        BizTableContext.putBizId(bizId);
        try {
            for (Handler handler : tableHandlers) {
                // For t_withdraw_record, if dealTWithDrawRecord throws, the error is logged with
                // the table and id, and handleRefund and updateStageWhenWithdraw still run. The
                // exception is not rethrown, so onMessage returns normally.
                try {
                    handler.handle(bizId, corpId, canalKafkaData);
                } catch (Exception e) {
                    log.error("handle binlog failed, table:{}, id:{}", canalKafkaData.getTable(), canalKafkaData.getId(), e);
                }
            }
        } finally {
            BizTableContext.clear();
        }
    }
}
