/*
 * Builds one page of a customer's order history for the CRM, in one of four kinds: recharges,
 * course purchases, goods purchases or refunds. orderRecord resolves the customer to a mobile
 * number, through either the customer center service or the local customer table, and then to a
 * parent record. It stores that record's id on the request and dispatches by record type. The
 * recharge, course and goods paths share queryRechargeRecords, which pages parent account rows and
 * writes the total back into the request's page object; each path then batch-loads the related
 * rows into maps keyed by id. Recharge and course rows are also tagged with their owning staff
 * member and department through queryBelongers, and account amounts are multiplied by 10000 while
 * order, trade and withdrawal amounts are multiplied by 100.
 */
package cn.mirevo.crm.jyxb.service.impl;

import cn.mirevo.crm.common.enums.CourseType;
import cn.mirevo.crm.common.enums.JyxbAccountType;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.jyxb.dto.TradeAccountQueryParam;
import cn.mirevo.crm.dal.jyxb.entity.CourseIntent;
import cn.mirevo.crm.dal.jyxb.entity.CoursePlan;
import cn.mirevo.crm.dal.jyxb.entity.GoodsInfo;
import cn.mirevo.crm.dal.jyxb.entity.TOrder;
import cn.mirevo.crm.dal.jyxb.entity.TThirdChannelTrade;
import cn.mirevo.crm.dal.jyxb.entity.TTradeAccount;
import cn.mirevo.crm.dal.jyxb.entity.TTradeAccountRel;
import cn.mirevo.crm.dal.jyxb.entity.TWithdrawRecord;
import cn.mirevo.crm.dal.jyxb.entity.UserParentBasicInfo;
import cn.mirevo.crm.dal.jyxb.entity.UserUnion;
import cn.mirevo.crm.dal.jyxb.entity.V3ParentAccount;
import cn.mirevo.crm.dal.jyxb.mapper.CourseIntentMapper;
import cn.mirevo.crm.dal.jyxb.mapper.CoursePlanMapper;
import cn.mirevo.crm.dal.jyxb.mapper.GoodsInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TOrderMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TThirdChannelTradeMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TTradeAccountMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TTradeAccountRelMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TWithdrawRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserParentBasicInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserUnionMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3ParentAccountMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.teacher.entity.Teacher;
import cn.mirevo.crm.dal.teacher.mapper.TeacherMapper;
import cn.mirevo.crm.jyxb.dto.OrderRecordBelongerDto;
import cn.mirevo.crm.jyxb.dto.req.OrderRecordReq;
import cn.mirevo.crm.jyxb.dto.resp.OrderRecordResp;
import cn.mirevo.crm.jyxb.enums.CrmOrderRecordType;
import cn.mirevo.crm.jyxb.enums.ParentReasonType;
import cn.mirevo.crm.jyxb.enums.PayChannelType;
import cn.mirevo.crm.jyxb.enums.ReasonIdType;
import cn.mirevo.crm.jyxb.enums.RechargeType;
import cn.mirevo.crm.jyxb.enums.WithdrawStatus;
import cn.mirevo.crm.jyxb.service.OrderService;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerInfoService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps no per-call state in fields. Everything a call needs travels on the OrderRecordReq, which
 * the private methods also write to: the student id and the page count.
 */
@Service
public class OrderServiceImpl implements OrderService {

    private static final Logger log = LoggerFactory.getLogger(OrderServiceImpl.class);

    /**
     * Source of the parent account rows paged by the recharge, course and goods paths, and of the
     * first-recharge lookup.
     */
    @Resource
    private V3ParentAccountMapper v3ParentAccountMapper;
    @Resource
    private TOrderMapper tOrderMapper;
    /**
     * Third-channel trades supply the real paid amount of a recharge and, through
     * queryAccountType, the account it was paid into.
     */
    @Resource
    private TThirdChannelTradeMapper tThirdChannelTradeMapper;
    @Resource
    private TeacherMapper teacherMapper;
    @Resource
    private LeadsLibMapper leadsLibMapper;
    /**
     * Together with nodeService, resolves staff names and department names for queryBelongers.
     */
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private NodeService nodeService;
    @Resource
    private CourseIntentMapper courseIntentMapper;
    @Resource
    private CoursePlanMapper coursePlanMapper;
    @Resource
    private TWithdrawRecordMapper tWithdrawRecordMapper;
    @Resource
    private UserParentBasicInfoMapper userParentBasicInfoMapper;
    @Resource
    private GoodsInfoMapper goodsInfoMapper;
    @Resource
    private CustomerLibMapper customerLibMapper;
    /**
     * Read only when the request's source is 1, to get the customer's mobile numbers from the
     * customer center.
     */
    @Resource
    private CcCustomerInfoService ccCustomerInfoService;

    /**
     * The trade account, account relation and union mappers are used only by queryAccountType.
     */
    @Autowired
    private TTradeAccountMapper tradeAccountMapper;
    @Autowired
    private TTradeAccountRelMapper tradeAccountRelMapper;
    @Autowired
    private UserUnionMapper userUnionMapper;

    /**
     * Returns an empty list when the customer center has no record, the record has no mobile, or
     * no parent matches the mobile. The local-table branch instead throws when the customer or
     * mobile is missing.
     */
    @Override
    public List<OrderRecordResp> orderRecord(OrderRecordReq req) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // checkArgument throws IllegalArgumentException with this message when nobody is logged
        // in. The user's bizId scopes the customer center lookup and later the ownership lookup.
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        log.info("orderRecord req:{}", req);
        // Validation runs before any field of the request is read.
        req.validate();
        String mobile;
        // Source 1 selects the customer center lookup; any other value, including null, uses the
        // local customer table.
        if (req.getSource() != null && req.getSource() == 1) {
            CustomerDetailResp customerDetailResp = ccCustomerInfoService.queryCustomerDetail(currentUser.getBizId(), req.getCustomerNum());
            if (customerDetailResp == null) {
                log.warn("根据bizId:{},customerNum:{}未查询到记录",currentUser.getBizId(),req.getCustomerNum());
               return Collections.emptyList();
            }
            if (StringUtils.isBlank(customerDetailResp.getMobile1()) && StringUtils.isBlank(customerDetailResp.getMobile2())) {
                log.warn("根据customerNum:{}未查询到对应的手机号",req.getCustomerNum());
               return Collections.emptyList();
            }
            // mobile1 wins when it is non-blank. For example, a blank mobile1 with mobile2 set
            // gives mobile2.
            mobile = StringUtils.isNotBlank(customerDetailResp.getMobile1()) ? customerDetailResp.getMobile1() : customerDetailResp.getMobile2();
        } else {
            QueryWrapper<CustomerLib> customerLibMapperQueryWrapper = new QueryWrapper<>();
            // Only the mobile column is selected, since nothing else from the row is read.
            customerLibMapperQueryWrapper.lambda().select(CustomerLib::getMobile)
                    .eq(CustomerLib::getCustomerNum, req.getCustomerNum());
            CustomerLib customerLib = customerLibMapper.selectOne(customerLibMapperQueryWrapper);
            // Unlike the empty-list returns of the other branch, a missing row or blank mobile
            // fails here with IllegalArgumentException.
            Preconditions.checkArgument(customerLib != null && StringUtils.isNotBlank(customerLib.getMobile()), "获取不到学员id");
            mobile = customerLib.getMobile();
        }
        QueryWrapper<UserParentBasicInfo> userParentBasicInfoQueryWrapper = new QueryWrapper<>();
        userParentBasicInfoQueryWrapper.lambda().eq(UserParentBasicInfo::getMobile,mobile);
        // The parent record found by mobile provides the id that every later query filters on.
        UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectOne(userParentBasicInfoQueryWrapper);
        if (userParentBasicInfo == null) {
            return Collections.emptyList();
        }
        // The private query methods read the student id from the request, so it has to be set
        // before dispatch.
        req.setJyxbStudentId(userParentBasicInfo.getId());
        CrmOrderRecordType type = CrmOrderRecordType.getByType(req.getType());
        // Each branch returns a single page. Goods and refund records carry no owner columns, so
        // those branches do not need the current user.
        switch (type) {
            case RECHARGE:
                return queryRechargeRecord(req, currentUser);

            case COURSE_PURCHASE:
                return queryCoursePurchaseRecord(req, currentUser);

            case GOODS_PURCHASE:
                return queryGoodsPurchaseRecord(req);

            case REFUND:
                return queryRefundPurchaseRecord(req);

            default:
                return Collections.emptyList();
        }
    }

    /**
     * Pages withdrawal records for the student with user type 0, newest first, and maps each one
     * to a refund row.
     */
    private List<OrderRecordResp> queryRefundPurchaseRecord(OrderRecordReq req) {
        List<OrderRecordResp> respList = new ArrayList<>();
        IPage<TWithdrawRecord> page = new Page<>();
        page.setSize(req.getPageDto().getPageSize());
        page.setCurrent(req.getPageDto().getPageNum());
        QueryWrapper<TWithdrawRecord> tWithdrawRecordQueryWrapper = new QueryWrapper<>();
        tWithdrawRecordQueryWrapper.lambda()
                .eq(TWithdrawRecord::getUserId, req.getJyxbStudentId())
                .eq(TWithdrawRecord::getUserType, 0)
                .orderByDesc(TWithdrawRecord::getCreateTime);
        IPage<TWithdrawRecord> selectPage = tWithdrawRecordMapper.selectPage(page, tWithdrawRecordQueryWrapper);
        // With no matches it returns before writing the count, so the page count keeps whatever
        // value the request already held.
        if (selectPage.getTotal() == 0) {
            return Collections.emptyList();
        }
        // The long total is narrowed to int for the page object.
        req.getPageDto().setCount((int) selectPage.getTotal());
        List<TWithdrawRecord> records = selectPage.getRecords();
        TWithdrawRecord record;
        for (TWithdrawRecord withdrawRecord : records) {
            record = withdrawRecord;
            OrderRecordResp resp = new OrderRecordResp();
            // Create and exec times are multiplied by 1000, turning second timestamps into
            // milliseconds.
            resp.setRefundApplyTime(record.getCreateTime() * 1000L);
            resp.setOrderNo(record.getTradeNo());
            // Refund amount and deal charge are scaled by 100; for example, an amount of 25
            // becomes 2500.
            resp.setRefundAmount(record.getAmount() * 100L);
            resp.setDealCharge(record.getDealCharge() * 100L);
            WithdrawStatus status = WithdrawStatus.getByStatus(record.getStatus());
            // The success time is filled only for the SUCCESS status with a non-null exec time.
            // Every other status leaves it null.
            if(WithdrawStatus.SUCCESS==status){
                resp.setRefundSuccessTime(record.getExecTime() != null ? record.getExecTime() * 1000L : null);
            }
            // A status code with no matching enum falls back to the raw value.
            resp.setRefundStatus(status != null ? status.getDesc() : record.getStatus());

            // When the ext text parses to null, the row is added without a reason or description.
            JSONObject jsonObject = JSON.parseObject(record.getExt());
            if (jsonObject == null) {
                respList.add(resp);
                continue;
            }
            // Blank comment or reason values leave the matching fields unset.
            if (StringUtils.isNotBlank(jsonObject.getString("comment"))) {
                resp.setRefundDescription(jsonObject.getString("comment"));
            }
            if (StringUtils.isNotBlank(jsonObject.getString("reason"))) {
                resp.setRefundReason(jsonObject.getString("reason"));
            }
            respList.add(resp);
        }
        return respList;
    }

    /**
     * 查询商品购买记录
     */
    private List<OrderRecordResp> queryGoodsPurchaseRecord(OrderRecordReq req) {
        List<OrderRecordResp> respList = new ArrayList<>();
        // COURSE_CHANGE is added to the two purchase reasons the course path uses. Passing false
        // keeps only rows whose isCourse is 0, so the goods and course views split the same
        // purchase reasons by that flag.
        List<Integer> orderTypes = Arrays.asList(ParentReasonType.BALANCE_BUY_GOODS.getType(),
                ParentReasonType.THIRD_BUY_GOODS.getType(),
                ParentReasonType.COURSE_CHANGE.getType());
        List<V3ParentAccount> records = queryRechargeRecords(req, orderTypes, false);
        if (CollectionUtils.isEmpty(records)) {
            return respList;
        }
        Set<Long> orderIds = new HashSet<>();
        Set<Long> goodsIds = new HashSet<>();
        // Order ids are collected only when present. The bizId is added in every case and serves
        // as the goods id.
        records.forEach(v3ParentAccount -> {
            if(Objects.nonNull(v3ParentAccount.getOrderId())){
                try{
                    orderIds.add(v3ParentAccount.getOrderId());
                }catch (Exception e1) {
                    log.error("queryGoodsPurchaseRecord TradeNo to Long error", e1);
                }
            }
            goodsIds.add(v3ParentAccount.getBizId());
        });

        // Starts empty, so lookups return null when no row carried an order id.
        Map<Long, TOrder> orderIdMap = Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(orderIds)) {
            QueryWrapper<TOrder> orderQueryWrapper = new QueryWrapper<>();
            orderQueryWrapper.lambda().in(TOrder::getOrderId, orderIds);
            List<TOrder> tOrders = tOrderMapper.selectList(orderQueryWrapper);
            // Collectors.toMap throws IllegalStateException if two orders share an order id.
            orderIdMap = tOrders.stream().collect(Collectors.toMap(TOrder::getOrderId, t -> t));
        }

        QueryWrapper<GoodsInfo> goodsInfoQueryWrapper = new QueryWrapper<>();
        goodsInfoQueryWrapper.lambda().in(GoodsInfo::getId, goodsIds);
        List<GoodsInfo> goodsInfos = goodsInfoMapper.selectList(goodsInfoQueryWrapper);
        // The goods map is keyed by Integer id, so the Long bizId is narrowed with intValue before
        // the lookup.
        Map<Integer, GoodsInfo> goodsInfoMap = goodsInfos.stream().collect(Collectors.toMap(GoodsInfo::getId, x -> x));

        for (V3ParentAccount account : records) {
            OrderRecordResp resp = new OrderRecordResp();
            if (account.getGmtCreate() != null) {
                resp.setOrderTime(account.getGmtCreate() * 1000L);
            }
            resp.setOrderNo(account.getTradeNo());

            //充值金额
            resp.setRechargeAmount((long) Math.abs(account.getAmount() * 10000.0));
            //实付金额 与订单金额一致
            resp.setRealPayAmount((long) Math.abs(account.getAmount() * 10000.0));
            // Both the recharge amount and the real-pay amount default to abs(amount * 10000),
            // truncated by the long cast; for example, -12.5 gives 125000. A matching order below
            // replaces the real-pay amount.
            TOrder tOrder = null;
            try {
                tOrder = orderIdMap.get(account.getOrderId());
            } catch (Exception e) {
                log.error("queryGoodsPurchaseRecord TradeNo to Long error", e);
            }
            if (tOrder != null) {
                // Real pay becomes totalFee * 100, and the order amount becomes price * amount *
                // 100; for example, price 30 and amount 2 give 6000. Without an order, the order
                // amount stays unset.
                resp.setRealPayAmount(tOrder.getTotalFee() * 100L);

                //商品订单.单价*单数 订单金额以及实付

                resp.setOrderAmount(tOrder.getPrice() * tOrder.getAmount() * 100L);

                PayChannelType payChannelType = PayChannelType.getByKey(tOrder.getPayChannel());
                // A pay channel key with no matching enum falls back to the account row's pay
                // type.
                resp.setPayType(payChannelType != null ? payChannelType.getDesc() : account.getPayType());
            }

            // The goods name comes from the bizId. Only when the bizId is null does the order's
            // ext JSON supply a name, with course_name preferred over courseName.
            Long bizId = account.getBizId();
            if(bizId != null){
                // A bizId with no matching goods leaves the name and id unset, and the order ext
                // is not consulted.
                GoodsInfo goodsInfo = goodsInfoMap.get(bizId.intValue());
                if (goodsInfo != null) {
                resp.setCourseName(goodsInfo.getGoodsName());
                resp.setCourseId((long) goodsInfo.getId());
                }
            }else if(Objects.nonNull(tOrder)){
                String extStr = tOrder.getExt();
                if(StringUtils.isNotBlank(extStr)){
                    if(StringUtils.isNotBlank(JSONObject.parseObject(extStr).getString("course_name"))){
                        resp.setCourseName(JSONObject.parseObject(extStr).getString("course_name"));
                    }else if(StringUtils.isNotBlank(JSONObject.parseObject(extStr).getString("courseName"))){
                        resp.setCourseName(JSONObject.parseObject(extStr).getString("courseName"));
                    }

                }
            }
            respList.add(resp);
        }
        return respList;
    }

    /**
     * 查询课程购买记录
     */
    private List<OrderRecordResp> queryCoursePurchaseRecord(OrderRecordReq req, CurrentUserInfo currentUser) {
        List<OrderRecordResp> respList = new ArrayList<>();
        // The same purchase reasons as the goods path, but true keeps only rows whose isCourse is
        // 1.
        List<Integer> orderTypes = Arrays.asList(ParentReasonType.BALANCE_BUY_GOODS.getType(),
                ParentReasonType.THIRD_BUY_GOODS.getType());
        List<V3ParentAccount> records = queryRechargeRecords(req, orderTypes, true);
        if (CollectionUtils.isEmpty(records)) {
            return respList;
        }
        Set<String> tradeNos = new HashSet<>();
        // Trade numbers of the page are matched against course intent order ids.
        records.forEach(record -> {
            tradeNos.add(record.getTradeNo());
        });

        QueryWrapper<CourseIntent> courseIntentQueryWrapper = new QueryWrapper<>();
        courseIntentQueryWrapper.lambda().in(CourseIntent::getOrderId, tradeNos);
        List<CourseIntent> courseIntents = courseIntentMapper.selectList(courseIntentQueryWrapper);
        // Maps order id to course id. If several intents share an order id, the last one read
        // wins.
        Map<Long, Long> tradeNoCourseIdMap = new HashMap<>();
        Set<Long> courseIds = new HashSet<>();
        for (CourseIntent courseIntent : courseIntents) {
            tradeNoCourseIdMap.put(courseIntent.getOrderId(), courseIntent.getCourseId());
            courseIds.add(courseIntent.getCourseId());
        }
        List<CoursePlan> coursePlans = Lists.newArrayList();
        // When no intent matched, the plan query is skipped and the plan map is empty.
        if(CollectionUtils.isNotEmpty(courseIds)){
            QueryWrapper<CoursePlan> coursePlanQueryWrapper = new QueryWrapper<>();
            coursePlanQueryWrapper.lambda().in(CoursePlan::getId, courseIds);
            coursePlans = coursePlanMapper.selectList(coursePlanQueryWrapper);
        }
        Map<Long, CoursePlan> coursePlanMap = coursePlans.stream().collect(Collectors.toMap(CoursePlan::getId, Function.identity()));

        // The parent ids on the page are the student ids that queryBelongers matches against lead
        // ext values.
        Set<Long> studentIds = records.stream().map(V3ParentAccount::getParentId).collect(Collectors.toSet());

        OrderRecordBelongerDto belongDto = queryBelongers(currentUser.getBizId(), studentIds);
        for (V3ParentAccount account : records) {
            OrderRecordResp resp = new OrderRecordResp();
            if (account.getGmtCreate() != null) {
                resp.setOrderTime(account.getGmtCreate() * 1000L);
            }
            resp.setOrderNo(account.getTradeNo());
            resp.setTradeType(account.getTitle());
            // The order amount is abs(amount * 10000); for example, -8.75 gives 87500.
            resp.setOrderAmount((long) Math.abs(account.getAmount() * 10000.0));
            Long courseId = null;
            try {
                // The trade number is parsed to Long to match the intent map keys. A non-numeric
                // trade number is logged, and the course columns stay empty.
                courseId = tradeNoCourseIdMap.get(Long.parseLong(account.getTradeNo()));
            } catch (Exception e) {
                log.error("queryCoursePurchaseRecord TradeNo to Long error", e);
            }
            if (courseId != null) {
                CoursePlan coursePlan = coursePlanMap.get(courseId);
                if(coursePlan!=null){
                    // A course type code with no matching enum falls back to the raw code.
                    CourseType courseType = CourseType.courseType(coursePlan.getCourseType());

                    resp.setCourseType(courseType != null ? courseType.getDesc() : coursePlan.getCourseType());
                    resp.setCourseId(coursePlan.getId());
                    resp.setCourseName(coursePlan.getTitle());
                    // Runs one teacher query per record that has a plan.
                    Teacher teacher = selectByScholarId(coursePlan.getTeacher());
                    if (teacher != null) {
                        resp.setCourseTeacher(teacher.getNickName());
                    }
                }
            }
            Map<String, Long> studentIdAndBindingUserIdMap = belongDto.getStudentIdAndBindingUserIdMap();
            // The ownership map is keyed by the student id as text, because the lead's ext value
            // holds it that way. With no lead, the owner and department stay empty.
            Long bingUserId = studentIdAndBindingUserIdMap.get(String.valueOf(account.getParentId()));
            if (bingUserId != null) {
                Map<Long, String> userIdAndNameMap = belongDto.getUserIdAndNameMap();
                resp.setPerformanceBelonger(userIdAndNameMap.get(bingUserId));
                Map<Long, Long> userIdAndNodeIdMap = belongDto.getUserIdAndNodeIdMap();
                Long nodeId = userIdAndNodeIdMap.get(bingUserId);
                Map<Long, String> nodeNamesMap = belongDto.getNodeNamesMap();
                // A user with no known node, or a node with no name, gives a null department.
                resp.setBelongDept(nodeNamesMap.get(nodeId));
            }
            respList.add(resp);
        }

        return respList;
    }

    /**
     * Returns the teacher with the given scholar id, or null when there is none. Used by the
     * course path and by queryAccountType.
     */
    private Teacher selectByScholarId(Long scholarId) {
        QueryWrapper<Teacher> teacherQueryWrapper = new QueryWrapper<>();
        teacherQueryWrapper.lambda().eq(Teacher::getScholarId, scholarId);
        return teacherMapper.selectOne(teacherQueryWrapper);
    }

    /**
     * Reason ids counted as renewals when a recharge is not the parent's first one.
     */
    private static final Set<Integer> chargeReasonIds = Sets.newHashSet(
            ReasonIdType.BALANCE_RECHARGE.getType(),
            ReasonIdType.RELATION_RECHARGE.getType(),
            ReasonIdType.GROUP_RECHARGE.getType()
    );

    /**
     * 查询充值记录
     */
    private List<OrderRecordResp> queryRechargeRecord(OrderRecordReq req, CurrentUserInfo currentUser) {
        List<OrderRecordResp> respList = new ArrayList<>();
        // Passing null adds no isCourse condition, so both course and non-course recharges appear.
        List<Integer> orderTypes = Arrays.asList(ParentReasonType.BALANCE_RECHARGE.getType(),
                ParentReasonType.RELATION_RECHARGE.getType(),
                ParentReasonType.GROUP_RECHARGE.getType(),
                ParentReasonType.ASSIST_GROUP_BARGAIN.getType(),
                ParentReasonType.RELATION_STAGES.getType());
        List<V3ParentAccount> records = queryRechargeRecords(req, orderTypes, null);
        if (CollectionUtils.isEmpty(records)) {
            return respList;
        }

        Set<Long> tradeNos = new HashSet<>();
        Set<Long> studentIds = new HashSet<>();
        Set<Long> needQueryRegisterTimeStudentIds = new HashSet<>();
        records.forEach(v3ParentAccount -> {
            try {
                // A trade number that is not numeric is logged and skipped, so that record later
                // gets no real-pay amount.
                tradeNos.add(Long.parseLong(v3ParentAccount.getTradeNo()));
            } catch (NumberFormatException e1) {
                log.error("queryRechargeRecord TradeNo to Long error", e1);
            }
            studentIds.add(v3ParentAccount.getParentId());
            // Register times are needed only for rows whose isCourse is not 1. A first recharge
            // with isCourse 1 therefore never finds a register time and cannot become C_FIRST.
            if (!v3ParentAccount.getIsCourse().equals(1)) {
                needQueryRegisterTimeStudentIds.add(v3ParentAccount.getParentId());
            }
        });

        Map<Long, Long> registerTimeMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(needQueryRegisterTimeStudentIds)) {
            QueryWrapper<UserParentBasicInfo> userParentBasicInfoQueryWrapper = new QueryWrapper<>();
            userParentBasicInfoQueryWrapper.lambda().select(UserParentBasicInfo::getId, UserParentBasicInfo::getGmtRegister)
                    .in(UserParentBasicInfo::getId, needQueryRegisterTimeStudentIds);
            List<UserParentBasicInfo> basicInfos = userParentBasicInfoMapper.selectList(userParentBasicInfoQueryWrapper);
            registerTimeMap = basicInfos.stream()
                    .collect(Collectors.toMap(UserParentBasicInfo::getId, UserParentBasicInfo::getGmtRegister));
        }

        // Only the columns read below are selected: order id, trade number and pay amount.
        QueryWrapper<TThirdChannelTrade> thirdChannelTradeQueryWrapper = new QueryWrapper<>();
        thirdChannelTradeQueryWrapper.lambda().select(TThirdChannelTrade::getOrderId, TThirdChannelTrade::getTradeNo,
                        TThirdChannelTrade::getPayAmount)
                .in(TThirdChannelTrade::getTradeNo, tradeNos);
        // The query is skipped when no trade number parsed as a number.
        List<TThirdChannelTrade> tThirdChannelTrades = tradeNos.isEmpty() ? Collections.emptyList()
                : tThirdChannelTradeMapper.selectList(thirdChannelTradeQueryWrapper);
        // Keyed by the numeric trade number, so each record looks up its trade by its parsed trade
        // number.
        Map<Long, TThirdChannelTrade> tThirdChannelTradeMap = new HashMap<>();
        Set<Long> orderIds = new HashSet<>();
        tThirdChannelTrades.forEach(tThirdChannelTrade -> {
            tThirdChannelTradeMap.put(tThirdChannelTrade.getTradeNo(), tThirdChannelTrade);
            if (tThirdChannelTrade.getOrderId() != null) {
                orderIds.add(tThirdChannelTrade.getOrderId());
            }
        });
        Map<Long, TOrder> orderIdMap = Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(orderIds)) {
            QueryWrapper<TOrder> orderQueryWrapper = new QueryWrapper<>();
            orderQueryWrapper.lambda().in(TOrder::getOrderId, orderIds);
            List<TOrder> tOrders = tOrderMapper.selectList(orderQueryWrapper);
            orderIdMap = tOrders.stream().collect(Collectors.toMap(TOrder::getOrderId, t -> t));
        }

        OrderRecordBelongerDto belongDto = queryBelongers(currentUser.getBizId(), studentIds);

        // Maps parent id to a record id. A record whose id equals its parent's entry is treated as
        // that parent's first recharge.
        Map<Long, Long> parentId2Id = v3ParentAccountMapper.queryFirstChargeRecord2(studentIds);
        for (V3ParentAccount account : records) {
            OrderRecordResp resp = new OrderRecordResp();
            resp.setId(account.getId());
            if (account.getGmtCreate() != null) {
                resp.setOrderTime(account.getGmtCreate() * 1000L);
            }
            resp.setOrderNo(account.getTradeNo());
            resp.setTradeType(account.getTitle());
            Long firstChargeId = parentId2Id.get(account.getParentId());
            // A first recharge defaults to OTHER_FIRST and becomes C_FIRST when it lies more than
            // 90 days (7,776,000 seconds) from registration. For example, registration at
            // 1,600,000,000 and recharge at 1,610,000,000 differ by 10,000,000, so it becomes
            // C_FIRST; Math.abs makes the order of the two times irrelevant.
            if (Objects.equals(firstChargeId, account.getId())) {
                //是否首充 续充 其他首充 分类

                resp.setRechargeType(RechargeType.OTHER_FIRST.getDesc());
                Long registerTime = registerTimeMap.get(account.getParentId());
                if (registerTime != null && Math.abs(account.getGmtCreate()-registerTime) > 90 * 24 * 60 * 60) {
                    resp.setRechargeType(RechargeType.C_FIRST.getDesc());
                }
            } else if (chargeReasonIds.contains(account.getReasonId())) {
                resp.setRechargeType(RechargeType.RENEW.getDesc());
            } else {
                resp.setRechargeType(RechargeType.OTHER.getDesc());
            }
            // The pay type is taken from the account row's comment.
            resp.setPayType(account.getComment());
            // Unlike the purchase paths there is no Math.abs, so the sign is kept; for example,
            // 12.5 gives 125000.
            resp.setRechargeAmount((long) (account.getAmount() * 10000.0));
            String tradeNo = account.getTradeNo();
            // queryAccountType runs its own queries for each record.
            resp.setRechargeAccount(queryAccountType(tradeNo));
            Map<String, Long> studentIdAndBindingUserIdMap = belongDto.getStudentIdAndBindingUserIdMap();
            Long bingUserId = studentIdAndBindingUserIdMap.get(String.valueOf(account.getParentId()));
            if (bingUserId != null) {
                Map<Long, String> userIdAndNameMap = belongDto.getUserIdAndNameMap();
                resp.setPerformanceBelonger(userIdAndNameMap.get(bingUserId));
                Map<Long, Long> userIdAndNodeIdMap = belongDto.getUserIdAndNodeIdMap();
                Long nodeId = userIdAndNodeIdMap.get(bingUserId);
                Map<Long, String> nodeNamesMap = belongDto.getNodeNamesMap();
                resp.setBelongDept(nodeNamesMap.get(nodeId));
            }
            try {
                // Real pay is payAmount * 100 when a third-channel trade matches. A parse failure
                // is logged and leaves the field unset.
                TThirdChannelTrade tThirdChannelTrade = tThirdChannelTradeMap.get(Long.parseLong(account.getTradeNo()));
                if (tThirdChannelTrade != null) {
                    resp.setRealPayAmount(tThirdChannelTrade.getPayAmount() * 100L);
                }
            } catch (Exception e) {
                log.error("queryRechargeRecord TradeNo to Long error", e);
            }
            respList.add(resp);
        }
        return respList;
    }

    /**
     * Returns a label for the account a recharge was paid into, or an empty string for a blank or
     * non-numeric trade number, an unknown trade, or no account.
     */
    private String queryAccountType(String tradeNo) {
        if (StringUtils.isBlank(tradeNo)) {
            return "";
        }
        // 19 is the digit count of Long.MAX_VALUE, so for example a 22-digit number keeps its
        // first 19 digits. A 19-digit value above Long.MAX_VALUE still fails to parse and returns
        // an empty string.
        tradeNo = StringUtils.length(tradeNo) > 19 ?  tradeNo.substring(0,19)  : tradeNo;
        TThirdChannelTrade thirdChannelTrade;
        try {
            thirdChannelTrade = tThirdChannelTradeMapper.queryByTradeNo(Long.valueOf(tradeNo));
        } catch (NumberFormatException e) {
            log.error("queryAccountType TradeNo to Long error", e);
            return "";
        }
        if (Objects.isNull(thirdChannelTrade)) {
            return "";
        }
        // The account is looked up by the trade's user id and user type, with the trade's bizId as
        // the account id.
        TradeAccountQueryParam param = TradeAccountQueryParam.builder()
                .userId(thirdChannelTrade.getUserId())
                .userType(thirdChannelTrade.getUserType())
                .accountId(thirdChannelTrade.getBizId()).build();
        List<TTradeAccount> accountList = tradeAccountMapper.queryTradeAccount(param);
        if (CollectionUtils.isNotEmpty(accountList)) {
            // Only the first account returned is considered.
            TTradeAccount tradeAccount = accountList.get(0);
            String accountType = tradeAccount.getAccountType();
            // The relation row supplies the peer user id that both exclusive-balance kinds read.
            TTradeAccountRel tradeAccountRel = tradeAccountRelMapper.queryByUserIdAndAccountId(
                    tradeAccount.getUserId(), tradeAccount.getAccountId());
            // For REL_ACCOUNT the peer id is a teacher scholar id, and the teacher's name is
            // appended with a 老师 suffix. Without a teacher, the bare exclusive-balance label is
            // returned.
            if(Objects.equals(JyxbAccountType.REL_ACCOUNT.getType(),accountType)){
                Teacher teacher = selectByScholarId(tradeAccountRel.getPeerUserId());
                if (Objects.nonNull(teacher)) {
                    return "专属余额/" + teacher.getName() + "老师";
                } else {
                    return "专属余额";
                }
            }else if (Objects.equals(JyxbAccountType.ORG_REL_ACCOUNT.getType(),accountType)) {
                UserUnion userUnion = userUnionMapper.selectById(tradeAccountRel.getPeerUserId());
                if (Objects.nonNull(userUnion)) {
                    return "专属余额/" + userUnion.getUnionName();
                } else {
                    return "专属余额";
                }
            }else{
                // Any other account type gets the general account label.
                return "通用账户";
            }
        }
        return "";
    }


    /**
     * Pages parent account rows for the request's student, filtered to the given reason ids,
     * newest first, keeping only rows that have a trade number. It writes the total into the
     * request's page object.
     */
    private List<V3ParentAccount> queryRechargeRecords(OrderRecordReq req, List<Integer> orderTypes,
                                                       Boolean isCourse) {
        IPage<V3ParentAccount> page = new Page<>();
        page.setSize(req.getPageDto().getPageSize());
        page.setCurrent(req.getPageDto().getPageNum());
        QueryWrapper<V3ParentAccount> v3ParentAccountQueryWrapper = new QueryWrapper<>();
        // Each eq takes its condition as the first argument and adds a clause only when that is
        // true. So true filters isCourse = 1, false filters isCourse = 0, and null adds neither.
        v3ParentAccountQueryWrapper.lambda()
                .eq(V3ParentAccount::getParentId, req.getJyxbStudentId())
                .in(V3ParentAccount::getReasonId, orderTypes)
                .eq(isCourse != null && isCourse, V3ParentAccount::getIsCourse, 1)
                .eq(isCourse != null && !isCourse, V3ParentAccount::getIsCourse, 0)
                .orderByDesc(V3ParentAccount::getGmtCreate)
                .isNotNull(V3ParentAccount::getTradeNo);
        IPage<V3ParentAccount> v3ParentAccountPage = v3ParentAccountMapper.selectPage(page,
                v3ParentAccountQueryWrapper);
        // With no matches it returns before writing the count, as the refund path does.
        if (v3ParentAccountPage.getTotal() == 0) {
            return Collections.emptyList();
        }
        req.getPageDto().setCount((int) v3ParentAccountPage.getTotal());
        return v3ParentAccountPage.getRecords();
    }

    /**
     * Builds four lookups that callers chain: student id text to binding user id, user id to name,
     * user id to node id, and node id to node name.
     */
    private OrderRecordBelongerDto queryBelongers(Long bizId, Set<Long> studentIds) {
        OrderRecordBelongerDto dto = new OrderRecordBelongerDto();
        QueryWrapper<LeadsLib> leadsLibQueryWrapper = new QueryWrapper<>();
        // The ext value column holds the student id as text, so the ids are converted to strings
        // for the IN clause.
        leadsLibQueryWrapper.lambda().select(LeadsLib::getBindingUserId, LeadsLib::getExtValue)
                .eq(LeadsLib::getBizId, bizId)
                .in(LeadsLib::getExtValue, studentIds.stream().map(String::valueOf).collect(Collectors.toList()));
        List<LeadsLib> leadsLibs = leadsLibMapper.selectList(leadsLibQueryWrapper);
        Set<Long> userIds = new HashSet<>();
        Map<String, Long> studentIdAndBindingUserIdMap = new HashMap<>();
        leadsLibs.forEach(leadsLib -> {
            userIds.add(leadsLib.getBindingUserId());
            // When two leads carry the same ext value, the later one overwrites the earlier
            // binding.
            studentIdAndBindingUserIdMap.put(leadsLib.getExtValue(), leadsLib.getBindingUserId());
        });
        dto.setStudentIdAndBindingUserIdMap(studentIdAndBindingUserIdMap);
        Map<Long, String> userIdAndNameMap = new HashMap<>();
        Map<Long, Long> userIdAndNodeIdMap = new HashMap<>();
        Set<Long> nodeIds = new HashSet<>();
        // Every binding user found is fetched in one call, filling the name and node id maps and
        // collecting node ids.
        List<UserSimpleInfo> userInfoByIds = scrmUserService.getUserInfoByIds(userIds);
        userInfoByIds.forEach(userSimpleInfo -> {
            userIdAndNameMap.put(userSimpleInfo.getId(), userSimpleInfo.getName());
            userIdAndNodeIdMap.put(userSimpleInfo.getId(), userSimpleInfo.getNodeId());
            nodeIds.add(userSimpleInfo.getNodeId());
        });
        dto.setUserIdAndNameMap(userIdAndNameMap);
        dto.setUserIdAndNodeIdMap(userIdAndNodeIdMap);
        // Node names are resolved within the same bizId that scoped the leads.
        Map<Long, String> nodeNamesMap = nodeService.getNameByIds(bizId, nodeIds);
        dto.setNodeNamesMap(nodeNamesMap);
        return dto;
    }
}
