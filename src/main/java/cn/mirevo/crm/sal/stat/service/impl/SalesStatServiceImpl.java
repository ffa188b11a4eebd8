/*
 * Builds sales statistics per user and per department for each business: new, followed and added
 * customers, refunds, calls, and contract amounts and customers. A scheduled entry point hands
 * each CRM-enabled business to a worker pool, and each worker computes one day's figures live
 * through doSalesStat and replaces that day's saved rows. salesPreview merges the live figures for
 * today with saved rows for the week or month, scoped to the users and departments the caller
 * manages. rank reads saved contract amounts, and getStatResp recomputes live figures for a date
 * range. Per-business table context must be set before any doSalesStat call and cleared on worker
 * threads afterwards.
 */
package cn.mirevo.crm.sal.stat.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.enums.OperatorType;
import cn.mirevo.crm.common.enums.StatType;
import cn.mirevo.crm.common.enums.TimeType;
import cn.mirevo.crm.common.enums.TrendType;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.common.utils.IdGen;
import cn.mirevo.crm.common.utils.StopWatchDto;
import cn.mirevo.crm.common.utils.ThreadPoolMonitorUtils;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.dto.SalesStatQueryDto;
import cn.mirevo.crm.dal.leads.entity.SalesStat;
import cn.mirevo.crm.dal.leads.mapper.LeadsFollowRecordMapper;
import cn.mirevo.crm.dal.leads.mapper.LeadsTransferLogMapper;
import cn.mirevo.crm.dal.leads.mapper.SalesStatMapper;
import cn.mirevo.crm.dal.order.mapper.CustomerOrderMapper;
import cn.mirevo.crm.dal.order.mapper.CustomerOrderTradeLogMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.crm.sal.conf.service.SysConfigService;
import cn.mirevo.crm.sal.follow.dto.CustomerStatisticsReq;
import cn.mirevo.crm.sal.follow.service.CustomerTrendService;
import cn.mirevo.crm.sal.stat.dto.req.SalesPreviewReq;
import cn.mirevo.crm.sal.stat.dto.req.SalesStateReq;
import cn.mirevo.crm.sal.stat.dto.resp.OpCustomerResp;
import cn.mirevo.crm.sal.stat.dto.resp.RankResp;
import cn.mirevo.crm.sal.stat.dto.resp.StatResp;
import cn.mirevo.crm.sal.stat.service.SalesStatService;
import cn.mirevo.customer.center.dto.req.order.PayAmountReq;
import cn.mirevo.customer.center.dto.req.order.RefundReq;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.enums.SystemRoleType;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmCallService;
import com.kuaike.scrm.common.service.ScrmRoleService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.req.AppCalledReqDto;
import com.kuaike.scrm.common.service.dto.resp.AppCalledRespDto;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.ScrmRoleResp;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.stereotype.Service;

@Service
public class SalesStatServiceImpl implements SalesStatService {

    private static final Logger log = LoggerFactory.getLogger(SalesStatServiceImpl.class);
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private ScrmUserService userService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private SalesStatMapper salesStatMapper;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private LeadsTransferLogMapper transferLogMapper;
    @Autowired
    private LeadsFollowRecordMapper followRecordMapper;
    @Autowired
    private CustomerOrderMapper customerOrderMapper;
    @Autowired
    private CustomerOrderTradeLogMapper orderTradeLogMapper;
    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private CcCustomerOrderService ccCustomerOrderService;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private CustomerLibMapper customerLibMapper;
    @Resource
    private CustomerTrendService customerTrendService;
    @Autowired
    private ScrmCallService scrmCallService;
    @Autowired
    private ScrmRoleService scrmRoleService;


    /**
     * Created in init and shared by every SalesStatTaskRunner that stat submits.
     */
    private ThreadPoolExecutor pool;
    /**
     * Id under which data attributed to an administrator is kept as both user id and department
     * id; saved rows with no user or department also use -1.
     */
    private static final Long ADMIN_ID = -1L;
    /**
     * Minimum order amount passed to the order service when collecting contracted customers.
     */
    private static final Long LEAST_ORDER_AMOUNT = 1L;

    @PostConstruct
    public void init() {
        // Sizes the pool from the CPU count: with 4 processors it keeps 5 core threads and grows
        // to at most 9. It grows past the core size only once the 1024-slot queue is full, and a
        // standard ThreadPoolExecutor rejects further tasks when both limits are reached.
        int core = Runtime.getRuntime().availableProcessors();
        pool = new ThreadPoolExecutor(core + 1, core * 2 + 1, 2, TimeUnit.MINUTES,
            new ArrayBlockingQueue<Runnable>(1024), new BasicThreadFactory.Builder().namingPattern("salesStat-%d").build());
        // Registers the pool under the name "salesStat" with the monitor utility.
        ThreadPoolMonitorUtils.addToMonitor("salesStat", pool);
    }

    /**
     * 预览工作台统计
     *
     * @param bizId  商户ID
     * @param params 请求参数
     * @return Map<Integer, Long> 统计类型到数量
     */
    @Override
    public Map<Integer, Long> salesPreview(Long bizId, SalesPreviewReq params) {
        log.info("sales preview with bizId={}, params={}", bizId, params);
        // A missing business, or one with a null or zero CRM flag, gets an empty map rather than
        // zero counts.
        BizSimpleDto biz = scrmBizService.getById(bizId);
        if (biz == null || biz.getIsOpenCrm() == null || biz.getIsOpenCrm() == 0) {
            log.warn("salesPreview: 未开通crm, bizId:{}", bizId);
            return Maps.newHashMap();
        }
        // Fails with IllegalArgumentException when the time type code is unknown, before any data
        // is read.
        TimeType timeType = TimeType.getByType(params.getTimeType());
        Preconditions.checkArgument(timeType != null, "不合法的时间类型");
        //获取管理的人数据
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        // The caller's own id is always included alongside the users they manage.
        manageUserIds.add(LoginUtils.getCurrentUserId());
        //获取用户角色
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        UserRoleRespDto curRole = currentUser.getCurRole();
        Long roleId = curRole.getRoleId();
        Integer roleType =null;
        // A failed role lookup is logged and leaves roleType null, so the caller is then treated
        // as a non-admin.
        try{
            ScrmRoleResp roleResp = scrmRoleService.getRoleInfoByRoleId(bizId, roleId);
            if(Objects.nonNull(roleResp)){
                roleType = roleResp.getType();
            }
        }catch (Exception e){
            log.error("查询role 异常:roleId{}",roleId,e);
        }
        //是不是查询根部门，避免查出来,原来-1的数据，导致重复
        Boolean chooseRootNode = true;
        //manageUserIds 可以为空
        if (StringUtils.isNotBlank(params.getDeptId())) {    //按部门查询
            // The department number is resolved to a node, and its users narrow the managed set by
            // intersection. For example, managed {1,2,3} and department users {2,3,4} leave {2,3}.
            Long nodeId = nodeService.getIdByNum(bizId, params.getDeptId());
            Set<Long> queryUserIds = userService.queryIdsByNodeIds(Sets.newHashSet(nodeId));
            //管理数据得集合 和查询里面id 取交集
            manageUserIds.retainAll(queryUserIds);
            //如果是按部门过滤查询，交集为空了，直接返回空
            if (CollectionUtils.isEmpty(manageUserIds)){
                return emptySalesPreviewMap();
            }
            // The root-node flag stays true only when the chosen department is the root node; any
            // other department turns it off.
            Long rootNodeId = nodeService.getRootNodeId(bizId);
            if (Objects.isNull(rootNodeId)||!(rootNodeId.equals(nodeId))) {
                chooseRootNode = false;
            }
        }
        //如果是管理员,再数据库中,将userId为-1的查询出来
        if (Objects.nonNull(roleType) &&
                SystemRoleType.ADMIN.getValue() == roleType&&chooseRootNode) {
            // Admins viewing the whole company also get the -1 rows, where admin-attributed data
            // is kept.
            manageUserIds.add(ADMIN_ID);
        }

        if (StringUtils.isNotBlank(params.getUserId())) {    //按个人查询
            // A user outside the managed set returns an empty map, unlike the zero-filled map
            // returned for an empty department intersection.
            Long userId = userService.getIdByNum(params.getUserId());
            if (!manageUserIds.contains(userId)) {
                return Maps.newHashMap();
            }
            manageUserIds = Sets.newHashSet(userId);
        }
        boolean isDeptStat = true;
        // Exactly one id means per-person mode. A manager with no reports and no department or
        // user filter also lands here with just their own id, so only user rows are read.
        if (manageUserIds.size() == 1) {
            isDeptStat = false;
        }

        Date today = new Date();
        SalesStateReq req = new SalesStateReq();
        req.setDate(today);
        req.setUserIds(manageUserIds);
        req.setBizId(bizId);
        req.setFromMobile(params.getFromMobile());
        // Today's figures are always computed live for the chosen users; only earlier days come
        // from the saved table.
        List<StatResp> statRespList = doSalesStat(req);
        SalesStatQueryDto.SalesStatQueryDtoBuilder builder = SalesStatQueryDto.builder()
            .bizId(bizId)
            .year(DateUtil.getYear(today))
            .isDeptStat(isDeptStat);
        if (isDeptStat) {
            // Department mode keeps only department rows, which have a dept id and no user id. The
            // saved query is then scoped to the caller's managed nodes rather than to users.
            statRespList = statRespList.stream().filter(stat -> stat.getDeptId() != null && stat.getUserId() == null).collect(Collectors.toList());
            Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
            if (Objects.nonNull(roleType) &&
                    SystemRoleType.ADMIN.getValue() == roleType&&chooseRootNode) {
                // Matches the -1 added to the user set above, so admin department rows count only
                // for admins viewing the whole company.
                manageNodeIds.add(ADMIN_ID);
            }
            builder.deptIds(manageNodeIds);
        } else {
            statRespList = statRespList.stream().filter(stat -> stat.getUserId() != null).collect(Collectors.toList());
            builder.userIds(manageUserIds);
        }

        Date startDate = today;
        // Sums the live totals per stat type. For example, two department rows of type
        // NEW_CUSTOMER with totals 3 and 4 give 7.
        Map<Integer, Long> todayCountMap = statRespList.stream()
            .collect(Collectors.groupingBy(StatResp::getType, Collectors.summingLong(StatResp::getTotal)));
        Map<Integer, Long> historyCountMap = Maps.newHashMap();
        // For TODAY no saved rows are read and the range start stays today. For a week or month
        // the saved query is narrowed by week or month number, and the range start moves to Monday
        // or the first of the month.
        if (timeType != TimeType.TODAY) {
            if (timeType == TimeType.THIS_WEEK) {
                builder.week(DateUtil.getWeekOfYear(today));
                startDate = DateUtil.getMondayDateOfThisWeek();
            }
            if (timeType == TimeType.THIS_MONTH) {
                builder.month(DateUtil.getMonth(today));
                startDate = DateUtil.getFirstDayOfCurrMonth();
            }
            historyCountMap = salesStatMapper.countByType(builder.build());
        }

        // 从系统表中查询 其他的数据
        req.setStartDate(startDate);
        // Contract customers are counted once over the whole range, from startDate to the end of
        // today, rather than by adding daily figures.
        Map<Integer, Long> contactCustomerMap = queryContactCustomer(req);

        Map<Integer, Long> result = Maps.newHashMap();

        // 合并历史数据和当天数据
        for (StatType statType : StatType.values()) {
            int type = statType.getValue();
            if (StatType.CONTRACT_CUSTOMER.getValue() == type) {
                result.put(type, contactCustomerMap.getOrDefault(type, 0L));
            } else {
                result.put(type, historyCountMap.getOrDefault(type, 0L) + todayCountMap.getOrDefault(type, 0L));
            }
        }

        return result;
    }


    /**
     * Zero for every stat type, returned when a department filter leaves no managed users.
     */
    private Map<Integer, Long> emptySalesPreviewMap() {
        Map<Integer, Long> result = Maps.newHashMap();
        for (StatType statType : StatType.values()) {
            int type = statType.getValue();
            result.put(type, 0L);
        }
        return result;
    }

    /**
     * 执行统计
     *
     * @param req 请求参数
     * @return List<StatResp> 统计结果
     */
    @Override
    public List<StatResp> doSalesStat(SalesStateReq req) {
        Date date = req.getDate();
        Long bizId = req.getBizId();
        Set<Long> userIds = req.getUserIds();
        List<StatResp> result = Lists.newArrayList();

        // Widens the given instant to its calendar day in the system zone, from 00:00:00 to
        // 23:59:59, and that window bounds every query below.
        LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        Date startTime = Date.from(localDateTime.withHour(0).withMinute(0).withSecond(0)
                .atZone(ZoneId.systemDefault()).toInstant());
        Date endTime = Date.from(localDateTime.withHour(23).withMinute(59).withSecond(59)
                .atZone(ZoneId.systemDefault()).toInstant());

        // 查询出 分配线索的map 按成员维度
        Map<Long, List<Long>> userId2LeadsIdsMap = transferLogMapper.countNewCustomer(startTime, endTime, userIds, bizId);
        // 查询跟进线索的map 按成员维度
        Map<Long, List<Long>> followLeadsCountMap = followRecordMapper.countFollowCustomers(startTime, endTime, userIds, bizId);
        // This map receives no entries here, so it adds no users below.
        Map<Long, List<Long>> contractLeadsCountMap = Maps.newHashMap();
        Map<Long, Long> userOrderMap = Maps.newHashMap();
        PayAmountReq payAmountReq = new PayAmountReq();
        try {
            payAmountReq.setBizId(bizId);
            payAmountReq.setStartTime(startTime);
            payAmountReq.setEndTime(endTime);
            payAmountReq.setUserIds(userIds);
            // A failing order service is logged and leaves the map empty, so contract amounts are
            // just missing from the result.
            userOrderMap = ccCustomerOrderService.countPayAmountByOrderTime(payAmountReq);
        }catch (Exception e){
            log.error("查询成员订单金额统计：param:{}", JSON.toJSONString(payAmountReq), e);
        }

        // The scheduled runner passes an empty set. The user set is then rebuilt from every user
        // id found in the day's results, so the refund, customer and call queries and the user
        // lookup cover those users.
        if (CollectionUtils.isEmpty(userIds)) {
            userIds = Sets.newHashSet();
            userIds.addAll(userId2LeadsIdsMap.keySet());
            userIds.addAll(followLeadsCountMap.keySet());
            userIds.addAll(contractLeadsCountMap.keySet());
            userIds.addAll(userOrderMap.keySet());
        }
        // 根据userIds查询 退款数据
        RefundReq refundReq = new RefundReq();
        refundReq.setBizId(bizId);
        refundReq.setStartTime(startTime);
        refundReq.setEndTime(endTime);
        refundReq.setUserIds(userIds);

        Map<Long, Long> refundUserCount = null;
        OpCustomerResp addCustomerOpTypeMap = null;
        Map<Long, Long> callCount = null;
        Map<Long, Long> successCallCount = null;
        // One try covers all three lookups. If an earlier call throws, the later maps stay null,
        // and those stat types produce no rows, because convertToStatResp and fillDepCountMap
        // treat null as empty.
        try{
            // 查询退款退款数据
            log.info("ccCustomerOrderService.countRefundAmount param:{}", JSON.toJSONString(refundReq));
            refundUserCount = ccCustomerOrderService.countRefundAmount(refundReq);

            //  查询新增客户数
            addCustomerOpTypeMap = queryUserBindInfo(bizId, startTime, endTime, userIds);

            // 调用call查询 接口
            AppCalledReqDto appCalledReq = new AppCalledReqDto();
            appCalledReq.setBizId(bizId);
            appCalledReq.setEndTime(endTime);
            appCalledReq.setStartTime(startTime);
            appCalledReq.setUserIds(userIds);
            List<AppCalledRespDto> appCalledRespDtos = scrmCallService.batchCallCount(appCalledReq);
            callCount = Maps.newHashMap();
            successCallCount = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(appCalledRespDtos)) {
                // Entries without a user id are dropped. If a user appears twice, the later entry
                // wins, and null call or success counts become 0.
                Map<Long, AppCalledRespDto> groupByUserId = appCalledRespDtos.stream().filter(item -> Objects.nonNull(item.getUserId())).collect(Collectors.toMap(AppCalledRespDto::getUserId, Function.identity(), (oldValue, newValue) -> newValue));
                for (Map.Entry<Long, AppCalledRespDto> entry : groupByUserId.entrySet()) {
                    Long called = Optional.ofNullable(entry.getValue())
                            .map(item->Objects.isNull(item.getCallCount())?0L: item.getCallCount())
                            .orElse(0L);
                    Long successCalled = Optional.ofNullable(entry.getValue())
                            .map(
                                    item->
                                            Objects.isNull(item.getSuccessCount())?0L: item.getSuccessCount()
                            )
                            .orElse(0L);
                    Long userId = entry.getKey();
                    callCount.put(userId, called);
                    successCallCount.put(userId, successCalled);
                }
            }
        }catch (Exception e){
            log.error("查询ccCustomerOrderService.countRefundAmount 信息异常： req:{}", refundReq,e);
        }

        // 每一个 统计数据的结果 增加部门纬度
        List<UserSimpleInfo> userSimpleInfoList = userService.getUserInfoByIds(userIds);
        // Collectors.toMap without a merge function throws IllegalStateException if the user
        // service returns the same id twice.
        Map<Long, UserSimpleInfo> userMap = userSimpleInfoList.stream().collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity()));

        // 填充数据
        Map<Long, Long> userCountMap = Maps.newHashMap();
        Map<Long, Long> deptCountMap = Maps.newHashMap();
        // Each stat type gets fresh user and department maps, so counts from one type never carry
        // into the next.
        fillCountMap(userId2LeadsIdsMap, userMap, userCountMap, deptCountMap);
        result.addAll(convertToStatResp(StatType.NEW_CUSTOMER, userCountMap, true));
        result.addAll(convertToStatResp(StatType.NEW_CUSTOMER, deptCountMap, false));

        userCountMap = Maps.newHashMap();
        deptCountMap = Maps.newHashMap();
        fillCountMap(followLeadsCountMap, userMap, userCountMap, deptCountMap);
        result.addAll(convertToStatResp(StatType.FOLLOW_CUSTOMER, userCountMap, true));
        result.addAll(convertToStatResp(StatType.FOLLOW_CUSTOMER, deptCountMap, false));

        // 客户数
        if(Objects.nonNull(addCustomerOpTypeMap)){
            // 手动新增（批量导入和单个录入）
            result.addAll(convertToStatResp(StatType.ADD_CUSTOMER_MANUAL, addCustomerOpTypeMap.getPriOpType(), true));
            Map<Long, Long> manualDepOpType = fillDepCountMap(userMap, addCustomerOpTypeMap.getPriOpType());
            result.addAll(convertToStatResp(StatType.ADD_CUSTOMER_MANUAL, manualDepOpType, false));

            // 绑定客户数
            result.addAll(convertToStatResp(StatType.PUB_BIND_CUSTOMER, addCustomerOpTypeMap.getPubOpType(), true));
            Map<Long, Long> pubDepOpType = fillDepCountMap(userMap, addCustomerOpTypeMap.getPubOpType());
            result.addAll(convertToStatResp(StatType.PUB_BIND_CUSTOMER, pubDepOpType, false));

            // 自动分配(系统分配)
            result.addAll(convertToStatResp(StatType.SYS_ALLOC_CUSTOMER, addCustomerOpTypeMap.getAllocOpType(), true));
            Map<Long, Long> allocOpType = fillDepCountMap(userMap, addCustomerOpTypeMap.getAllocOpType());
            result.addAll(convertToStatResp(StatType.SYS_ALLOC_CUSTOMER, allocOpType, false));
        }

        // 退款金额
        result.addAll(convertToStatResp(StatType.REFUND_AMOUNT, refundUserCount, true));
        Map<Long, Long> refundDeptCount = fillDepCountMap(userMap, refundUserCount);
        result.addAll(convertToStatResp(StatType.REFUND_AMOUNT, refundDeptCount, false));

        // 执行任务数
        result.addAll(convertToStatResp(StatType.CALL_TASK, callCount, true));
        Map<Long, Long> callDeptCount = fillDepCountMap(userMap, callCount);
        result.addAll(convertToStatResp(StatType.CALL_TASK, callDeptCount, false));
        // 执行成功数
        result.addAll(convertToStatResp(StatType.CALL_SUCCESS, successCallCount, true));
        Map<Long, Long> successCallDeptCount = fillDepCountMap(userMap, successCallCount);
        result.addAll(convertToStatResp(StatType.CALL_SUCCESS, successCallDeptCount, false));
        //成员订单金额
        result.addAll(convertToStatResp(StatType.CONTRACT_AMOUNT, userOrderMap, true));

        Map<Long, Long> deptOrderMap = Maps.newHashMap();
        // Contract amounts are grouped by hand rather than through fillDepCountMap so that the
        // admin's amount (-1) is kept under department -1. Ids that are neither known users nor -1
        // are logged and dropped. For example, user 5 in node 10 with 300 and admin with 200 give
        // {10: 300, -1: 200}.
        for (Long userId : userOrderMap.keySet()) {
            UserSimpleInfo user = userMap.get(userId);
            // 查询不到明细， 去看下这个ID是不是admin用户
             Long contactAmount = Optional.ofNullable(userOrderMap.get(userId)).orElse(0L);

            if (user != null) {
                deptOrderMap.put(user.getNodeId(), deptOrderMap.getOrDefault(user.getNodeId(), 0L) + contactAmount);
            } else if (ADMIN_ID.equals(userId)) {
                // 管理员ID
                deptOrderMap.put(ADMIN_ID, deptOrderMap.getOrDefault(ADMIN_ID, 0L) + contactAmount);
            } else {
                log.error("userId is not a valid :userId:{}",userId);
            }
        }
        result.addAll(convertToStatResp(StatType.CONTRACT_AMOUNT, deptOrderMap, false));
        return result;
    }

    /**
     * Counts contracted customers between midnight of the start date and 23:59:59 of the request
     * date, in three lookups: orders to customer numbers, numbers to mobiles, then mobiles counted
     * in the customer library.
     */
    private Map<Integer, Long> queryContactCustomer(SalesStateReq req) {

        // 统计的时间范围 startTime～ endTime
        LocalDateTime localDateTime = LocalDateTime.ofInstant(req.getDate().toInstant(), ZoneId.systemDefault());
        LocalDateTime localStartDateTime = LocalDateTime.ofInstant(req.getStartDate().toInstant(), ZoneId.systemDefault());
        Date endTime = Date.from(localDateTime.withHour(23).withMinute(59).withSecond(59)
                .atZone(ZoneId.systemDefault()).toInstant());
        Date startTime = Date.from(localStartDateTime.withHour(0).withMinute(0).withSecond(0)
                .atZone(ZoneId.systemDefault()).toInstant());

        // 按bizId、时间范围、userIds和最低订单金额查询各成员的下单客户编号
        Map<Long, List<String>> userIdCustomerNumMap =  ccCustomerOrderService.countCustomers(req.getBizId(), startTime,
                endTime, req.getUserIds(), LEAST_ORDER_AMOUNT);

        // 取客户编号set
        Set<String> allCustomerNums = userIdCustomerNumMap.values().stream()
            .flatMap(Collection::stream).collect(Collectors.toSet());
        allCustomerNums = allCustomerNums.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // 根据 bizId,customerNumSet 查询号码，交易手机号
        Map<String, String> mobileIds = ccCustomerNumService.getMobileByCustomerNums(req.getBizId(), allCustomerNums);
        // 到客户库中按手机号统计客户数
        Long counts = customerLibMapper.queryCountByMobiles(req.getBizId(), mobileIds.values());
        // A null count from the mapper is reported as 0.
        Long count = Optional.ofNullable(counts).orElse(0L);

        Map<Integer, Long> response =  Maps.newHashMap();
        response.put(StatType.CONTRACT_CUSTOMER.getValue(), count);
        return response;
    }

    /**
     * Per user, the count is the size of that user's id list. Per department, the ids of all its
     * users are merged into a set first. For example, users A [1,2] and B [2,3] in node 10 give
     * A=2 and B=2 but node 10 = 3.
     */
    private void fillCountMap(Map<Long, List<Long>> userId2ObjIdsMap, Map<Long, UserSimpleInfo> userMap,
                              Map<Long, Long> userCountMap, Map<Long, Long> deptCountMap) {
        // 按部门分组后 count
        Map<Long, Set<Long>> deptId2LeadsIdsMap = Maps.newHashMap();
        for (Long userId : userId2ObjIdsMap.keySet()) {
            List<Long> leadsIds = userId2ObjIdsMap.get(userId);
            UserSimpleInfo user = userMap.get(userId);
            if (user != null) {
                userCountMap.put(userId, (long) leadsIds.size());

                Set<Long> lIds = deptId2LeadsIdsMap.getOrDefault(user.getNodeId(), Sets.newHashSet());
                lIds.addAll(leadsIds);
                deptId2LeadsIdsMap.put(user.getNodeId(), lIds);
            } else if (ADMIN_ID.equals(userId)) {
                // 管理员ID
                Set<Long> lIds = deptId2LeadsIdsMap.getOrDefault(ADMIN_ID, Sets.newHashSet());
                lIds.addAll(leadsIds);
                deptId2LeadsIdsMap.put(ADMIN_ID, lIds);
            }
        }

        // Writes into the caller's deptCountMap, one entry per department with its count of
        // distinct ids.
        deptId2LeadsIdsMap.forEach((deptId, leadsIds) -> {
            Long l = deptCountMap.put(deptId, (long) leadsIds.size());
        });
    }

    /**
     * 按部门分组后 count,
     *
     * @param userMap      userId key userSimpleInfo value
     * @param userCountMap 按用户纬度统计的数量
     * @return 按部门纬度统计的信息
     */
    private Map<Long, Long> fillDepCountMap(Map<Long, UserSimpleInfo> userMap, Map<Long, Long> userCountMap) {
        // An empty or null input on either side yields an empty map, so a failed upstream lookup
        // produces no department rows.
        if(MapUtils.isEmpty(userCountMap) || MapUtils.isEmpty(userMap)){
            return Maps.newHashMap();
        }
        Map<Long, Long> deptCount = Maps.newHashMap();
        // Users missing from userMap, -1 among them, add nothing. For example, A=5 and B=3 in node
        // 10 give {10: 8}.
        for (Long userId : userCountMap.keySet()) {
            UserSimpleInfo user = userMap.get(userId);
            if(Objects.nonNull(user)){
                Long nodeId = user.getNodeId();
                Long existCount = deptCount.getOrDefault(nodeId, 0L);
                Long userCount = userCountMap.getOrDefault(userId, 0L);
                Long totalCount = existCount + userCount;
                deptCount.put(nodeId, totalCount);
            }
        }
        return deptCount;
    }

    /**
     * 统计结果map拼装成stat对象
     *
     * @param statType 统计类型
     * @param countMap 统计mapping
     * @param isUser   是否用户纬度统计,false为部门纬度
     * @return statRespList
     */
    private List<StatResp> convertToStatResp(StatType statType, Map<Long, Long> countMap, boolean isUser) {
        List<StatResp> statRespList = Lists.newArrayList();
        if (MapUtils.isEmpty(countMap)) {
            return statRespList;
        }

        // Produces one StatResp per map entry, tagged as a user row or a department row. The admin
        // id -1 gets a user row for every type except CONTRACT_AMOUNT; its contract amount stays
        // only in the department -1 row.
        if (isUser) {
            countMap.forEach((userId, total) -> {
                //管理员的合同金额不按成员统计
                if(!ADMIN_ID.equals(userId)){
                    statRespList.add(StatResp.builder().type(statType.getValue()).userId(userId).total(total)
                        .build());
                    // Returns from this lambda only, which skips the admin checks for an ordinary
                    // user.
                    return;
                }
                if (!StatType.CONTRACT_AMOUNT.equals(statType)){
                    statRespList.add(StatResp.builder().type(statType.getValue()).userId(userId).total(total)
                        .build());
                }else{
                    log.info("userId:{}; 数据归属于跟部门，不做统计", userId);
                }
            });
        } else {
            countMap.forEach((deptId, total) -> {
                statRespList.add(StatResp.builder().type(statType.getValue()).deptId(deptId).total(total)
                        .build());
            });
        }
        return statRespList;
    }

    /**
     * 销售排行
     *
     * @param bizId 商户ID
     * @param top   排行前top的用户
     * @param month 月份
     * @return List<RankResp>
     */
    @Override
    public List<RankResp> rank(Long bizId, Integer top, Integer month) {
        log.info("rank with bizId={}, top={}, month={}", bizId, top, month);
        BizSimpleDto biz = scrmBizService.getById(bizId);
        if (biz == null || biz.getIsOpenCrm() == null || biz.getIsOpenCrm() == 0) {
            log.warn("rank: 未开通crm, bizId:{}", bizId);
            return Lists.newArrayList();
        }
        // With no month given, the current month is used.
        if (month == null) {
            month = DateUtil.getMonth(new Date());
        }

        List<RankResp> respList = Lists.newArrayList();
        // Reads saved CONTRACT_AMOUNT rows, giving at most top users mapped to their amount for
        // that month.
        Map<Long, Long> contractMap = salesStatMapper.countByUserTopN(bizId, month, StatType.CONTRACT_AMOUNT.getValue(), top);
        if (MapUtils.isEmpty(contractMap)) {
            return respList;
        }

        Set<Long> userIds = contractMap.keySet();
        List<UserSimpleInfo> userList = userService.getUserInfoByIds(userIds);
        Map<Long, UserSimpleInfo> userMap = userList.stream().collect(Collectors.toMap(UserSimpleInfo::getId, Function.identity()));

        // Users the user service cannot resolve are dropped, so fewer than top entries can come
        // back.
        for (Long userId : userIds) {
            RankResp resp = new RankResp();

            UserSimpleInfo userSimpleInfo = userMap.get(userId);
            if (userSimpleInfo != null) {
                resp.setUser(new StrIdAndNameDto(userSimpleInfo.getNum(), userSimpleInfo.getName()));
                resp.setAmount(contractMap.get(userId));
                respList.add(resp);
            }
        }

        // Sorts highest amount first.
        respList.sort((r1, r2) -> r2.getAmount().compareTo(r1.getAmount()));
        return respList;
    }

    @Override
    public List<StatResp> getStatResp(Date startDay, Date endDay, Long bizId, Set<Long> userIds) {
        // Table context is set before the business lookup and reset to each business before its
        // doSalesStat call.
        BizTableContext.putBizId(bizId);
        List<Date> dateBetween = com.kuaike.common.utils.DateUtil.getDateBetween(startDay, endDay);
        List<StatResp> resp = Lists.newArrayList();
        // Recomputes live figures for every day in the range and every business, or all businesses
        // when bizId is null. Each row is stamped with its day as a string, and none of it is
        // saved.
        for (Date date : dateBetween) {
            SalesStateReq salesStateReq = new SalesStateReq();
            salesStateReq.setDate(date);
            List<BizSimpleDto> bizInfoList = null;
            if (Objects.isNull(bizId)) {
                bizInfoList = scrmBizService.getAll();
            } else {
                BizSimpleDto byId = scrmBizService.getById(bizId);
                bizInfoList = Lists.newArrayList(byId);
            }
            // An empty business list ends the whole call with an empty list, even after earlier
            // days have added rows.
            if (CollectionUtils.isEmpty(bizInfoList)) {
                log.info("no biz exists");
                return Lists.newArrayList();
            }
            for (BizSimpleDto bizSimpleDto : bizInfoList) {
                salesStateReq.setUserIds(userIds);
                salesStateReq.setBizId(bizSimpleDto.getId());
                BizTableContext.putBizId(bizSimpleDto.getId());
                List<StatResp> statResps = doSalesStat(salesStateReq);
                for (StatResp statResp : statResps) {
                    statResp.setDate(com.kuaike.common.utils.DateUtil.getStrByDate(date));
                }
                resp.addAll(statResps);
            }
        }
        return resp;
    }

    /**
     * 统计销售数据, 定时任务主程
     */
    @Override
    public void stat(Long bizId, Date date) {
        log.info("stat sales info task start");
        List<BizSimpleDto> bizInfoList = null;
        if (Objects.isNull(bizId)) {
            bizInfoList = scrmBizService.getAll();
        } else {
            BizSimpleDto byId = scrmBizService.getById(bizId);
            bizInfoList = Lists.newArrayList(byId);
        }
        if (CollectionUtils.isEmpty(bizInfoList)) {
            log.info("no biz exists");
            return;
        }
        // When a bizId is given, it must appear among the loaded businesses, or BusinessException
        // is thrown.
        Map<Long, BizSimpleDto> bizMap = bizInfoList.stream().collect(Collectors.toMap(BizSimpleDto::getId, Function.identity()));
        if (bizId != null) {
            if (!bizMap.containsKey(bizId)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户不存在");
            }
            bizInfoList = Lists.newArrayList(bizMap.get(bizId));
        }

        //统计前日数据
        if (date == null) {
            // Defaults to the same time one day ago, so a daily run stores yesterday's figures.
            date = Date.from(LocalDateTime.now().minusDays(1).atZone(ZoneId.systemDefault()).toInstant());
        }
        for (BizSimpleDto biz : bizInfoList) {
            // Businesses with a null or zero CRM flag are skipped silently.
            if (biz.getIsOpenCrm() == null || biz.getIsOpenCrm() == 0) {
                continue;
            }
            SalesStatTaskRunner runner = new SalesStatTaskRunner(biz, date);
            pool.submit(runner);
        }
        log.info("stat sales info task dispatched");
    }

    /**
     * Computes and saves one business's figures for one day on a pool thread. Running it again for
     * the same day replaces the rows saved earlier.
     */
    class SalesStatTaskRunner implements Runnable {

        private BizSimpleDto bizInfo;
        private Date date;

        SalesStatTaskRunner(BizSimpleDto bizInfo, Date date) {
            this.bizInfo = bizInfo;
            this.date = date;
        }

        @Override
        public void run() {
            StopWatchDto stopWatch = new StopWatchDto("salesStat-" + bizInfo.getId(), true, log);

            // Table context is set on this pool thread before any query and cleared in finally,
            // because pool threads are reused for other businesses.
            BizTableContext.putBizId(bizInfo.getId());
            try {
                stopWatch.start("doSalesStat");

                SalesStateReq salesStateReq = new SalesStateReq();
                salesStateReq.setBizId(bizInfo.getId());
                // An empty user set makes doSalesStat collect every user found in that day's data.
                salesStateReq.setUserIds(Sets.newHashSet());
                salesStateReq.setDate(date);
                List<StatResp> statRespList = doSalesStat(salesStateReq);
                stopWatch.stop();

                // With no figures at all, nothing is deleted, so rows saved earlier for that day
                // stay in place.
                if (CollectionUtils.isNotEmpty(statRespList)) {
                    stopWatch.start("save");
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    calendar.setTime(date);
                    int year = calendar.get(Calendar.YEAR);
                    // Calendar months start at 0, so 1 is added. The week number follows the
                    // default locale's first day of week.
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int week = calendar.get(Calendar.WEEK_OF_YEAR);

                    List<SalesStat> salesStats = Lists.newArrayList();
                    for (StatResp statResp : statRespList) {
                        SalesStat salesStat = SalesStat.builder()
                                .num(idGen.getNum())
                                .bizId(bizInfo.getId())
                                .corpId(bizInfo.getCorpId())
                                .createBy(-1L)
                                .updateBy(-1L)
                                .createTime(new Date())
                                .updateTime(new Date())
                                .year(year)
                                .month(month)
                                .day(day)
                                .week(week)
                                .userId(Optional.ofNullable(statResp.getUserId()).orElse(-1L))
                                .deptId(Optional.ofNullable(statResp.getDeptId()).orElse(-1L))
                                .type(statResp.getType())
                                .total(statResp.getTotal())
                                .build();

                        salesStats.add(salesStat);
                    }

                    // Deletes all saved rows for this business and day, then inserts the new
                    // batch.
                    salesStatMapper.delete(Wrappers.<SalesStat>query()
                                               .eq("biz_id", bizInfo.getId())
                                               .eq("year", year)
                                               .eq("month", month)
                                               .eq("day", day));
                    salesStatMapper.insertBatch(salesStats);

                    stopWatch.stop();
                }

                stopWatch.print();
            } catch (Exception e) {
                // A missing-table SQL error is logged at info level and the business is skipped.
                // Other failures are logged and the task ends; either way the context is cleared.
                if (e instanceof BadSqlGrammarException && e.getMessage().contains("doesn't exist")) {
                    log.info("商户：{} 不存在", bizInfo.getId());
                    return;
                }
                log.error("task error", bizInfo.getId(), e);
            } finally {
                BizTableContext.clear();
            }
        }
    }

    /**
     * Saves precomputed figures the same way the runner does. A null date means today. Empty
     * figures, a null bizId, corpId or stop watch only log a warning, and then nothing is deleted
     * or saved.
     */
    public void updateSaleState(List<StatResp> statRespList, Long bizId, String corpId, StopWatchDto stopWatch,
                                Date date) {
        if (CollectionUtils.isEmpty(statRespList) || Objects.isNull(bizId) || Objects.isNull(corpId) ||
                Objects.isNull(stopWatch)) {
            log.warn("json 更新sale state 失败，参数异常：{},{},{},{}", JSON.toJSONString(statRespList), bizId, corpId,
                    stopWatch);
            return;
        }
        // The stop watch is started here and stopped after the insert, timing the save step.
        stopWatch.start("save");
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(Objects.isNull(date) ? new Date() : date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        List<SalesStat> salesStats = Lists.newArrayList();
        for (StatResp statResp : statRespList) {
            SalesStat salesStat = SalesStat.builder()
                    .num(idGen.getNum())
                    .bizId(bizId)
                    .corpId(corpId)
                    .createBy(-1L)
                    .updateBy(-1L)
                    .createTime(new Date())
                    .updateTime(new Date())
                    .year(year)
                    .month(month)
                    .day(day)
                    .week(week)
                    .userId(Optional.ofNullable(statResp.getUserId()).orElse(-1L))
                    .deptId(Optional.ofNullable(statResp.getDeptId()).orElse(-1L))
                    .type(statResp.getType())
                    .total(statResp.getTotal())
                    .build();

            salesStats.add(salesStat);
        }

        // As in the runner, the day's rows for this business are deleted before the new ones go
        // in.
        salesStatMapper.delete(Wrappers.<SalesStat>query()
                                   .eq("biz_id", bizId)
                                   .eq("year", year)
                                   .eq("month", month)
                                   .eq("day", day));
        salesStatMapper.insertBatch(salesStats);

        stopWatch.stop();
    }

    /**
     * Issues three trend queries over the same time range and users, all with the ALLOC trend type
     * but with different operator types. The results become the bind, manual-entry (batch import
     * or single entry) and system-allocation maps of user id to count.
     */
    public OpCustomerResp queryUserBindInfo(Long bizId, Date startTime, Date endTime, Set<Long> userIds) {
        CustomerStatisticsReq templateReq = new CustomerStatisticsReq();
        templateReq.setTrendType(TrendType.ALLOC);
        templateReq.setUserIds(userIds);
        templateReq.setStartTime(startTime);
        templateReq.setEndTime(endTime);
        templateReq.setBizId(bizId);
        // 绑定
        Map<Long, Long> pubTypeMap = customerTrendService.statisticsQuery(templateReq, Lists.newArrayList(
                OperatorType.BINDING));
        // 直接新增或者导入
        Map<Long, Long> privateTypeMap = customerTrendService.statisticsQuery(templateReq,
                Lists.newArrayList(OperatorType.BATCH_IMPORT, OperatorType.SINGLE_TYPE_IN));
        // 自动分配
        Map<Long, Long> autoTypeMap = customerTrendService.statisticsQuery(templateReq,
                Lists.newArrayList(OperatorType.ALLOC));
        OpCustomerResp opCustomerResp = new OpCustomerResp();
        opCustomerResp.setPubOpType(pubTypeMap);
        opCustomerResp.setPriOpType(privateTypeMap);
        opCustomerResp.setAllocOpType(autoTypeMap);
        return opCustomerResp;
    }
}
