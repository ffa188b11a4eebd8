/*
 * Turns row-change events from the trade tables into performance detail rows and signed
 * performance postings for bound salespeople. Each deal* method loops over an event's data rows
 * and passes each row map to its do*Biz method; the do*Biz methods can also be called directly
 * with isFixData set for re-runs. A do*Biz method parses the row's string columns and resolves the
 * parent's lead, register channel and belonging user. It then takes a rate from the rate cache by
 * business type, change type and time, scales amounts by 10000 into longs, and builds rows through
 * buildOrderPerformanceDetail. Details are upserted through OrderPerformanceDetailService first,
 * and PerformanceDto postings then go to PerformanceService, with refunds carried as negated
 * amounts.
 */
package cn.mirevo.crm.sal.performance.service.impl;

import cn.mirevo.crm.common.dto.jyxb.CanalKafkaData;
import cn.mirevo.crm.common.enums.AmountType;
import cn.mirevo.crm.common.enums.ChargeType;
import cn.mirevo.crm.common.enums.CourseType;
import cn.mirevo.crm.common.enums.JyxbAccountType;
import cn.mirevo.crm.common.enums.LeadsType;
import cn.mirevo.crm.common.enums.OrderPerformanceDealStatus;
import cn.mirevo.crm.common.enums.OrderPerformanceExtType;
import cn.mirevo.crm.common.enums.PerformanceType;
import cn.mirevo.crm.common.enums.RefundChannelEnum;
import cn.mirevo.crm.common.utils.DateUtil;
import cn.mirevo.crm.dal.jyxb.entity.CoursePlan;
import cn.mirevo.crm.dal.jyxb.entity.GoodsInfo;
import cn.mirevo.crm.dal.jyxb.entity.LiveCoursePromotion;
import cn.mirevo.crm.dal.jyxb.entity.TCustomerDistribute;
import cn.mirevo.crm.dal.jyxb.entity.TOrder;
import cn.mirevo.crm.dal.jyxb.entity.TRechargeForm;
import cn.mirevo.crm.dal.jyxb.entity.TThirdChannelTrade;
import cn.mirevo.crm.dal.jyxb.entity.TTradeAccountRel;
import cn.mirevo.crm.dal.jyxb.entity.UserParentBasicInfo;
import cn.mirevo.crm.dal.jyxb.entity.UserScholarBasicInfo;
import cn.mirevo.crm.dal.jyxb.entity.V3ParentAccount;
import cn.mirevo.crm.dal.jyxb.mapper.CourseListenCardMapper;
import cn.mirevo.crm.dal.jyxb.mapper.CoursePlanMapper;
import cn.mirevo.crm.dal.jyxb.mapper.GoodsInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.LessonListenRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.LiveCoursePromotionMapper;
import cn.mirevo.crm.dal.jyxb.mapper.RefundOrderMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TCustomerDistributeMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TOrderMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TRechargeFormMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TThirdChannelTradeMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TTradeAccountRelMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TWithdrawRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserParentBasicInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.UserScholarBasicInfoMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3OnlineCourseMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3ParentAccountMapper;
import cn.mirevo.crm.dal.leads.entity.LeadsLib;
import cn.mirevo.crm.dal.leads.mapper.LeadsLibMapper;
import cn.mirevo.crm.dal.performance.entity.OrderPerformanceDetail;
import cn.mirevo.crm.jyxb.enums.OrderType;
import cn.mirevo.crm.jyxb.enums.PayChannelType;
import cn.mirevo.crm.sal.leads.dto.BindingRecordDto;
import cn.mirevo.crm.sal.leads.service.LeadsBindingRecordEsService;
import cn.mirevo.crm.sal.performance.dto.AccountDto;
import cn.mirevo.crm.sal.performance.dto.ChargeType2Withdraw;
import cn.mirevo.crm.sal.performance.dto.ExtDto;
import cn.mirevo.crm.sal.performance.dto.PerformanceDto;
import cn.mirevo.crm.sal.performance.dto.WriteOffDto;
import cn.mirevo.crm.sal.performance.dto.resp.Index2RefundAmountDto;
import cn.mirevo.crm.sal.performance.enums.BuyType;
import cn.mirevo.crm.sal.performance.enums.ChangeType;
import cn.mirevo.crm.sal.performance.service.JyxbPerformanceRateCacheService;
import cn.mirevo.crm.sal.performance.service.OrderHandleService;
import cn.mirevo.crm.sal.performance.service.OrderPerformanceDetailService;
import cn.mirevo.crm.sal.performance.service.PerformanceService;
import cn.mirevo.crm.sal.performance.service.TradeUtilService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds only injected mappers and services plus fixed lookup sets that no method mutates. Every
 * call builds its own lists, so one singleton instance serves all events.
 */
@Service
public class OrderHandleServiceImpl implements OrderHandleService {

    private static final Logger log = LoggerFactory.getLogger(OrderHandleServiceImpl.class);
    @Autowired
    private TRechargeFormMapper tRechargeFormMapper;

    @Autowired
    private CoursePlanMapper coursePlanMapper;

    @Autowired
    private UserScholarBasicInfoMapper userScholarBasicInfoMapper;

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
    private LiveCoursePromotionMapper liveCoursePromotionMapper;

    @Autowired
    private TCustomerDistributeMapper customerDistributeMapper;

    @Autowired
    private LeadsLibMapper leadsLibMapper;

    @Autowired
    private UserParentBasicInfoMapper userParentBasicInfoMapper;

    @Autowired
    private TradeUtilService tradeUtilService;

    @Autowired
    private OrderPerformanceDetailService orderPerformanceDetailService;

    @Autowired
    private TTradeAccountRelMapper tradeAccountRelMapper;

    @Autowired
    private LeadsBindingRecordEsService leadsBindingRecordEsService;

    @Autowired
    private ScrmUserService scrmUserService;

    @Autowired
    private TOrderMapper tOrderMapper;

    @Autowired
    private PerformanceService performanceService;

    @Autowired
    private JyxbPerformanceRateCacheService rateCacheService;

    @Autowired
    private GoodsInfoMapper goodsInfoMapper;

    @Autowired
    private TThirdChannelTradeMapper tThirdChannelTradeMapper;

    /**
     * reason_id values that send a parent-account row to the first branch, which takes its base
     * from payAmount inside the row's ext JSON rather than from the amount column.
     */
    private Set<Integer> commonChargeReasonIds = Sets.newHashSet(2001,2002,2008,2009);

    /**
     * reason_id values handled by the branch that takes the paid amount from the third-channel
     * trade matched by trade_no.
     */
    private Set<Integer> _3PersonTogetherReasonIds = Sets.newHashSet(2007,5006);

    /**
     * reason_id values whose performance depends on the is_course flag and on the pay channel and
     * order type of the linked order.
     */
    private Set<Integer> thirdLiveBuyReasonIds = Sets.newHashSet(6005,6003);

    /**
     * Single reason_id for the change-lesson branch, which counts the absolute amount at the
     * CHANGE_LESSON_BUY rate.
     */
    private Set<Integer> changeLessonBuyReasonIds = Sets.newHashSet(7002);

    /**
     * Register channel labels, matched exactly against TCustomerDistribute.channel. A first charge
     * from one of these becomes TEACHER_PROMOTION_FIRST_CHARGE, and withdrawals from them keep
     * first-charge refunds apart from ordinary ones.
     */
    private Set<String> teacherPromotionChannels = Sets.newHashSet("老师邀请/推荐家长","老师APP内邀请码注册");

    /**
     * Register channel labels that mark channel-promotion customers. Their charges use the
     * PROMOTION rate, and their withdrawals are valued per recharge index.
     */
    private Set<String> promotionChannels = Sets.newHashSet("优学派平板注册");


    /**
     * Every event type is processed here, unlike the listen-record, online-course and listen-card
     * handlers. Rows run one after another with isFixData false, and an exception in one row stops
     * the rest of the batch.
     */
    @Override
    public void dealV3ParentAccount(Long bizId,CanalKafkaData canalKafkaData) {
        log.info("dealV3ParentAccount with bizId={}, canalId={}", bizId, canalKafkaData.getId());
        for (Map<String, String> map : canalKafkaData.getData()) {
            doV3parentAccountBiz(bizId, map, false);
        }
    }

    /**
     * Computes performance for one parent-account row. reason_id picks one of four branches, and a
     * reason_id outside all four sets writes nothing. status sets dealStatus and isValid, the
     * first-charge lookup sets chargeType, and the lead found by parent id supplies mobile, name
     * and the bound user. With isFixData true the detail is still upserted but no posting is sent.
     */
    @Override
    public void doV3parentAccountBiz(Long bizId, Map<String, String> map, boolean isFixData) {
        Integer extType = OrderPerformanceExtType.V3ParentAccount.getType();
        //充值流水的状态可用于判断是否计算业绩
        Integer status = Integer.valueOf(map.get("status"));
        Long id = Long.valueOf(map.get("id"));

        List<PerformanceDto> performanceDtos = Lists.newArrayList();
        // These defaults apply to a status outside 0..3: the row stays PROCESSING and invalid.
        Integer isValid = 0;
        OrderPerformanceDealStatus dealStatus = OrderPerformanceDealStatus.PROCESSING;

        //交易状态：0=待确认 1=处理中 2=失败 3=成功
        switch (status) {
            // Statuses 0 and 3 both count as valid successes. Status 1 stays PROCESSING and status
            // 2 becomes FAILD, and both keep isValid 0.
            case 0:
            case 3:
                isValid = 1;
                dealStatus = OrderPerformanceDealStatus.SUCCESS;
                break;
            case 1:
                dealStatus = OrderPerformanceDealStatus.PROCESSING;
                break;
            case 2:
                dealStatus = OrderPerformanceDealStatus.FAILD;
                break;
            default:
                break;
        }

        Integer reasonId = Integer.valueOf(map.get("reason_id"));
        Long parentId = Long.valueOf(map.get("parent_id"));
        Double amount = Double.valueOf(map.get("amount"));
        String tradeNo = map.get("trade_no");
        String tradeType = map.get("title");
        Long gmtTime = Long.valueOf(map.get("gmt_create"));
        // gmt_create is in epoch seconds; multiplying by 1000 gives the milliseconds Date needs,
        // e.g. 1700000000 becomes 1700000000000.
        Date tradeTime = new Date(gmtTime * 1000);
        String remark = map.get("comment");
        String orderIdStr = map.get("order_id");
        // A blank order_id gives null; only the live-course and change-lesson branches read
        // orderId.
        Long orderId = StringUtils.isNotBlank(orderIdStr) ? Long.valueOf(orderIdStr) : null;

        // performance stays 0.0 unless a branch sets it, so a branch that finds no paid amount
        // still writes a detail with a zero base.
        Double performance = 0.0;
        PerformanceType performanceType = null;
        ChargeType chargeType = ChargeType.OTHER;

        //取收款账户
        List<AccountDto> accountDtos = tradeUtilService.getRechargeAccountTypeByTradeNo(tradeNo);

        // Only the first returned account is used. teacherId comes from the account's id only for
        // REL_ACCOUNT and ORG_REL_ACCOUNT; any other type leaves it null.
        Long accountId = null;
        String accountType = null;
        Long teacherId = null;
        if (CollectionUtils.isNotEmpty(accountDtos)) {
            AccountDto accountDto = accountDtos.get(0);
            accountId = accountDto.getAccountId();
            accountType = accountDto.getAccountType();
            if (JyxbAccountType.REL_ACCOUNT.getType().equals(accountType)) {
                teacherId = accountDto.getId();
            }else if (JyxbAccountType.ORG_REL_ACCOUNT.getType().equals(accountType)) {
                teacherId = accountDto.getId();
            }
        }

        boolean isFirstCharge = false;
        //查询是否是首充
        List<V3ParentAccount> firstCharges = v3ParentAccountMapper.queryFirstChargeRecord(
                Lists.newArrayList(parentId));
        // The parent's first charge record is compared with this row's id: equal means
        // FIRST_CHARGE, otherwise CHAEGE. With no first-charge record, chargeType stays OTHER and
        // isFirstCharge stays false, so the teacher first-charge rate cannot apply.
        if (CollectionUtils.isNotEmpty(firstCharges)){
            Long firstChargeId = firstCharges.get(0).getId();
            if (Objects.equals(firstChargeId,id)){
                isFirstCharge = true;
                chargeType = ChargeType.FIRST_CHARGE;
            }else {
                chargeType = ChargeType.CHAEGE;
            }
        }

        //查询线索引流信息
        LeadsLib leadsLib = leadsLibMapper.queryExtTypeExtValue(String.valueOf(parentId));

        // registerTime is built from gmt_register seconds; a missing parent or register time
        // leaves it null.
        UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectById(parentId);
        Date registerTime = (Objects.nonNull(userParentBasicInfo) && Objects.nonNull(userParentBasicInfo.getGmtRegister())) ?
                new Date(userParentBasicInfo.getGmtRegister() * 1000) : null;
        TCustomerDistribute customerDistribute = null;
        // These defaults apply when no lead matches the parent id: leadsId 0, empty mobile and
        // name, and bindingUserId -1. No distribute lookup happens either, so
        // getPerformanceTypeWhenCharge returns COMMON_CHARGE.
        Long leadsId = 0L;
        String mobile = "";
        String name = "";
        Long bindingUserId = -1L;
        if (Objects.nonNull(leadsLib)) {
            leadsId = leadsLib.getId();
            mobile = leadsLib.getMobile();
            name = leadsLib.getName();
            bindingUserId = leadsLib.getBindingUserId();
            customerDistribute = customerDistributeMapper.selectByMobile(leadsLib.getMobile());
        }
        // registerChannel is only stored on the detail; the branch logic below reads
        // customerDistribute directly.
        String registerChannel = (Objects.nonNull(customerDistribute) && Objects.nonNull(customerDistribute.getChannel())) ?
                customerDistribute.getChannel() : "";
        List<OrderPerformanceDetail> orderPerformanceDetailList = Lists.newArrayList();

        if (commonChargeReasonIds.contains(reasonId)) {
            //普通充值统计用户充值（余额）的实付金额，不算赠送金额
            String extStr = map.get("ext");
            JSONObject jsonObject = JSONObject.parseObject(extStr);
            // A missing ext or payAmount keeps performance at 0.0, and the detail is still written
            // with zero performance.
            if (Objects.nonNull(jsonObject)) {
                Double payAmount = jsonObject.getDouble("payAmount");
                if (Objects.nonNull(payAmount)) {
                    performance = payAmount;
                }
            }
            performanceType = getPerformanceTypeWhenCharge(isFirstCharge, customerDistribute);
            // Amounts become fixed-point values with four decimals: amount 12.5 becomes 125000.
            // longValue truncates toward zero, so anything under 0.0001 is dropped.
            Long changeAmount = new Double(amount * 10000).longValue();
            Long performanceAmount = new Double(performance * 10000).longValue();
            // The common-charge rate is the default. The two checks below replace it for promotion
            // charges and teacher-promotion first charges, matching the type chosen by
            // getPerformanceTypeWhenCharge.
            Double performanceRate = rateCacheService.getRateByTime(BuyType.COMMON_CHARGE.getType(),
                    ChangeType.CHARGE.getType(), tradeTime);

            //推广渠道使用推广业绩比例
            if (Objects.equals(performanceType, PerformanceType.CHANNEL_PROMOTION_CHARGE) ) {
                performanceRate = rateCacheService.getRateByTime(BuyType.PROMOTION.getType(),
                        ChangeType.CHARGE.getType(), tradeTime);
            }else if (Objects.equals(performanceType, PerformanceType.TEACHER_PROMOTION_FIRST_CHARGE)) {
                //老师推广渠道首充使用老师推广业绩比例
                performanceRate = rateCacheService.getRateByTime(BuyType.TEACHER_PROMOTION.getType(),
                        ChangeType.CHARGE.getType(), tradeTime);
            }
            // Example: performanceAmount 1000000 at rate 0.8 gives 800000; fractional results are
            // truncated.
            Long realPerformanceAmount = new Double(performanceAmount * performanceRate).longValue();
            OrderPerformanceDetail detail = buildOrderPerformanceDetail(bizId, leadsId,dealStatus.getStatus(),
                    isValid, chargeType.getType(), performanceType.getType(), accountId, accountType,
                    id, extType, mobile, name, parentId, tradeNo, tradeTime,
                    tradeType, teacherId, registerChannel, registerTime,
                    remark, bindingUserId,changeAmount, realPerformanceAmount,
                    performanceAmount, performanceRate,null);
            orderPerformanceDetailList.add(detail);

            // Only a lead with a positive bound user gets a posting, and the posting is dated with
            // the current time rather than tradeTime.
            if (Objects.nonNull(leadsLib) && leadsLib.getBindingUserId() != null
                    && leadsLib.getBindingUserId() > 0) {
                PerformanceDto performanceDto = buildPerformanceDto(bizId,
                        leadsLib.getBindingUserId(),new Date(),realPerformanceAmount);
                performanceDtos.add(performanceDto);
            }

        }else if (_3PersonTogetherReasonIds.contains(reasonId)) {
            //根据tradeNo去找，根据pay_amount找业绩

            List<TThirdChannelTrade> thirdChannelTradeList = tThirdChannelTradeMapper
                    .getThirdChannelTradeList(Lists.newArrayList(Long.valueOf(tradeNo)));
            // If no third-channel trade matches trade_no, the call ends: no detail is written and
            // nothing is posted. trade_no must parse as a long for the lookup above.
            if (CollectionUtils.isEmpty(thirdChannelTradeList)){
                log.info("thirdChannelTradeList is empty, id = {}", id);
                return;
            }
            // accountType is forced to BALANCE, overriding the recharge-account lookup, while
            // accountId and teacherId from that lookup are kept.
            accountType = JyxbAccountType.BALANCE.getType();
            // Only the first listed trade counts, and its payAmount is divided by 100, e.g. 9900
            // becomes 99.0.
            performance = thirdChannelTradeList.get(0).getPayAmount() * 1.0 / 100;

            // Type and rate selection match the first branch; only the source of the performance
            // base differs.
            performanceType = getPerformanceTypeWhenCharge(isFirstCharge, customerDistribute);
            Long changeAmount = new Double(amount * 10000).longValue();
            Long performanceAmount = new Double(performance * 10000).longValue();
            Double performanceRate = rateCacheService.getRateByTime(BuyType.COMMON_CHARGE.getType(),
                    ChangeType.CHARGE.getType(), tradeTime);

            //推广渠道使用推广业绩比例
            if (Objects.equals(performanceType, PerformanceType.CHANNEL_PROMOTION_CHARGE) ) {
                performanceRate = rateCacheService.getRateByTime(BuyType.PROMOTION.getType(),
                        ChangeType.CHARGE.getType(), tradeTime);
            }else if (Objects.equals(performanceType, PerformanceType.TEACHER_PROMOTION_FIRST_CHARGE)) {
                //老师推广渠道首充使用老师推广业绩比例
                performanceRate = rateCacheService.getRateByTime(BuyType.TEACHER_PROMOTION.getType(),
                        ChangeType.CHARGE.getType(), tradeTime);
            }
            Long realPerformanceAmount = new Double(performanceAmount * performanceRate).longValue();
            OrderPerformanceDetail detail = buildOrderPerformanceDetail(bizId, leadsId,dealStatus.getStatus(),
                    isValid, chargeType.getType(), performanceType.getType(), accountId, accountType,
                    id, extType, mobile, name, parentId, tradeNo, tradeTime,
                    tradeType, teacherId, registerChannel, registerTime,
                    remark, bindingUserId,changeAmount, realPerformanceAmount,
                    performanceAmount, performanceRate,null);
            orderPerformanceDetailList.add(detail);

            if (Objects.nonNull(leadsLib) && leadsLib.getBindingUserId() != null
                    && leadsLib.getBindingUserId() > 0) {
                PerformanceDto performanceDto = buildPerformanceDto(bizId,
                        leadsLib.getBindingUserId(),new Date(),realPerformanceAmount);
                performanceDtos.add(performanceDto);
            }

        }else if (thirdLiveBuyReasonIds.contains(reasonId)) {
            //直播课购买(第三方) 6005，直播大班课购买(第三方)6003，remark=goods_info表的goods_name

            String isCourse = map.get("is_course");
            // Only rows flagged is_course=1 get a base, the absolute amount; other rows keep 0.0.
            if (StringUtils.equals(isCourse, "1")) {
                performance = Math.abs(amount);
            }
            // chargeType is forced to OTHER even when the lookup above found a first charge.
            chargeType = ChargeType.OTHER;

            String goodIdsStr = map.get("biz_id");
            // biz_id holds a goods id here. When present, the remark becomes the goods name, or
            // empty if no goods row is found.
            if (StringUtils.isNotBlank(goodIdsStr)) {
                Long goodId = Long.valueOf(goodIdsStr);
                GoodsInfo goodsInfo = goodsInfoMapper.selectById(goodId);
                remark = Objects.nonNull(goodsInfo) ? goodsInfo.getGoodsName() : "";
            }

            performanceType = PerformanceType.COMMON_CHARGE;
            // The LIVE_LESSON_BUY rate is used whatever the register channel is.
            Double performanceRate = rateCacheService.getRateByTime(BuyType.LIVE_LESSON_BUY.getType(),
                    ChangeType.CHARGE.getType(), tradeTime);

            //需根据order_id去查找支付方式选择表
            TOrder tOrder = tOrderMapper.queryByOrderId(orderId);
            // Without a matching order, the row keeps the recharge-lookup account data and the
            // isValid set from status.
            if (Objects.nonNull(tOrder)) {
                PayChannelType payChannelType = PayChannelType.getByKey(tOrder.getPayChannel());

                if (payChannelType != null){
                    // RELATION and BALANCE zero the performance base and mark the detail invalid.
                    // Any other channel keeps the base but zeroes amount, so changeAmount becomes
                    // 0.
                    switch (payChannelType) {
                        case RELATION:
                            //专属余额，tradeType=直播课购买-专属余额，teacherId取ext中的rel_account_peer_id
                            accountType = JyxbAccountType.REL_ACCOUNT.getType();
                            String ext = tOrder.getExt();
                            // teacherId is read from rel_account_peer_id in the order's ext JSON,
                            // and ext that parses to null gives null. The same string is parsed
                            // twice.
                            teacherId = JSONObject.parseObject(ext) != null ? JSONObject.parseObject(ext)
                                    .getLong("rel_account_peer_id"): null;
                            tradeType = "直播课购买-专属余额";
                            performance = 0.0;
                            isValid = 0;
                            break;
                        case BALANCE:
                            accountType = JyxbAccountType.BALANCE.getType();
                            tradeType = "直播课购买-余额";
                            performance = 0.0;
                            isValid = 0;
                            break;
                        default:
                            amount = 0.0;
                            accountType = "";
                            tradeType = "直播课购买-三方";
                            break;
                        }
                }


                // A GIFT order is recorded but marked invalid, whatever the pay channel and status
                // said. Unknown order types leave isValid unchanged.
                OrderType orderType = OrderType.typeOf(tOrder.getOrderType());
                if (Objects.nonNull(orderType)) {
                    switch (orderType) {
                        case GIFT:
                            //赠品购买赠课
                            isValid = 0;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Because amount may have been zeroed above, changeAmount can be 0 while
            // performanceAmount is not.
            Long changeAmount = new Double(amount * 10000).longValue();
            Long performanceAmount = new Double(performance * 10000).longValue();
            Long realPerformanceAmount = new Double(performanceAmount * performanceRate).longValue();

            OrderPerformanceDetail detail = buildOrderPerformanceDetail(bizId, leadsId,dealStatus.getStatus(),
                    isValid, chargeType.getType(), performanceType.getType(), accountId, accountType,
                    id, extType, mobile, name, parentId, tradeNo, tradeTime,
                    tradeType, teacherId, registerChannel, registerTime,
                    remark, bindingUserId, changeAmount,realPerformanceAmount, performanceAmount,
                    performanceRate,null);
            orderPerformanceDetailList.add(detail);

            // The posting does not look at isValid: a GIFT order still posts its computed amount,
            // while RELATION or BALANCE post 0.
            if (Objects.nonNull(leadsLib) && leadsLib.getBindingUserId() != null
                    && leadsLib.getBindingUserId() > 0) {
                PerformanceDto performanceDto = buildPerformanceDto(bizId,leadsLib.getBindingUserId(),
                        new Date(),realPerformanceAmount);
                performanceDtos.add(performanceDto);
            }
        }else if (changeLessonBuyReasonIds.contains(reasonId)) {
            // Change-lesson purchases always count the absolute amount at the CHANGE_LESSON_BUY
            // rate, whatever the pay channel; the title column becomes the remark.
            performance = Math.abs(amount);
            performanceType = PerformanceType.CHANGE_LESSON_BUY;
            chargeType = ChargeType.OTHER;
            remark = map.get("title");
            //需根据order_id去查找支付方式选择表
            TOrder tOrder = tOrderMapper.queryByOrderId(orderId);
            if (Objects.nonNull(tOrder)) {
                PayChannelType payChannelType = PayChannelType.getByKey(tOrder.getPayChannel());
                if (payChannelType != null){
                    // Here the pay channel only changes account type, account id, teacher and
                    // trade label. Unlike the live-course branch, nothing is zeroed and isValid
                    // stays as set from status.
                    switch (payChannelType) {
                        case RELATION:
                            //专属余额：从 t_order 的 ext 字段取 course_change_param，
                            // 用其中第一个 accountId 查出专属老师userId
                            accountType = JyxbAccountType.REL_ACCOUNT.getType();
                            String ext = tOrder.getExt();
                            // course_change_param is a JSON array string. Only the first element's
                            // accountId is used, and the teacher is resolved from parent id, that
                            // account id and REL_ACCOUNT.
                            String courseChangeParam = JSONObject.parseObject(ext).getString("course_change_param");
                            if (StringUtils.isNotBlank(courseChangeParam)) {
                                JSONArray array = JSONArray.parseArray(courseChangeParam);
                                if (array != null && array.size() > 0) {
                                    accountId = array.getJSONObject(0).getLong("accountId");
                                    teacherId = tradeUtilService.getPeerIdByAccountIdAndAccountType(parentId, accountId,accountType);
                                }
                            }
                            tradeType = "课程购买-专属余额";
                            break;
                        case BALANCE:
                            accountType = JyxbAccountType.BALANCE.getType();
                            tradeType = "课程购买-余额";
                            break;
                        default:
                            accountType = "";
                            tradeType = "课程购买-三方";
                            break;
                    }
                }
            }
            Long changeAmount = new Double(amount * 10000).longValue();
            Long performanceAmount = new Double(performance * 10000).longValue();
            Double performanceRate = rateCacheService.getRateByTime(BuyType.CHANGE_LESSON_BUY.getType(),
                    ChangeType.CHARGE.getType(), tradeTime);
            Long realPerformanceAmount = new Double(performanceAmount * performanceRate).longValue();
            OrderPerformanceDetail detail = buildOrderPerformanceDetail(bizId, leadsId,dealStatus.getStatus(), isValid,
                    chargeType.getType(), performanceType.getType(), accountId, accountType,
                    id, extType, mobile, name, parentId, tradeNo, tradeTime,
                    tradeType, teacherId, registerChannel, registerTime,
                    remark,bindingUserId, changeAmount,realPerformanceAmount, performanceAmount,
                    performanceRate,null);
            orderPerformanceDetailList.add(detail);

            if (Objects.nonNull(leadsLib) && leadsLib.getBindingUserId() != null
                    && leadsLib.getBindingUserId() > 0) {
                PerformanceDto performanceDto = buildPerformanceDto(bizId,leadsLib.getBindingUserId(),
                        new Date(),realPerformanceAmount);
                performanceDtos.add(performanceDto);
            }
        }

        // Details are upserted before any posting is sent, and isFixData holds back only the
        // posting. A fix run therefore rewrites details without sending postings.
        if (CollectionUtils.isNotEmpty(orderPerformanceDetailList)) {
            orderPerformanceDetailService.insertOrUpdate(orderPerformanceDetailList);
        }
        if (CollectionUtils.isNotEmpty(performanceDtos) && !isFixData) {
            performanceService.handlePerformance(performanceDtos);
        }
    }

    /**
     * Copies the arguments into a new detail entity. belongUserId fills both the belonging user
     * and the changed user, and accountId is stored as text. A null extId2 becomes 0, and create
     * and update time share one current timestamp. Amounts are stored as given, so callers pass
     * them already scaled by 10000 and signed.
     */
    private OrderPerformanceDetail buildOrderPerformanceDetail(Long bizId, Long leadsId, Integer status, Integer isValid,
                                                               Integer chargeType, Integer performanceType,
                                                               Long accountId, String accountType, Long extId, Integer extType,
                                                               String mobile, String nickName, Long parentId,
                                                               String tradeNo, Date tradeTime, String tradeType,
                                                               Long teacherId, String registerChannel, Date registerTime,
                                                               String remark, Long belongUserId, Long changeAmount,
                                                               Long realPerformanceAmount, Long performanceAmount,
                                                               Double performanceRate, Long extId2) {
        OrderPerformanceDetail detail = new OrderPerformanceDetail();
        detail.setBizId(bizId);
        detail.setLeadsId(leadsId);
        detail.setStatus(status);
        detail.setAccountId(accountId != null ? accountId.toString() : null);
        detail.setAccountType(accountType);
        detail.setBelongUserId(belongUserId);
        detail.setChangedUserId(belongUserId);
        detail.setChangeAmount(changeAmount);
        detail.setChargeType(chargeType);
        detail.setExtId(extId);
        detail.setExtId2(extId2 != null ?extId2 : 0L);
        detail.setExtType(extType);
        detail.setIsValid(isValid);
        detail.setMobile(mobile);
        detail.setNickName(nickName);
        detail.setParentId(parentId);
        detail.setRemark(remark);
        detail.setPerformanceRate(performanceRate);
        detail.setPerformanceType(performanceType);
        detail.setRealPerformanceAmount(realPerformanceAmount);
        detail.setPerformanceAmount(performanceAmount);
        detail.setRegisterChannel(registerChannel);
        detail.setRegisterTime(registerTime);
        detail.setTeacherId(teacherId);
        detail.setTradeNo(tradeNo);
        detail.setTradeTime(tradeTime);
        detail.setTradeType(tradeType);

        Date curDate = new Date();
        detail.setCreateTime(curDate);
        detail.setUpdateTime(curDate);
        log.info("buildOrderPerformanceDetail with tradeNo={}, tradeTime={}",tradeNo, tradeTime);
        return detail;
    }



    /**
     * Returns COMMON_CHARGE unless a distribute record exists. A promotion channel gives
     * CHANNEL_PROMOTION_CHARGE, and a first charge from a teacher channel gives
     * TEACHER_PROMOTION_FIRST_CHARGE. The teacher check runs last, so it would win for a channel
     * in both sets; the two sets as defined share no label.
     */
    private PerformanceType getPerformanceTypeWhenCharge(boolean isFirstCharge, TCustomerDistribute customerDistribute) {
        PerformanceType performanceType = PerformanceType.COMMON_CHARGE;
        if (Objects.nonNull(customerDistribute)) {
            if (promotionChannels.contains(customerDistribute.getChannel())) {
                performanceType = PerformanceType.CHANNEL_PROMOTION_CHARGE;
            }
            if (isFirstCharge && teacherPromotionChannels.contains(customerDistribute.getChannel())) {
                performanceType = PerformanceType.TEACHER_PROMOTION_FIRST_CHARGE;
            }
        }
        return performanceType;
    }

    /**
     * Rows are handled one by one with isFixData false; an exception in one row stops the rest of
     * the batch.
     */
    @Override
    public void dealLessonListenRecord(Long bizId,CanalKafkaData canalKafkaData) {
        log.info("dealLessonListenRecord with bizId={}, canalId={}", bizId,canalKafkaData.getId());
        if (!Objects.equals(canalKafkaData.getType(), "UPDATE")) {
            //只处理UPDATE事件
            return;
        }
        for (Map<String, String> map : canalKafkaData.getData()) {
            doLessonListenRecordBiz(bizId,map,false);
        }
    }

    /**
     * Records one finished, paid small-class lesson row as LESSON_CONSUME performance. The row
     * must pass the status, course-type and pay gates and must resolve to a parent and a lead; any
     * miss logs and returns without writing. A posting goes out when the lead is a personal type
     * with a bound user.
     */
    @Override
    public void doLessonListenRecordBiz(Long bizId, Map<String, String> map, boolean isFixData) {
        List<PerformanceDto> performanceDtos = Lists.newArrayList();
        Integer extType = OrderPerformanceExtType.LessonListenRecord.getType();
        int isValid = NumberUtils.INTEGER_ONE;
        int dealStatus = OrderPerformanceDealStatus.SUCCESS.getStatus();
        int chargeType = ChargeType.OTHER.getType();
        int performanceType = PerformanceType.LESSON_CONSUME.getType();
        Long extId = Long.parseLong(map.get("id"));
        //判断pay_status=1  表示完成支付
        Integer payStatus = Integer.parseInt(map.get("pay_status"));
        //course_type=team-class表示小班课
        String courseType = map.get("course_type");
        String status = map.get("status");
        log.info("less_listen_record.id={},status={},payStatus={},courseType={}", extId, status, payStatus, courseType);
        // The gates run in the order status, course type, pay status. id and pay_status are parsed
        // before them, so a blank value throws instead of returning.
        if (!StringUtils.equals(status, "finish")) {
            log.warn("less_listen_record.id={},status={}不为finish", extId, status);
            return;
        }
        if (!StringUtils.equals(courseType, "team-class")) {
            log.warn("less_listen_record.id={},courseType={}不为team-class", extId, status);
            return;
        }

        if (!NumberUtils.INTEGER_ONE.equals(payStatus)) {
            log.warn("less_listen_record.id={},payStatus={}不为已支付", extId, payStatus);
            return;
        }
        //student_id是学生id,对应的userParentBasicInfo表找到
        Long parentId = Long.parseLong(map.get("student_id"));
        UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectById(parentId);
        if (Objects.isNull(userParentBasicInfo)) {
            log.warn("根据parentId:{}在user_parent_basic_info表中未查询到记录", parentId);
            return;
        }
        //根据手机号找到线索
        String mobile = userParentBasicInfo.getMobile();
        // The lead is found by the parent's mobile here, whereas the charge handler looks it up by
        // parent id.
        LeadsLib leadsLib = leadsLibMapper.queryByPhone(mobile);
        if (leadsLib == null) {
            log.warn("dealV3OnlineCourse,根据mobile={}在leads_lib中未查询到记录", mobile);
            return;
        }
        String nickName = leadsLib.getName();
        String registerChannel = "";
        //注册渠道根据手机号在customer_distribute找到
        TCustomerDistribute customerDistribute = customerDistributeMapper.selectByMobile(mobile);
        if (Objects.nonNull(customerDistribute)) {
            registerChannel = customerDistribute.getChannel();
        }
//        扣费金额=订单金额total_fee + parent承担的手续费deal_charge
        Double totalFee = Double.valueOf(map.get("total_fee"));
        Double dealCharge = Double.valueOf(map.get("deal_charge"));
        // Example: total_fee 48.0 plus deal_charge 2.0 gives waste 50.0. A sum of 0 or less means
        // nothing was charged, and the row is dropped.
        Double waste = totalFee + dealCharge;
        if (waste <= 0) {
            log.warn("less_listen_record.id={},total_fee={},deal_charge={}之和小于等于0,放弃处理", extId, totalFee, dealCharge);
            return;
        }
        String ext = map.get("ext");
        Double excludeWaste = 0.0;
        Set<Long> rechargeFormIds = Sets.newHashSet();
        // Every write_off entry adds its recharge form id, but only gift and platform amounts add
        // to excludeWaste. An ext that parses to null leaves the id set empty and excludeWaste at
        // 0.
        if (StringUtils.isNotBlank(ext)) {
            ExtDto extDto = JSON.parseObject(ext, ExtDto.class);
            if (Objects.nonNull(extDto)) {
                List<WriteOffDto> writeOfList = JSON.parseArray(extDto.getWrite_off(), WriteOffDto.class);
                if (CollectionUtils.isNotEmpty(writeOfList)) {
                    //抵扣流水
                    rechargeFormIds = writeOfList.stream().map(WriteOffDto::getRechargeFormId).collect(Collectors.toSet());
                    writeOfList = writeOfList.stream().filter(e -> AmountType.GIFT_AMOUNT.getType().equals(e.getAmountType())
                            || AmountType.PLATFORM_AMOUNT.getType().equals(e.getAmountType())).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(writeOfList)) {
//                        扣费待返还金额=write_off里赠送金额与平台金额相加，再除以100
                        excludeWaste = writeOfList.stream().mapToDouble(WriteOffDto::getAmount).sum() / 100;
                    }
                }
            }
        }
        // end_time seconds become the trade time, which drives both the rate lookup and the
        // posting date.
        Date tradeTime = new Date(Long.parseLong(map.get("end_time")) * 1000);
        Double performanceRate = rateCacheService.getRateByTime(BuyType.COMMON_CHARGE.getType(),
                ChangeType.CONSUME.getType(), tradeTime);
        // Example with waste 50.0, gift write-offs of 1000 (so excludeWaste 10.0) and rate 0.5:
        // changeAmount -500000, performanceAmount 600000, realPerformanceAmount 300000. The real
        // amount is truncated from the unrounded product, not derived from performanceAmount.
        Long changeAmount = new Double(-waste * 10000).longValue();
        Long performanceAmount = new Double((waste + excludeWaste) * 10000).longValue();
        Long realPerformanceAmount = new Double((waste + excludeWaste) * 10000 * performanceRate).longValue();
        Date registerTime = null;
        // A register time of 0 or less is treated as absent.
        if (userParentBasicInfo.getGmtRegister() != null && userParentBasicInfo.getGmtRegister() > 0) {
            registerTime = new Date(userParentBasicInfo.getGmtRegister() * 1000);
        }
        String tradeNo = "";
        String tradeType = "临时小班课辅导";
        String remark = "";
        Long scholarId = 0L;
        // teacher_id supplies the remark (the teacher's nickname) and the teacherId used for
        // REL_ACCOUNT deductions; a blank value leaves scholarId 0.
        if (StringUtils.isNotBlank(map.get("teacher_id"))){
            scholarId = Long.parseLong(map.get("teacher_id"));
            UserScholarBasicInfo userScholarBasicInfo = userScholarBasicInfoMapper.selectById(scholarId);
            if (userScholarBasicInfo != null) {
                remark = userScholarBasicInfo.getNickName();
            }
        }
        //在v3_parent_account表中根据parentId和less_listen_record.id找到小班课的trade_no
        V3ParentAccount v3ParentAccount = v3ParentAccountMapper.selectByParentIdExecReasonIdAndCourseType(parentId, extId, 1, CourseType.TEAM_CLASS.getCode());
        if (v3ParentAccount != null) {
            tradeNo = v3ParentAccount.getTradeNo();
        }
        Long leadsId = leadsLib.getId();
        Long belongUserId = -1L;
        log.info("dealLessonListenRecord,leadsId:{},customerType:{}", leadsId, leadsLib.getCustomerType());
        // Only personal lead types carry a belonging user. Other types keep -1, which is stored on
        // the detail and also skips the posting.
        if (LeadsType.personalLeadsTypes().contains(leadsLib.getCustomerType())) {
            belongUserId = leadsLib.getBindingUserId();
        }
        // The first recharge form returned sets account id and type. teacherId is set only for
        // REL_ACCOUNT and otherwise stays 0.
        List<TRechargeForm> tRechargeForms = tRechargeFormMapper.selectByIds(rechargeFormIds);
        Long accountId = 0L;
        String accountType = "";
        Long teacherId = 0L;
        if (CollectionUtils.isNotEmpty(tRechargeForms)) {
            TRechargeForm tRechargeForm = tRechargeForms.get(0);
            accountId = tRechargeForm.getAccountId();
            accountType = tRechargeForm.getAccountType();
            if (JyxbAccountType.REL_ACCOUNT.getType().equals(accountType)) {
                teacherId = scholarId;
            }
        }
        OrderPerformanceDetail orderPerformanceDetail = buildOrderPerformanceDetail(bizId, leadsId, dealStatus, isValid,
                chargeType, performanceType, accountId, accountType, extId, extType, mobile, nickName, parentId, tradeNo, tradeTime,
                tradeType, teacherId, registerChannel, registerTime, remark, belongUserId, changeAmount,
                realPerformanceAmount, performanceAmount, performanceRate,null);

        orderPerformanceDetailService.insertOrUpdate(Lists.newArrayList(orderPerformanceDetail));
//        给用户增加业绩
        log.info("dealLessonListenRecord,leadsId:{},extId:{},belongUserId:{}", leadsId, extId, belongUserId);
        // The posting is dated with tradeTime, unlike the charge handler, which uses the current
        // time.
        if (belongUserId > 0) {
            PerformanceDto performanceDto = buildPerformanceDto(bizId, belongUserId, tradeTime, realPerformanceAmount);
            performanceDtos.add(performanceDto);

        }
        // isFixData is not checked in this method, so fix runs send postings too.
        if (CollectionUtils.isNotEmpty(performanceDtos)) {
            performanceService.handlePerformance(performanceDtos);
        }
    }

    /**
     * Same dispatch as dealLessonListenRecord, applied to online-course rows.
     */
    @Override
    public void dealV3OnlineCourse(Long bizId,CanalKafkaData canalKafkaData) {
        log.info("dealV3OnlineCourse with bizId={}, canalId={}", bizId, canalKafkaData.getId());
        if (!Objects.equals(canalKafkaData.getType(), "UPDATE")) {
            //只处理UPDATE事件
            return;
        }
        for (Map<String, String> map : canalKafkaData.getData()) {
           doV3OnlineCourseBiz(bizId,map,false);
        }

    }

    /**
     * Records one ended one-to-one lesson row as LESSON_CONSUME performance. It follows the
     * small-class handler's lead, write-off and account rules, but takes the charge from
     * parent_pay and parent_deal_charge and the trade number from the row itself.
     */
    @Override
    public void doV3OnlineCourseBiz(Long bizId,Map<String, String> map,boolean isFixData) {
        List<PerformanceDto> performanceDtos = Lists.newArrayList();
        Integer extType = OrderPerformanceExtType.V3OnlineCourse.getType();
        int isValid = NumberUtils.INTEGER_ONE;
        int dealStatus = OrderPerformanceDealStatus.SUCCESS.getStatus();
        int chargeType = ChargeType.OTHER.getType();
        int performanceType = PerformanceType.LESSON_CONSUME.getType();
        Long extId = Long.parseLong(map.get("id"));
        //状态小于4不处理，增量同步只处理状态4
        int status = Integer.parseInt(map.get("status"));
        log.info("v3_online_course.id={}, status={}", extId, status);
        // Status below 4 is always skipped. Incremental events accept only status 4, while a fix
        // run with isFixData true also accepts higher statuses.
        if (status < 4) {
            log.warn("v3_online_course.id={}状态为:{},放弃处理", extId, status);
            return;
        }
        if (!isFixData && status != 4) {
            log.warn("增量同步数据v3_online_course.id={}状态为:{},放弃处理", extId, status);
            return;
        }
        //parent_id是学生id,对应的userParentBasicInfo表找到
        Long parentId = Long.parseLong(map.get("parent_id"));
        UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectById(parentId);
        if (Objects.isNull(userParentBasicInfo)) {
            log.warn("根据parentId:{}在user_parent_basic_info表中未查询到记录", parentId);
            return;
        }
        //根据手机号找到线索
        String mobile = userParentBasicInfo.getMobile();
        LeadsLib leadsLib = leadsLibMapper.queryByPhone(mobile);
        if (leadsLib == null) {
            log.warn("dealV3OnlineCourse,根据mobile={}在leads_lib中未查询到记录", mobile);
            return;
        }
        String nickName = leadsLib.getName();
        String registerChannel = "";
        //注册渠道根据手机号在customer_distribute找到
        TCustomerDistribute customerDistribute = customerDistributeMapper.selectByMobile(mobile);
        if (Objects.nonNull(customerDistribute)) {
            registerChannel = customerDistribute.getChannel();
        }
        //parent_pay表示家长承担的费用，取绝对值
        Double parentPay = 0.0;
        // Both parts are taken as absolute values, so a negative column still counts as a charge,
        // and blank columns count as 0. Example: parent_pay -40 and parent_deal_charge 1.5 give
        // waste 41.5.
        if (StringUtils.isNotBlank(map.get("parent_pay"))) {
            parentPay = Math.abs(Double.parseDouble(map.get("parent_pay")));
        }

//       parent_deal_charge家长承担的手续费，取绝对值
        Double parentDealCharge = 0.0;
        if (StringUtils.isNotBlank(map.get("parent_deal_charge"))) {
            parentDealCharge = Math.abs(Double.parseDouble(map.get("parent_deal_charge")));
        }

//        扣费金额=parent_pay + parent_deal_charge
        if (parentPay + parentDealCharge <= 0) {
            log.warn("dealV3OnlineCourse,parentPay:{}加parentDealCharge:{}小于等于0", parentPay, parentDealCharge);
            return;
        }
        Double waste = parentPay + parentDealCharge;
        String ext = map.get("ext");
        Double excludeWaste = 0.0;
        Set<Long> rechargeFormIds = Sets.newHashSet();
        if (StringUtils.isNotBlank(ext)) {
            ExtDto extDto = JSON.parseObject(ext, ExtDto.class);
            if (Objects.nonNull(extDto)) {
                List<WriteOffDto> writeOfList = JSON.parseArray(extDto.getWrite_off(), WriteOffDto.class);
                if (CollectionUtils.isNotEmpty(writeOfList)) {
                    //抵扣流水
                    rechargeFormIds = writeOfList.stream().map(WriteOffDto::getRechargeFormId).collect(Collectors.toSet());
                    writeOfList = writeOfList.stream().filter(e -> AmountType.GIFT_AMOUNT.getType().equals(e.getAmountType())
                            || AmountType.PLATFORM_AMOUNT.getType().equals(e.getAmountType())).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(writeOfList)) {
//                        扣费待返还金额=write_off里赠送金额与平台金额相加，再除以100
                        excludeWaste = writeOfList.stream().mapToDouble(WriteOffDto::getAmount).sum() / 100;
                    }
                }
            }
        }
        Date tradeTime = new Date(Long.parseLong(map.get("gmt_end")) * 1000);
        double performanceRate = rateCacheService.getRateByTime(BuyType.COMMON_CHARGE.getType(),
                ChangeType.CONSUME.getType(), tradeTime);
        Long changeAmount = new Double(-waste * 10000).longValue();
        // Example with waste 41.5, no write-offs and rate 0.6: changeAmount -415000,
        // performanceAmount 415000, realPerformanceAmount 249000.
        Long performanceAmount = new Double((waste + excludeWaste) * 10000).longValue();
        Long realPerformanceAmount = new Double((waste + excludeWaste) * 10000 * performanceRate).longValue();
        Date registerTime = null;
        if (userParentBasicInfo.getGmtRegister() != null && userParentBasicInfo.getGmtRegister() > 0) {
//        注册时间=user_parent_basic_info中的gmt_register
            registerTime = new Date(userParentBasicInfo.getGmtRegister() * 1000);
        }
        String tradeNo = map.get("trade_no");
        String tradeType = "1V1辅导";
        String remark = "";
        Long scholarId = 0L;
        if (StringUtils.isNotBlank(map.get("scholar_id"))){
            scholarId = Long.parseLong(map.get("scholar_id"));
        }
        // The nickname lookup runs only for a positive scholar id.
        if (scholarId > 0L){
            UserScholarBasicInfo userScholarBasicInfo = userScholarBasicInfoMapper.selectById(scholarId);
            if (userScholarBasicInfo != null) {
                remark = userScholarBasicInfo.getNickName();
            }
        }
        // A blank trade_no is stored as an empty string.
        if (StringUtils.isBlank(tradeNo)) tradeNo = "";
        Long leadsId = leadsLib.getId();
        Long belongUserId = -1L;
        log.info("dealV3OnlineCourse,leadsId:{},customerType:{}", leadsId, leadsLib.getCustomerType());
        if (LeadsType.personalLeadsTypes().contains(leadsLib.getCustomerType())) {
            belongUserId = leadsLib.getBindingUserId();
        }
        List<TRechargeForm> tRechargeForms = tRechargeFormMapper.selectByIds(rechargeFormIds);
        Long accountId = 0L;
        String accountType = "";
        Long teacherId = 0L;
        if (CollectionUtils.isNotEmpty(tRechargeForms)) {
            TRechargeForm tRechargeForm = tRechargeForms.get(0);
            accountId = tRechargeForm.getAccountId();
            accountType = tRechargeForm.getAccountType();
            if (JyxbAccountType.REL_ACCOUNT.getType().equals(accountType)) {
                teacherId = scholarId;
            }
        }
        OrderPerformanceDetail orderPerformanceDetail = buildOrderPerformanceDetail(bizId, leadsId, dealStatus,
                isValid, chargeType, performanceType, accountId, accountType, extId,
                extType, mobile, nickName, parentId, tradeNo, tradeTime, tradeType,
                teacherId, registerChannel, registerTime, remark, belongUserId,
                changeAmount, realPerformanceAmount, performanceAmount, performanceRate,null);
        orderPerformanceDetailService.insertOrUpdate(Lists.newArrayList(orderPerformanceDetail));
//        给用户增加业绩
        log.info("dealV3OnlineCourse,leadsId:{},extId:{},belongUserId:{}", leadsId, extId, belongUserId);
        if (belongUserId > 0) {
            PerformanceDto performanceDto = buildPerformanceDto(bizId, belongUserId, tradeTime, realPerformanceAmount);
            performanceDtos.add(performanceDto);
        }
        // isFixData only widened the status gate above; the posting is sent on fix runs as well.
        if (CollectionUtils.isNotEmpty(performanceDtos)) {
            performanceService.handlePerformance(performanceDtos);
        }
    }

    /**
     * Same UPDATE-only dispatch, applied to listen-card rows.
     */
    @Override
    public void dealCourseListenCard(Long bizId,CanalKafkaData canalKafkaData) {
        log.info("dealCourseListenCard with bizId={}, canalId={}", bizId, canalKafkaData.getId());
        if (!Objects.equals(canalKafkaData.getType(), "UPDATE")) {
            //只处理UPDATE事件
            return;
        }
        for (Map<String, String> map : canalKafkaData.getData()) {
            doCourseListenCardBiz(bizId,map,false);
        }
    }

    /**
     * Records a used live-course listen card as LESSON_CONSUME performance, valued at the card's
     * worth adjusted by any granted amount. Besides the lead, it needs a matching live-course
     * promotion record to find the purchase trade number; without one, nothing is written.
     */
    @Override
    public void doCourseListenCardBiz(Long bizId, Map<String, String> map, boolean isFixData) {
        List<PerformanceDto> performanceDtos = Lists.newArrayList();
        Integer extType = OrderPerformanceExtType.CourseListenCard.getType();
        int isValid = NumberUtils.INTEGER_ONE;
        int dealStatus = OrderPerformanceDealStatus.SUCCESS.getStatus();
        int chargeType = ChargeType.OTHER.getType();
        int performanceType = PerformanceType.LESSON_CONSUME.getType();
        // Trade time and rate are computed before the filters, so gmt_consumed must parse even for
        // rows that are then skipped.
        Date tradeTime = new Date(Long.parseLong(map.get("gmt_consumed")) * 1000);
        double performanceRate = rateCacheService.getRateByTime(BuyType.COMMON_CHARGE.getType(),
                ChangeType.CONSUME.getType(), tradeTime);
        Long extId = Long.parseLong(map.get("id"));
        //判断status=used表示已使用
        String status = map.get("status");
        //course_type=live-course表示直播大班课
        String courseType = map.get("course_type");
//        course_type=live-course对应的user_id表示parent_id,user_type=0表示用户(家长),user_type=1表示老师
        Integer userType = Integer.parseInt(map.get("user_type"));
        Long courseId = Long.parseLong(map.get("course_id"));

        log.info("course_listen_ca.id={}, status={}, courseType={}, userType={}", extId, status, courseType, userType);
        // Three filters apply: the card is used, the course type is live-course, and user_type is
        // 0 for a parent. Cards with user_type 1 are skipped.
        if (!"used".equals(status)) {
            log.warn("course_listen_ca.id={},status不等于used", extId);
            return;
        }
        if (!"live-course".equals(courseType)) {
            log.warn("course_listen_ca.id={},courseType不等于live-course", extId);
            return;
        }
        if (!NumberUtils.INTEGER_ZERO.equals(userType)) {
            log.warn("course_listen_ca.id={},userType不等于0", extId);
            return;
        }
        //user_id是学生id,对应的userParentBasicInfo表找到
        Long parentId = Long.parseLong(map.get("user_id"));
        UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectById(parentId);
        if (Objects.isNull(userParentBasicInfo)) {
            log.warn("根据parentId:{}在user_parent_basic_info表中未查询到记录", parentId);
            return;
        }
        //根据手机号找到线索
        String mobile = userParentBasicInfo.getMobile();
        LeadsLib leadsLib = leadsLibMapper.queryByPhone(mobile);
        if (leadsLib == null) {
            log.warn("dealV3OnlineCourse,根据mobile={}在leads_lib中未查询到记录", mobile);
            return;
        }
        String nickName = leadsLib.getName();
        String registerChannel = "";
        //注册渠道根据手机号在customer_distribute找到
        TCustomerDistribute customerDistribute = customerDistributeMapper.selectByMobile(mobile);
        if (Objects.nonNull(customerDistribute)) {
            registerChannel = customerDistribute.getChannel();
        }
        //worth除以100换算为元
        Double worth = Double.parseDouble(map.get("worth")) / 100;
        if (worth <= 0) {
            log.warn("course_listen_card.id={}, worth={}小于等于0放弃处理", extId, worth);
            return;
        }
        Double waste = worth;
        String ext = map.get("ext");
        Double excludeWaste = 0.0;
        Set<Long> rechargeFormIds = Sets.newHashSet();
        if (StringUtils.isNotBlank(ext)) {
            ExtDto extDto = JSON.parseObject(ext, ExtDto.class);
            if (Objects.nonNull(extDto)) {
                String rechargeId = extDto.getRechargeFormId();
                if (StringUtils.isNotBlank(rechargeId)) {
                    // rechargeFormId is a comma-separated id list such as "11,12", and each piece
                    // must parse as a long.
                    String[] rechargeIds = rechargeId.split(",");
                    for (String rid : rechargeIds) {
                        rechargeFormIds.add(Long.parseLong(rid));
                    }
                }
                if (Objects.nonNull(extDto.getGrantAmount())) {
                    // excludeWaste is the negated grant divided by 100, so grantAmount 500 gives
                    // -5.0 and lowers the base. With worth 30.0 that yields performanceAmount
                    // 250000, while changeAmount stays -300000.
                    excludeWaste = -extDto.getGrantAmount().doubleValue() / 100;
                }
            }
        }
        Long changeAmount = new Double(-waste * 10000).longValue();
        Long performanceAmount = new Double((waste + excludeWaste) * 10000).longValue();
        Long realPerformanceAmount = new Double((waste + excludeWaste) * 10000 * performanceRate).longValue();
        Date registerTime = null;
        if (userParentBasicInfo.getGmtRegister() != null && userParentBasicInfo.getGmtRegister() > 0) {
            registerTime = new Date(userParentBasicInfo.getGmtRegister() * 1000);
        }
        String tradeNo = "";
        String tradeType = "直播大班课辅导";
        String remark = "";
        // The course plan supplies the remark title and, for REL_ACCOUNT deductions, the teacher
        // id; a missing plan leaves both at their defaults.
        CoursePlan coursePlan = coursePlanMapper.selectById(courseId);
        if (coursePlan != null) {
            remark = coursePlan.getTitle();
        }
        // This lookup comes after the amounts are computed but before anything is written, so a
        // missing promotion drops the row entirely.
        LiveCoursePromotion liveCoursePromotion = liveCoursePromotionMapper.selectByCourseIdAndStudentId(courseId, parentId, "live_course");
        if (liveCoursePromotion == null) {
            log.warn("course_listen_card,根据courseId:{},courseType:{},parentId:{}未查询到LiveCoursePromotion",
                    courseId, courseType, parentId);
            return;
        }
        // The parent-account row for the promotion's order gives the trade number; if none is
        // found, it stays empty.
        V3ParentAccount v3ParentAccount = v3ParentAccountMapper.selectByParentIdAndOrderId(parentId, liveCoursePromotion.getOrderId());
        if (v3ParentAccount != null) {
            tradeNo = v3ParentAccount.getTradeNo();
        }
        Long leadsId = leadsLib.getId();
        Long belongUserId = -1L;
        log.info("dealCourseListenCard,leadsId:{},customerType:{}", leadsId, leadsLib.getCustomerType());
        if (LeadsType.personalLeadsTypes().contains(leadsLib.getCustomerType())) {
            belongUserId = leadsLib.getBindingUserId();
        }
        List<TRechargeForm> tRechargeForms = tRechargeFormMapper.selectByIds(rechargeFormIds);
        Long accountId = 0L;
        String accountType = "";
        Long teacherId = 0L;
        if (CollectionUtils.isNotEmpty(tRechargeForms)) {
            TRechargeForm tRechargeForm = tRechargeForms.get(0);
            accountId = tRechargeForm.getAccountId();
            accountType = tRechargeForm.getAccountType();
            if (JyxbAccountType.REL_ACCOUNT.getType().equals(accountType)) {
                // getTeacher is unboxed with longValue, so a found plan must carry a teacher value
                // when the account is REL_ACCOUNT.
                teacherId = coursePlan != null ? coursePlan.getTeacher().longValue() : 0L;
            }
        }
        OrderPerformanceDetail orderPerformanceDetail = buildOrderPerformanceDetail(bizId, leadsId, dealStatus, isValid,
                chargeType, performanceType, accountId, accountType, extId, extType, mobile, nickName, parentId, tradeNo,
                tradeTime, tradeType, teacherId, registerChannel, registerTime, remark, belongUserId, changeAmount,
                realPerformanceAmount, performanceAmount, performanceRate,null);
        orderPerformanceDetailService.insertOrUpdate(Lists.newArrayList(orderPerformanceDetail));

        log.info("dealCourseListenCard,leadsId:{},extId:{},belongUserId:{}", leadsId, extId, belongUserId);
        if (belongUserId > 0) {
            PerformanceDto performanceDto = buildPerformanceDto(bizId, belongUserId, tradeTime, realPerformanceAmount);
            performanceDtos.add(performanceDto);
        }
        // isFixData holds back the posting here, as in the charge and refund handlers.
        if (CollectionUtils.isNotEmpty(performanceDtos) && !isFixData) {
            performanceService.handlePerformance(performanceDtos);
        }
    }

    /**
     * Every event type is processed, as for charge rows, and each row goes to doTWithDrawRecordBiz
     * with isFixData false.
     */
    @Override
    public void dealTWithDrawRecord(Long bizId,CanalKafkaData canalKafkaData) {
        log.info("dealTWithDrawRecord with bizId={}, canalId={}", bizId, canalKafkaData.getId());
        for (Map<String, String> map : canalKafkaData.getData()) {
            doTWithDrawRecordBiz(bizId,map,false);
        }
    }

    /**
     * Turns one parent withdrawal row into negative refund performance. The belonging user is
     * re-derived from the lead's binding history at the time of the latest charge. The refunded
     * amount is split by recharge index for promotion-channel customers, and by first charge
     * versus ordinary charge for everyone else. An empty split ends the call without writing.
     */
    @Override
    public void doTWithDrawRecordBiz(Long bizId, Map<String, String> map, boolean isFixData) {
        List<PerformanceDto> performanceDtos = Lists.newArrayList();
        Integer extType = OrderPerformanceExtType.TWithdrawRecord.getType();
//        user_type=0表示家长退款
        String userType = map.get("user_type");
        // Withdrawals whose user_type is not 0 are ignored.
        if (!StringUtils.equals(userType, "0")) {
            return;
        }
        String status = map.get("status");
        Long id = Long.valueOf(map.get("id"));
        Integer isValid = 0;
        String remark = "";
        OrderPerformanceDealStatus dealStatus = OrderPerformanceDealStatus.PROCESSING;
        // The string status sets dealStatus, and only success is valid. Manual and automatic
        // cancellation both become FAILD, with a remark saying which. Unknown statuses stay
        // PROCESSING.
        switch (status) {
            case "success":
                isValid = 1;
                dealStatus = OrderPerformanceDealStatus.SUCCESS;
                break;
            case "apply":
            case "processing":
            case "verify":
                dealStatus = OrderPerformanceDealStatus.PROCESSING;
                break;
            case "failed":
                dealStatus = OrderPerformanceDealStatus.FAILD;
                break;
            case "canceled":
                dealStatus = OrderPerformanceDealStatus.FAILD;
                remark = "手动取消";
                break;
            case "auto_canceled":
                dealStatus = OrderPerformanceDealStatus.FAILD;
                remark = "自动取消";
                break;
            default:
                break;
        }
        Long performanceAmount = 0L;
        PerformanceType performanceType = PerformanceType.COMMON_REFUND;
        Integer chargeType = null;
        Long parentId = Long.valueOf(map.get("user_id"));
        String tradeNo = map.get("trade_no");
        Date tradeTime = null;
        // exec_time is preferred, and create_time is used when exec_time is absent; both are epoch
        // seconds.
        if(Objects.nonNull(map.get("exec_time"))){
            tradeTime = new Date(Long.valueOf(map.get("exec_time")) * 1000);
        }else{
            tradeTime = new Date(Long.valueOf(map.get("create_time")) * 1000);
        }

        String tradeType = "账户退款";
        Long accountId = Long.valueOf(map.get("account_id"));
        String accountType = map.get("account_type");

        //专属老师，通过trade_account_relate关联peerId
        TTradeAccountRel tradeAccountRel = tradeAccountRelMapper.queryByUserIdAndAccountId(parentId, accountId);
        Long teacherId = null;
        // A missing trade-account relation leaves teacherId null.
        if (Objects.nonNull(tradeAccountRel)){
            teacherId = tradeAccountRel.getPeerUserId();
        }

        // The amount column is divided by 100 and then scaled by 10000: 12345 gives 123.45 and
        // changeAmount 1234500. changeAmount and performanceAmount start equal and are negated
        // when stored.
        Double amount = Double.valueOf(map.get("amount")) /100;
        Long changeAmount = Double.valueOf(amount * 10000).longValue();
        performanceAmount = Double.valueOf(amount * 10000).longValue();
        //查询线索
        LeadsLib leadsLib = leadsLibMapper.queryExtTypeExtValue(String.valueOf(parentId));
        TCustomerDistribute customerDistribute = null;
        List<BindingRecordDto> bindingRecordDtoList = Lists.newArrayList();
        Long bindingUserId = null;
        Long leadsId = 0L;
        String mobile = "";
        String name = "";
        if (Objects.nonNull(leadsLib)){
            customerDistribute = customerDistributeMapper.selectByMobile(leadsLib.getMobile());
            // Binding history is fetched only when a lead exists. Without a lead, bindingUserId
            // stays null and no posting is made.
            bindingRecordDtoList = leadsBindingRecordEsService.selectBindingRecordsByLeadsIds(bizId,leadsLib.getId());
            bindingUserId = leadsLib.getBindingUserId();
            leadsId = leadsLib.getId();
            mobile = leadsLib.getMobile();
            name = leadsLib.getName();
        }
        // A distribute record with a null channel gives a null registerChannel. It matches neither
        // channel set and takes the ordinary refund path.
        String registerChannel = Objects.nonNull(customerDistribute) ? customerDistribute.getChannel() : "";
        UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectById(parentId);
        Date registerTime = (Objects.nonNull(userParentBasicInfo) && Objects.nonNull(userParentBasicInfo.getGmtRegister())) ?
                new Date(userParentBasicInfo.getGmtRegister() * 1000) : null;

        //按最近一次充值发生时所在的绑定记录确定业绩归属人
        V3ParentAccount v3ParentAccount = tradeUtilService.queryLatestChargeRecord(parentId,id);
        // Each binding window that strictly contains the charge time, has customer type at least
        // TEMP_LIB and points to a non-deleted user replaces bindingUserId, so the last match in
        // list order wins. An open window ends at today's end. With no match, the lead's current
        // binding user is kept.
        if (CollectionUtils.isNotEmpty(bindingRecordDtoList) && Objects.nonNull(v3ParentAccount)){
            Date chargeHappenTime = new Date(v3ParentAccount.getGmtCreate() * 1000);
            for (BindingRecordDto bindingRecordDto : bindingRecordDtoList){
                Date startTime = bindingRecordDto.getBindingStartTime();
                Date endTime = bindingRecordDto.getBindingEndTime() != null ? bindingRecordDto.getBindingEndTime() :
                        DateUtil.getTodayEndTime();
                if (chargeHappenTime.after(startTime) && chargeHappenTime.before(endTime)
                        && bindingRecordDto.getCustomerType() >= LeadsType.TEMP_LIB.getValue()){
                    Long userId = bindingRecordDto.getToId();
                    UserSimpleInfo userSimpleInfo = scrmUserService.getById(userId);
                    if (Objects.nonNull(userSimpleInfo) && userSimpleInfo.getIsDeleted() == 0){
                        bindingUserId = userSimpleInfo.getId();
                    }
                }
            }
        }
        // This time-based rate is stored on the promotion-channel detail even though that detail's
        // real amount is summed from per-index rates.
        Double performanceRate = rateCacheService.getRateByTime(BuyType.COMMON_CHARGE.getType(),
                ChangeType.REFUND.getType(), tradeTime);
        List<OrderPerformanceDetail> orderPerformanceDetailList = Lists.newArrayList();
        if(promotionChannels.contains(registerChannel)){//渠道推广用户退款按各index的退款金额反算业绩
            // Example: index 1 refunds 100.0 at rate 0.5 and index 2 refunds 50.0 at rate 0.3,
            // giving 500000 + 150000 = 650000, stored as -650000. performanceAmount still comes
            // from the whole withdrawal, not from the indexed sum.
            List<Index2RefundAmountDto> index2RefundAmountList = tradeUtilService.queryRefundAmountEveryIndex(id);

            // An empty index split stops the call, so no detail is upserted for this withdrawal.
            if (CollectionUtils.isEmpty(index2RefundAmountList)){
                log.info("推广渠道退费金额为0,exit,t_withdraw_record id={}",id);
                return;
            }
            performanceType = PerformanceType.CHANNEL_PROMOTION_REFUND;
            Long realPerformanceAmount = 0L;
            //按index2Refund的金额进行退费处理
            for (int i = 0; i < index2RefundAmountList.size();i++){
                Index2RefundAmountDto index2RefundAmountDto = index2RefundAmountList.get(i);
                Long refundAmount = Double.valueOf(index2RefundAmountDto.getRefundAmount() * 10000).longValue();
                //按index取对应的业绩比例
                Double temPerformanceRate = rateCacheService.getRateByIndex(BuyType.PROMOTION.getType(),
                        ChangeType.REFUND.getType(),index2RefundAmountDto.getIndex());
                realPerformanceAmount += new Double(refundAmount * temPerformanceRate).longValue();
            }
            // extId2 1 marks the promotion-channel refund row. The ordinary and teacher
            // first-charge rows use -1 and -2, so rows built for one withdrawal differ in extId2.
            OrderPerformanceDetail detail = buildOrderPerformanceDetail(bizId,leadsId, dealStatus.getStatus(), isValid, chargeType,
                    performanceType.getType(), accountId, accountType, id, extType, mobile, name, parentId,
                    tradeNo, tradeTime, tradeType, teacherId,
                    registerChannel,registerTime, remark,bindingUserId,-changeAmount,
                    -realPerformanceAmount, -performanceAmount, performanceRate,1L);
            orderPerformanceDetailList.add(detail);

            // Refund postings carry the negated real amount and are dated now.
            if (Objects.nonNull(bindingUserId) && bindingUserId > 0) {
                PerformanceDto performanceDto = buildPerformanceDto(bizId,
                        bindingUserId,new Date(),-realPerformanceAmount);
                performanceDtos.add(performanceDto);
            }
        }else {
            //查找退款index包括首付款还是普通的充值
            List<ChargeType2Withdraw> chargeType2WithdrawList = tradeUtilService.queryFirstChargeAndChargeWithdrawAmount(id);

            if (CollectionUtils.isEmpty(chargeType2WithdrawList)){
                log.info("老师推荐首充及普通充值退费金额为0,exit,t_withdraw_record id={}",id);
                return;
            }

            // The helper appends to orderPerformanceDetailList and performanceDtos in place, and
            // may replace the contents of chargeType2WithdrawList.
            collectOrderPerformanceDetail(bizId, map, performanceDtos, extType, id, isValid, remark, dealStatus,
                    chargeType, parentId, tradeNo, tradeTime, tradeType, accountId, accountType, teacherId, amount,
                    changeAmount, customerDistribute, bindingUserId, leadsId, mobile, name, registerChannel,
                    registerTime, performanceRate, orderPerformanceDetailList,chargeType2WithdrawList
                    );
        }

        if (CollectionUtils.isNotEmpty(orderPerformanceDetailList)){
            orderPerformanceDetailService.insertOrUpdate(orderPerformanceDetailList);
        }else {
            log.info("tWithDrawRecord is empty,id={}",id);
        }
        // isFixData holds back only the posting; details were already upserted above.
        if (CollectionUtils.isNotEmpty(performanceDtos) && !isFixData) {
            performanceService.handlePerformance(performanceDtos);
        }
    }

    /**
     * Builds refund details from the first-charge and ordinary-charge withdrawal amounts.
     * Customers outside the teacher-promotion channels get one merged ordinary refund.
     * Teacher-channel customers get a separate first-charge refund at the TEACHER_PROMOTION rate.
     * Results are appended to the caller's lists, and the performanceRate and chargeType
     * parameters are overwritten as items are processed.
     */
    private void collectOrderPerformanceDetail(Long bizId, Map<String, String> map,
                                               List<PerformanceDto> performanceDtos,
                                               Integer extType, Long id, Integer isValid,
                                               String remark, OrderPerformanceDealStatus dealStatus,
                                               Integer chargeType, Long parentId, String tradeNo,
                                               Date tradeTime, String tradeType, Long accountId,
                                               String accountType, Long teacherId, Double amount,
                                               Long changeAmount, TCustomerDistribute customerDistribute,
                                               Long bindingUserId, Long leadsId, String mobile,
                                               String name, String registerChannel, Date registerTime, Double performanceRate,
                                               List<OrderPerformanceDetail> orderPerformanceDetailList,
                                               List<ChargeType2Withdraw> chargeType2WithdrawList) {

        if (!teacherPromotionChannels.contains(registerChannel)){
            ChargeType2Withdraw normal = null;
            ChargeType2Withdraw firstCharge = null;
            // If the list holds several items of one kind, only the last of that kind takes part
            // in the merge.
            for (ChargeType2Withdraw chargeType2Withdraw: chargeType2WithdrawList){
                if (chargeType2Withdraw.isFirstCharge()){
                    firstCharge = chargeType2Withdraw;
                }else {
                    normal = chargeType2Withdraw;
                }
            }
            //非老师推广渠道，首充与普通充值的退款合并为一条普通退款
            Double total = 0.0;
            if (Objects.nonNull(firstCharge) && Objects.nonNull(firstCharge.getWithdrawAmount())){
                total = total + firstCharge.getWithdrawAmount();
            }

            if (Objects.nonNull(normal) && Objects.nonNull(normal.getWithdrawAmount())){
                total = total + normal.getWithdrawAmount();
            }

            // The caller's list is cleared and refilled with the single merged item, so the caller
            // sees the merged form afterwards.
            chargeType2WithdrawList.clear();

            ChargeType2Withdraw item = new ChargeType2Withdraw();
            item.setWithdrawAmount(total);
            item.setFirstCharge(false);

            chargeType2WithdrawList.add(item);
        }



        for (ChargeType2Withdraw chargeType2Withdraw: chargeType2WithdrawList){
            boolean isFirstCharge = chargeType2Withdraw.isFirstCharge();
            // Only a teacher-channel first charge takes this path; a first charge from any other
            // channel was already merged into a non-first item above.
            if (isFirstCharge && teacherPromotionChannels.contains(registerChannel)){
                chargeType = ChargeType.FIRST_CHARGE.getType();
                PerformanceType performanceType = PerformanceType.TEACHER_PROMOTION_FIRST_CHARGE_REFUND;
                // Example with withdrawal 30.0 and teacher rate 0.5: performanceAmount 300000 and
                // realPerformanceAmount 150000, stored as -300000 and -150000.
                Long performanceAmount = Double.valueOf(chargeType2Withdraw.getWithdrawAmount() * 10000).longValue();
                performanceRate = rateCacheService.getRateByTime(BuyType.TEACHER_PROMOTION.getType(),
                        ChangeType.REFUND.getType(), tradeTime);
                Long realPerformanceAmount = new Double(performanceAmount * performanceRate).longValue();
                OrderPerformanceDetail detail = buildOrderPerformanceDetail(bizId, leadsId, dealStatus.getStatus(), isValid, chargeType,
                        performanceType.getType(), accountId, accountType, id, extType, mobile, name, parentId,
                        tradeNo, tradeTime, tradeType, teacherId,
                        registerChannel, registerTime,remark,bindingUserId,-changeAmount,
                        -realPerformanceAmount, -performanceAmount, performanceRate,-2L);
                orderPerformanceDetailList.add(detail);

                if (Objects.nonNull(bindingUserId) && bindingUserId > 0) {
                    PerformanceDto performanceDto = buildPerformanceDto(bizId,
                            bindingUserId,new Date(),-realPerformanceAmount);
                    performanceDtos.add(performanceDto);
                }
            }else {
                // Ordinary refunds use COMMON_REFUND at the common refund rate. This includes
                // teacher-channel non-first charges. chargeType is kept as currently held: null
                // from the caller unless set earlier in this loop.
                PerformanceType performanceType = PerformanceType.COMMON_REFUND;
                Long performanceAmount = Double.valueOf(chargeType2Withdraw.getWithdrawAmount() * 10000).longValue();
                performanceRate = rateCacheService.getRateByTime(BuyType.COMMON_CHARGE.getType(),
                        ChangeType.REFUND.getType(), tradeTime);
                Long realPerformanceAmount = new Double(performanceAmount * performanceRate).longValue();
                OrderPerformanceDetail detail = buildOrderPerformanceDetail(bizId, leadsId, dealStatus.getStatus(), isValid, chargeType,
                        performanceType.getType(), accountId, accountType, id, extType, mobile, name, parentId,
                        tradeNo, tradeTime, tradeType, teacherId,
                        registerChannel, registerTime,remark,bindingUserId,-changeAmount,
                        -realPerformanceAmount, -performanceAmount, performanceRate,-1L);
                orderPerformanceDetailList.add(detail);

                if (Objects.nonNull(bindingUserId) && bindingUserId > 0) {
                    PerformanceDto performanceDto = buildPerformanceDto(bizId,bindingUserId,
                            new Date(),-realPerformanceAmount);
                    performanceDtos.add(performanceDto);
                }
            }
        }
    }

    /**
     * Every row of the event is processed, whatever the event type, with isFixData false.
     */
    @Override
    public void dealRefundOrder(Long bizId,CanalKafkaData canalKafkaData) {
        log.info("dealRefundOrder with bizId={}, canalId={}", bizId, canalKafkaData.getId());
        for (Map<String, String> map : canalKafkaData.getData()) {
            doRefundOrderBiz(bizId,map,false);
        }
    }

    /**
     * Turns one live-course refund row bought by a parent into a negative refund detail. The
     * belonging user is re-derived from binding history at the order's creation time. A detail is
     * produced only when the parent's lead has a distribute record; otherwise the call writes and
     * posts nothing.
     */
    @Override
    public void doRefundOrderBiz(Long bizId,Map<String, String> map,boolean isFixData) {
        Integer extType = OrderPerformanceExtType.RefundOrder.getType();
        List<PerformanceDto> performanceDtos = Lists.newArrayList();
        String orderType = map.get("order_type");
        if (!StringUtils.equals(orderType, "live_course")) {
            return;
        }
//        只处理家长退款
        String buyerType = map.get("buyer_type");
        if (!StringUtils.equals(buyerType, "0")) {
            return;
        }
        Integer status = Integer.valueOf(map.get("state"));
        Long id = Long.valueOf(map.get("id"));
        Integer isValid = 0;
        OrderPerformanceDealStatus dealStatus = OrderPerformanceDealStatus.PROCESSING;
        //0-待打款1-打款失败2-打款中3-部分打款4-打款完成
        switch (status) {
            // States 0, 2 and 3 stay PROCESSING, 1 becomes FAILD, and only 4 is a valid SUCCESS.
            // Unknown states keep the PROCESSING default.
            case 0:
            case 2:
            case 3:
                dealStatus = OrderPerformanceDealStatus.PROCESSING;
                break;
            case 1:
                dealStatus = OrderPerformanceDealStatus.FAILD;
                break;
            case 4:
                isValid = 1;
                dealStatus = OrderPerformanceDealStatus.SUCCESS;
                break;
            default:
                break;
        }
        Long parentId = Long.valueOf(map.get("buyer_id"));
        Long orderId = Long.valueOf(map.get("order_id"));
        Integer refundChannel = Integer.valueOf(map.get("refund_channel"));
        // gmt_create seconds give the trade time used for the rate lookup and stored on the
        // detail.
        Date createTime = new Date(Long.valueOf(map.get("gmt_create")) * 1000);

        TOrder tOrder = tOrderMapper.queryByOrderId(orderId);
        PerformanceType performanceType = PerformanceType.COMMON_REFUND;
        ChargeType chargeType = ChargeType.OTHER;
        // refund_fee is divided by 100, e.g. 2990 gives 29.9.
        Double refundFee = Double.valueOf(map.get("refund_fee")) / 100;

        LeadsLib leadsLib = leadsLibMapper.queryExtTypeExtValue(String.valueOf(parentId));
        TCustomerDistribute customerDistribute = null;
        Long leadsId = 0L;
        String mobile = "";
        String name = "";
        Long bindingUserId = -1L;
        if (Objects.nonNull(leadsLib)){
            customerDistribute = customerDistributeMapper.selectByMobile(leadsLib.getMobile());
            mobile = leadsLib.getMobile();
            name = leadsLib.getName();
            bindingUserId = leadsLib.getBindingUserId();
            leadsId = leadsLib.getId();
        }
        String registerChannel = Objects.nonNull(customerDistribute) && Objects.nonNull(customerDistribute.getChannel())
                ? customerDistribute.getChannel() : "";
        UserParentBasicInfo userParentBasicInfo = userParentBasicInfoMapper.selectById(parentId);
        Date registerTime = (Objects.nonNull(userParentBasicInfo) && Objects.nonNull(userParentBasicInfo.getGmtRegister())) ?
                new Date(userParentBasicInfo.getGmtRegister() * 1000) : null;
        // Without a lead, the binding list is empty and bindingUserId stays -1. Without an order,
        // the history is not consulted.
        List<BindingRecordDto> bindingRecordDtoList = Objects.nonNull(leadsLib) ? leadsBindingRecordEsService
                .selectBindingRecordsByLeadsIds(bizId,leadsLib.getId()) : Lists.newArrayList();
        // Same window rule as the withdrawal handler, keyed on the order's creation time; the last
        // matching binding record wins.
        if (CollectionUtils.isNotEmpty(bindingRecordDtoList) && Objects.nonNull(tOrder)){
            Date chargeHappenTime = new Date(tOrder.getGmtCreate() * 1000);
            for (BindingRecordDto bindingRecordDto : bindingRecordDtoList){
                Date startTime = bindingRecordDto.getBindingStartTime();
                Date endTime = bindingRecordDto.getBindingEndTime() != null ? bindingRecordDto.getBindingEndTime() :
                        DateUtil.getTodayEndTime();
                if (chargeHappenTime.after(startTime) && chargeHappenTime.before(endTime)
                        && bindingRecordDto.getCustomerType() >= LeadsType.TEMP_LIB.getValue()){
                    Long userId = bindingRecordDto.getToId();
                    UserSimpleInfo userSimpleInfo = scrmUserService.getById(userId);
                    if (Objects.nonNull(userSimpleInfo) && userSimpleInfo.getIsDeleted() == 0){
                        bindingUserId = userSimpleInfo.getId();
                    }
                }
            }
        }

        Double performanceRate = 0.75;
        List<OrderPerformanceDetail> orderPerformanceDetailList = Lists.newArrayList();

        // Only parents with a distribute record get a refund detail and posting.
        if (Objects.nonNull(customerDistribute)){
            performanceType = PerformanceType.COMMON_REFUND;
            Double amount = refundFee;
            Long performanceAmount = Double.valueOf(amount * 10000).longValue();
            // changeAmount is taken before the channel switch, so it keeps the full refund even
            // when performance is zeroed. Example: refund 29.9 gives 299000 for both; a BALANCE or
            // RELATION refund then stores changeAmount -299000 with performance 0 and rate 0.
            Long changeAmount = performanceAmount;
            performanceRate = rateCacheService.getRateByTime(BuyType.LIVE_LESSON_BUY.getType(),
                    ChangeType.REFUND.getType(), createTime);
            RefundChannelEnum refundChannelEnum = RefundChannelEnum.of(refundChannel);
            switch (refundChannelEnum){
                case BALANCE : case RELATION: performanceAmount = 0L;performanceRate = 0.0;break;
                default:break;
            }
            Long realPerformanceAmount = new Double(performanceAmount * performanceRate).longValue();
            String tradeType = "直播课退款";
            // The order id is stored as the trade number. Account and teacher fields are null, and
            // the remark is empty.
            OrderPerformanceDetail detail = buildOrderPerformanceDetail(bizId, leadsId, dealStatus.getStatus(), isValid, chargeType.getType(),
                    performanceType.getType(), null, null, id, extType, mobile, name, parentId,
                    String.valueOf(orderId), createTime, tradeType, null,
                    registerChannel, registerTime, "",bindingUserId,-changeAmount,
                    -realPerformanceAmount, -performanceAmount, performanceRate,null);
            orderPerformanceDetailList.add(detail);

            // A positive belonging user receives the negated real amount, which is 0 for BALANCE
            // and RELATION refunds.
            if (Objects.nonNull(bindingUserId) && bindingUserId > 0) {
                PerformanceDto performanceDto = buildPerformanceDto(bizId,bindingUserId,new Date(),
                        -realPerformanceAmount);
                performanceDtos.add(performanceDto);
            }

        }

        if (CollectionUtils.isNotEmpty(orderPerformanceDetailList)){
            orderPerformanceDetailService.insertOrUpdate(orderPerformanceDetailList);
        }

        if (CollectionUtils.isNotEmpty(performanceDtos) && !isFixData) {
            performanceService.handlePerformance(performanceDtos);
        }
    }

    /**
     * Wraps one posting for PerformanceService: the receiving user, the date it is dated at, and
     * the signed real amount. The amount is positive for charges and lesson consumption and
     * negative for refunds.
     */
    private PerformanceDto buildPerformanceDto(Long bizId, Long belongUserId, Date tradeTime,
                                               Long realPerformanceAmount) {

        PerformanceDto performanceDto = new PerformanceDto();
        performanceDto.setBizId(bizId);
        performanceDto.setUserId(belongUserId);
        performanceDto.setTradeTime(tradeTime);
        performanceDto.setRealPerformanceAmount(realPerformanceAmount);
        log.info("buildPerformanceDto,performanceDto:{}", performanceDto);
        return performanceDto;
    }


}
