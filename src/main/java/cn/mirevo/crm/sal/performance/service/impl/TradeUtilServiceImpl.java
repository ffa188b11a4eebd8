/*
 * Works out which recharge trades a refund draws on and how much of the refund each one covers,
 * then groups those amounts as first charge versus other charges, or by date bracket. It also maps
 * recharge trade numbers to an account type and a teacher, organization or owner id.
 * calRealChargeOrder is the central path. getCanRefundChannelTrade loads the candidate trades,
 * drops those already covered by a past refund, and keeps the trades that match the refund
 * account. Each trade's recordAmount in yuan then comes either from stored refund records or from
 * calNotSuccessRefundOrder. The trade DTOs are changed in place and read back by the callers that
 * group them.
 */
package cn.mirevo.crm.sal.performance.service.impl;

import cn.mirevo.crm.common.dto.jyxb.JyxbConstant;
import cn.mirevo.crm.common.enums.JyxbAccountType;
import cn.mirevo.crm.common.enums.JyxbUserType;
import cn.mirevo.crm.dal.jyxb.dto.RelTradeAccountQueryParam;
import cn.mirevo.crm.dal.jyxb.dto.ThirdChannelTradeDto;
import cn.mirevo.crm.dal.jyxb.dto.TradeAccountQueryParam;
import cn.mirevo.crm.dal.jyxb.entity.TRechargeForm;
import cn.mirevo.crm.dal.jyxb.entity.TThirdChannelTrade;
import cn.mirevo.crm.dal.jyxb.entity.TThirdChannelTradeRefundRecord;
import cn.mirevo.crm.dal.jyxb.entity.TTradeAccount;
import cn.mirevo.crm.dal.jyxb.entity.TTradeAccountRel;
import cn.mirevo.crm.dal.jyxb.entity.TWithdrawRecord;
import cn.mirevo.crm.dal.jyxb.entity.TWriteOff;
import cn.mirevo.crm.dal.jyxb.entity.V3ParentAccount;
import cn.mirevo.crm.dal.jyxb.mapper.TOrderMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TRechargeFormMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TThirdChannelTradeMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TThirdChannelTradeRefundRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TTradeAccountMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TTradeAccountRelMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TWithdrawRecordMapper;
import cn.mirevo.crm.dal.jyxb.mapper.TWriteOffMapper;
import cn.mirevo.crm.dal.jyxb.mapper.V3ParentAccountMapper;
import cn.mirevo.crm.jyxb.enums.OrderType;
import cn.mirevo.crm.sal.performance.dto.AccountDto;
import cn.mirevo.crm.sal.performance.dto.ChargeType2Withdraw;
import cn.mirevo.crm.sal.performance.dto.resp.Index2RefundAmountDto;
import cn.mirevo.crm.sal.performance.dto.resp.RecordTradeNoStatus;
import cn.mirevo.crm.sal.performance.dto.resp.RefundSetAmountRecord;
import cn.mirevo.crm.sal.performance.enums.BuyType;
import cn.mirevo.crm.sal.performance.enums.ChangeType;
import cn.mirevo.crm.sal.performance.enums.RecordTradeNoStatusEnum;
import cn.mirevo.crm.sal.performance.enums.WriteOffTypeEnum;
import cn.mirevo.crm.sal.performance.service.JyxbPerformanceRateCacheService;
import cn.mirevo.crm.sal.performance.service.RefundMongoService;
import cn.mirevo.crm.sal.performance.service.TradeUtilService;
import cn.mirevo.crm.sal.performance.utils.MoneyUtils;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TradeUtilServiceImpl implements TradeUtilService {

    private static final Logger log = LoggerFactory.getLogger(TradeUtilServiceImpl.class);

    @Autowired
    private TThirdChannelTradeMapper thirdChannelTradeDao;
    @Autowired
    private TTradeAccountMapper tradeAccountDao;
    @Autowired
    private TTradeAccountRelMapper tradeAccountRelDao;
    @Autowired
    private TThirdChannelTradeRefundRecordMapper thirdChannelTradeRefundRecordMapper;
    @Autowired
    private V3ParentAccountMapper v3ParentAccountMapper;
    @Autowired
    private TOrderMapper orderMapper;
    @Autowired
    private TWithdrawRecordMapper tWithdrawRecordMapper;
    @Autowired
    private TThirdChannelTradeMapper tThirdChannelTradeMapper;
    @Autowired
    private TRechargeFormMapper rechargeFormMapper;
    @Autowired
    private TWriteOffMapper tWriteOffMapper;
    @Autowired
    private TThirdChannelTradeRefundRecordMapper tthirdChannelTradeRefundRecordMapper;
    /**
     * Supplies refund amounts set by hand per trade number, and per-trade refund status records,
     * both looked up by refund id.
     */
    @Autowired
    private RefundMongoService refundMongoService;
    /**
     * Supplies the date split points that calEveryIndexRefundAmount uses to bucket trades.
     */
    @Autowired
    private JyxbPerformanceRateCacheService rateCacheService;

    /**
     * 根据accountId查询同伴ID
     *
     * @param parentId    家长ID
     * @param accountId   账户ID
     * @param accountType 账户类型
     * @return 同伴ID（老师或机构ID），未找到为0
     */
    @Override
    public Long getPeerIdByAccountIdAndAccountType(Long parentId, Long accountId, String accountType) {
        // 如果 accountType 是老师账户 查询同伴userType 为老师
        Integer peerUserType = null;
        // If accountType matches neither relation type, peerUserType stays null and is passed as
        // is to the query builder.
        if (StringUtils.equals(JyxbAccountType.REL_ACCOUNT.getType(), accountType)) {
            peerUserType = JyxbUserType.TEACHER.getType();
        } else if (JyxbAccountType.ORG_REL_ACCOUNT.getType().equals(accountType)) {
            //机构账户 查询同伴userType 为机构
            peerUserType= JyxbUserType.ORGANIZATION.getType();
        }
        List<TTradeAccountRel> tradeAccountRelDOList = tradeAccountRelDao.queryTradeAccountRel(RelTradeAccountQueryParam
                .builder()
                .accountId(accountId)
                .userId(parentId)
                .userType(JyxbUserType.STUDENT.getType())
                .peerUserType(peerUserType)
                .build());
        // 0 means no relation row was found; when there are several rows, only the first one's
        // peer user is used.
        Long peerId = 0L;
        if (CollectionUtils.isNotEmpty(tradeAccountRelDOList)) {
            peerId = tradeAccountRelDOList.get(0).getPeerUserId();
        }
        return peerId;
    }


    /**
     * 根据充值单号获取充值的账户类型和ID，如果是机构账户则获取机构id（未找到为0），如果是老师账户则获取老师id（未找到为0），否则为账户的用户id
     *
     * @param tradeNo 充值单号
     * @return
     */
    @Override
    public List<AccountDto> getRechargeAccountTypeByTradeNo(String tradeNo) {
        if (StringUtils.isBlank(tradeNo)) {
            return Lists.newArrayList();
        }
        // tradeNo may hold several comma-separated trade numbers, and each part is parsed on its
        // own.
        List<String> tradeList = Arrays.asList(tradeNo.split(","));
        List<TThirdChannelTrade> thirdChannelTradeList = thirdChannelTradeDao.getThirdChannelTradeList(tradeList.stream()
                .map(trade -> {
                    try {
                        // Only the first 19 characters are kept, because a long has at most 19
                        // digits. For example, "1234567890123456789ab" becomes
                        // 1234567890123456789. Any part that still fails to parse becomes 0 and is
                        // passed to the query anyway.
                        if(trade.length() > 19){
                            trade=trade.substring(0,19);
                        }
                        return Long.parseLong(trade);
                    } catch (Exception e) {
                        return 0L;
                    }
                }).collect(Collectors.toList()));
        List<TTradeAccount> tradeAccountDOList = null;
        List<AccountDto> tradeAndAccount = Lists.newArrayList();
        // Each trade costs at least one account query, plus a relation query for teacher or
        // organization accounts. A trade whose account is not found adds nothing to the result.
        for (TThirdChannelTrade thirdChannelTradeDO : thirdChannelTradeList) {
            tradeAccountDOList = tradeAccountDao.queryTradeAccount(TradeAccountQueryParam
                    .builder()
                    .userId(thirdChannelTradeDO.getUserId())
                    .userType(thirdChannelTradeDO.getUserType())
                    .accountId(thirdChannelTradeDO.getBizId())
                    .build());
            if (CollectionUtils.isNotEmpty(tradeAccountDOList)) {
                // Only the first matching account is used.
                TTradeAccount tradeAccountDO = tradeAccountDOList.get(0);
                // 如果是老师账户类型
                if (StringUtils.equals(JyxbAccountType.REL_ACCOUNT.getType(), tradeAccountDO.getAccountType())) {
                    //通过学生id查询老师id
                    List<TTradeAccountRel> tradeAccountRelDOList = tradeAccountRelDao.queryTradeAccountRel(RelTradeAccountQueryParam
                            .builder()
                            .accountId(tradeAccountDO.getAccountId())
                            .userId(tradeAccountDO.getUserId())
                            .userType(tradeAccountDO.getUserType())
                            .peerUserType(JyxbUserType.TEACHER.getType())
                            .build());
                    Long teacherId = 0L;
                    if (CollectionUtils.isNotEmpty(tradeAccountRelDOList)) {
                        teacherId = tradeAccountRelDOList.get(0).getPeerUserId();
                    }
                    AccountDto accountDto = new AccountDto();
                    accountDto.setAccountId(tradeAccountDO.getAccountId());
                    accountDto.setAccountType(tradeAccountDO.getAccountType());
                    accountDto.setId(teacherId);
                    tradeAndAccount.add(accountDto);
                } else if(JyxbAccountType.ORG_REL_ACCOUNT.getType().equals(tradeAccountDO.getAccountType())){
                    //如果是机构账户
                    RelTradeAccountQueryParam param = RelTradeAccountQueryParam.builder()
                            .accountId(tradeAccountDO.getAccountId())
                            .userId(tradeAccountDO.getUserId())
                            .userType(tradeAccountDO.getUserType())
                            .peerUserType(JyxbUserType.ORGANIZATION.getType())// 机构类型
                            .build();
                    List<TTradeAccountRel> tradeAccountRelDOList = tradeAccountRelDao.queryTradeAccountRel(param);
                    Long orgId = 0L;
                    if (CollectionUtils.isNotEmpty(tradeAccountRelDOList)) {
                        orgId = tradeAccountRelDOList.get(0).getPeerUserId();
                    }
                    AccountDto accountDto = new AccountDto();
                    accountDto.setAccountId(tradeAccountDO.getAccountId());
                    accountDto.setAccountType(tradeAccountDO.getAccountType());
                    accountDto.setId(orgId);
                    tradeAndAccount.add(accountDto);
                } else {
                    AccountDto accountDto = new AccountDto();
                    accountDto.setAccountId(tradeAccountDO.getAccountId());
                    accountDto.setAccountType(tradeAccountDO.getAccountType());
                    // For any other account type, the id is the account owner's own user id, not a
                    // peer.
                    accountDto.setId(tradeAccountDO.getUserId());
                    tradeAndAccount.add(accountDto);
                }

            }
        }
        return tradeAndAccount;
    }

    /**
     * Splits a refund into a first-charge part and a non-first part, converted from fen to yuan
     * when taken from refund records. If refundId has no records, the given tradeNo and amount are
     * used instead, and amount is passed through unchanged. For example, records of 5000 (first
     * charge), 3000 and 2000 give [first 50.0, non-first 50.0].
     */
    @Override
    public List<ChargeType2Withdraw> queryFirstChargeAndChargeWithdrawAmount(Long parentId, Long refundId, String tradeNo, Double amount) {
        log.info("queryFirstChargeAndChargeWithdrawAmount with parentId={}, refundId={}, tradeNo={}, amount={}", parentId, refundId, tradeNo, amount);
        LambdaQueryWrapper<TThirdChannelTradeRefundRecord> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(TThirdChannelTradeRefundRecord::getRefundId, refundId);
        // 退款对应的充值单号
        List<TThirdChannelTradeRefundRecord> records = thirdChannelTradeRefundRecordMapper.selectList(queryWrapper);

        // 家长首次充值单号
        List<V3ParentAccount> firstCharges = v3ParentAccountMapper.queryFirstChargeRecord(Lists.newArrayList(parentId));
        // Stays empty when the parent has no first-charge row.
        String firstChargeTradeNo = "";
        if (CollectionUtils.isNotEmpty(firstCharges)) {
            firstChargeTradeNo = firstCharges.get(0).getTradeNo();
        }

        List<ChargeType2Withdraw> result = Lists.newArrayList();
        // 非首充退款金额合计（元）
        Double chargeAmount = new Double(0);
        boolean haveSum = false;
        if (CollectionUtils.isNotEmpty(records)) {
            for (TThirdChannelTradeRefundRecord record : records) {
                // 首充单独记录，不是首充则累加到非首充中
                if (StringUtils.equals(record.getTradeNo(), firstChargeTradeNo)) {
                    ChargeType2Withdraw firstCharge = new ChargeType2Withdraw();
                    firstCharge.setFirstCharge(true);
                    // 分转元
                    firstCharge.setWithdrawAmount((double)(record.getAmount()) * 1.0 / 100);
                    result.add(firstCharge);
                } else {
                    // 分转元
                    chargeAmount += (double)(record.getAmount()) * 1.0 / 100;
                    haveSum = true;
                }
            }
        } else {
            // tradeNo must not be null here. Its first "pay_" is removed so it can be compared
            // with the stored first-charge trade number.
            tradeNo = tradeNo.replaceFirst("pay_", "");
            if (StringUtils.equals(tradeNo, firstChargeTradeNo)) {
                ChargeType2Withdraw firstCharge = new ChargeType2Withdraw();
                firstCharge.setFirstCharge(true);
                firstCharge.setWithdrawAmount(amount);
                result.add(firstCharge);
            } else {
                chargeAmount += amount;
                haveSum = true;
            }
        }

        // The non-first entry is added only when some amount went to it, so a refund taken wholly
        // from the first charge returns only the first-charge entry.
        if (haveSum) {
            ChargeType2Withdraw charge = new ChargeType2Withdraw();
            charge.setFirstCharge(false);
            charge.setWithdrawAmount(chargeAmount);
            result.add(charge);
        }

        return result;
    }

    /**
     * Uses the per-trade amounts computed by calRealChargeOrder, taking the first trade's user as
     * the parent. The result has at most one true entry and one false entry.
     */
    @Override
    public List<ChargeType2Withdraw> queryFirstChargeAndChargeWithdrawAmount(Long refundId) {
        log.info("queryFirstChargeAndChargeWithdrawAmount with refundId={}", refundId);
        List<ThirdChannelTradeDto> thirdChannelTrades = calRealChargeOrder(refundId);
        if(CollectionUtils.isEmpty(thirdChannelTrades)){
            log.info("thirdChannelTrades is empty, refundId={}", refundId);
            return Lists.newArrayList();
        }
        ThirdChannelTradeDto dto = thirdChannelTrades.get(0);
        List<V3ParentAccount> firstCharges = v3ParentAccountMapper.queryFirstChargeRecord(Lists.newArrayList(dto.getUserId()));
        String firstChargeTradeNo = "";
        if (CollectionUtils.isNotEmpty(firstCharges)) {
            firstChargeTradeNo = firstCharges.get(0).getTradeNo();
        }

        Map<Boolean, Double> ifFirstChargeMap = Maps.newHashMap();
        for (ThirdChannelTradeDto thirdChannelTrade : thirdChannelTrades) {
            String tradeNoStr = String.valueOf(thirdChannelTrade.getTradeNo());
            // Trade numbers are unique here, because calRealChargeOrder builds a toMap on them, so
            // at most one trade can be the first charge.
            if (StringUtils.equals(tradeNoStr, firstChargeTradeNo)) {
                ifFirstChargeMap.put(true, thirdChannelTrade.getRecordAmount());
            }else {
                // Non-first amounts accumulate; for example, trades of 10.0 and 5.5 yuan give
                // false → 15.5.
                Double refundAmount = ifFirstChargeMap.getOrDefault(false, 0D);
                refundAmount += thirdChannelTrade.getRecordAmount();
                ifFirstChargeMap.put(false, refundAmount);
            }
        }

        List<ChargeType2Withdraw> list = Lists.newArrayList();
        ifFirstChargeMap.forEach((isFirstCharge, amountValue) -> list.add(new ChargeType2Withdraw(isFirstCharge, amountValue)));
        return list;
    }

    /**
     * Returns null when the refund has no refund records; otherwise returns the mapper's latest
     * account row among the trade numbers in those records.
     */
    @Override
    public V3ParentAccount queryLatestChargeRecord(Long parentId, Long refundId) {
        log.info("queryLatestChargeRecord with parentId={}, refundId={}", parentId, refundId);
        LambdaQueryWrapper<TThirdChannelTradeRefundRecord> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(TThirdChannelTradeRefundRecord::getRefundId, refundId);
        List<TThirdChannelTradeRefundRecord> records = thirdChannelTradeRefundRecordMapper.selectList(queryWrapper);
        if (CollectionUtils.isEmpty(records)) {
            return null;
        }
        List<String> tradeNos = records.stream().map(a -> a.getTradeNo()).collect(Collectors.toList());
        V3ParentAccount v3ParentAccount = v3ParentAccountMapper.queryLatestRecord(tradeNos);
        return v3ParentAccount;
    }

    /**
     * Returns the refund's per-trade amounts summed per date bracket, in ascending bracket order.
     */
    @Override
    public List<Index2RefundAmountDto> queryRefundAmountEveryIndex(Long refundId) {
        log.info("queryRefundAmountEveryIndex with refundId={}", refundId);
        List<ThirdChannelTradeDto> thirdChannelTrades = calRealChargeOrder(refundId);
        List<Index2RefundAmountDto> list = calEveryIndexRefundAmount(thirdChannelTrades);
        return list;
    }

    /**
     * 计算退款单真实的充值单
     *
     * @param refundId
     * @return
     */
    public List<ThirdChannelTradeDto> calRealChargeOrder(Long refundId) {
        // The withdraw record drives every later step: user, account, amount in fen, status and
        // create time.
        TWithdrawRecord tWithdrawRecord = tWithdrawRecordMapper.selectById(refundId);
        List<ThirdChannelTradeDto> myAccountThirdChannelTradeList = getCanRefundChannelTrade(tWithdrawRecord);
        // 退款申请时间之前的充值单 做防守
        List<ThirdChannelTradeDto> thirdChannelTrades = myAccountThirdChannelTradeList.stream()
                .filter(x -> x.getGmtCreate() <= tWithdrawRecord.getCreateTime()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(thirdChannelTrades)) {
            return Lists.newArrayList();
        }
        // 待退款金额（分）
        Long amount = tWithdrawRecord.getAmount();
        // Refund records key trades by string trade number, so both the list and the map use
        // String keys.
        List<String> tradeNoStringList = new ArrayList<>(thirdChannelTrades.size());
        for (ThirdChannelTradeDto t : thirdChannelTrades) {
            tradeNoStringList.add(String.valueOf(t.getTradeNo()));
        }
        // toMap throws IllegalStateException if two trades share a trade number.
        Map<String, ThirdChannelTradeDto> tradeNo2ThirdChannelTradeDto = thirdChannelTrades.stream()
                .collect(Collectors.toMap(a -> String.valueOf(a.getTradeNo()), a -> a));
        // For a refund with status "success", each trade's amount is read back from stored refund
        // records; for any other status, it is recomputed.
        if (StringUtils.equals(tWithdrawRecord.getStatus(), "success")) {
            // 已退款状态的退款单需要通过t_third_channel_trade_refund_record表 查询每条充值单的退款金额。
            collectRefundSuccessOrder(tradeNoStringList, tradeNo2ThirdChannelTradeDto);
        } else {
            //如果不是退款成功 需要重新计算一遍退款金额
            calNotSuccessRefundOrder(refundId, tWithdrawRecord, thirdChannelTrades, amount, tradeNoStringList);
        }
        // The same DTOs, with recordAmount now set, are returned.
        return thirdChannelTrades;
    }

    /**
     * 退款成功的退款单 查询充值单退款人民币（元）
     *
     * @param tradeNoStringList
     * @param tradeNo2ThirdChannelTradeDto
     */
    private void collectRefundSuccessOrder(List<String> tradeNoStringList,
                                           Map<String, ThirdChannelTradeDto> tradeNo2ThirdChannelTradeDto) {
        // Converts each record's fen amount to yuan, e.g. 12345 → 123.45. If several records share
        // a trade number, the last one read sets the value.
        if (CollectionUtils.isNotEmpty(tradeNoStringList)) {
            List<TThirdChannelTradeRefundRecord> refundRecordDOS = thirdChannelTradeRefundRecordMapper.queryRefundRecord(tradeNoStringList);
            if (CollectionUtils.isNotEmpty(refundRecordDOS)) {
                for (TThirdChannelTradeRefundRecord refundRecordDO : refundRecordDOS) {
                    ThirdChannelTradeDto dto = tradeNo2ThirdChannelTradeDto.get(refundRecordDO.getTradeNo());
                    dto.setRecordAmount(refundRecordDO.getAmount() * 1.0 / 100);
                }
            }
        }
    }

    /**
     * 退款中或失败的退款单 重新计算每个充值单的退款金额（元）
     *
     * @param refundId
     * @param tWithdrawRecord
     * @param thirdChannelTrades
     * @param amount
     * @param tradeNoStringList
     */
    private void calNotSuccessRefundOrder(Long refundId, TWithdrawRecord tWithdrawRecord,
                                          List<ThirdChannelTradeDto> thirdChannelTrades, Long amount, List<String> tradeNoStringList) {

        //查询退款mongo库 中对该退款单设置的金额
        Map<String, RefundSetAmountRecord> refundSetMap = refundMongoService.getRefundSetAmountMapByRefundId(refundId);

        //查询退款账户的所有充值明细
        List<TRechargeForm> rechargeFormList = rechargeFormMapper.queryRechargeForm(tWithdrawRecord.getUserId(),
                tWithdrawRecord.getUserType(),
                String.valueOf(tWithdrawRecord.getAccountId()));
        // Trades are linked to recharge forms through orderId == paymentOrderId.
        Map<Long, List<TRechargeForm>> rechargeFormsMap = rechargeFormList.stream()
                .collect(Collectors.groupingBy(TRechargeForm::getPaymentOrderId));
        //核销开始时间之后创建的充值明细
        List<Long> writeOffRechargeIds = rechargeFormList.stream()
                .filter(r -> r.getGmtCreate().intValue() > JyxbConstant.STU_WRITE_OFF_STAR_TIME)
                .map(TRechargeForm::getId).collect(Collectors.toList());
        //所有核销记录
        List<TWriteOff> writeOffList = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(writeOffRechargeIds)) {
            // Write-offs of the two withdraw-refund types are left out, so refund-driven
            // write-offs do not count toward the total.
            writeOffList = tWriteOffMapper.queryListByRechargeIds(writeOffRechargeIds).stream()
                    //过滤掉核销退款不计算 ↓↓↓
                    .filter(record -> WriteOffTypeEnum.WITHDRAW_REFUND.getCode() != record.getWriteOffType())
                    .filter(record -> WriteOffTypeEnum.CANCEL_WITHDRAW_REFUND.getCode() != record.getWriteOffType())
                    .collect(Collectors.toList());
        }
        //每条充值明细的核销金额合计
        Map<Long, Long> writeOffAmountMap = writeOffList.stream()
                .collect(Collectors.groupingBy(TWriteOff::getRechargeId, Collectors.summingLong(TWriteOff::getAmount)));
        //订单核销金额map
        Map<Long, Long> orderWriteOffMap = new HashMap<>(thirdChannelTrades.size());

        // A trade gets an entry only if at least one of its forms has write-offs. A trade whose
        // write-offs sum to 0 still gets an entry and takes the write-off branch below, while a
        // trade with none gets no entry.
        for (ThirdChannelTradeDto t : thirdChannelTrades) {
            //充值单对应的充值明细单
            List<TRechargeForm> rechargeForms = rechargeFormsMap.get(t.getOrderId());
            if (CollectionUtils.isEmpty(rechargeForms)) {
                continue;
            }
            Long sum = 0L;
            for (TRechargeForm r : rechargeForms) {
                sum += Optional.ofNullable(writeOffAmountMap.get(r.getId())).orElse(0L);
            }
            //累加核销金额
            if (rechargeForms.stream().anyMatch(r -> writeOffAmountMap.containsKey(r.getId()))) {
                orderWriteOffMap.put(t.getOrderId(), sum);
            }
        }
        //计算实际退款金额
        if (CollectionUtils.isNotEmpty(tradeNoStringList)) {
            //查询已生成实际退款记录的充值单
            List<TThirdChannelTradeRefundRecord> refundRecordDOS = thirdChannelTradeRefundRecordMapper.queryRefundRecord(tradeNoStringList);
            if (CollectionUtils.isNotEmpty(refundRecordDOS)) {
                //从总退款金额中扣除已退款金额
                amount = Math.max(0, (amount) - refundRecordDOS.stream().mapToLong(TThirdChannelTradeRefundRecord::getAmount).sum());
            }
        }
        for (ThirdChannelTradeDto t : thirdChannelTrades) {
            log.info("-->ThirdChannelTradeDto,t:{}", t);
            Long rechargeFormWriteOffAmount = orderWriteOffMap.get(t.getOrderId());
            //时间维度的提成比
            Integer rechargeFormWithdrawRatio = Optional.ofNullable(rechargeFormsMap.get(t.getOrderId()))
                    .map(list -> list.get(0).getWithdrawRatio())
                    //兼容以前其他充值单的赠送金额
                    .orElse(Optional.ofNullable(rechargeFormsMap.get(0L)).map(list -> list.get(0).getWithdrawRatio()).orElse(0));
            String tradeNoStr = String.valueOf(t.getTradeNo());
            //查询这张充值单的退款状态
            RecordTradeNoStatus tradeNoModel = refundMongoService.queryRecordTradeNoStatusByTradeNo(tradeNoStr, refundId);
            log.info("-->tradeNoStr:{},tradeNoModel:{},rechargeFormWriteOffAmount:{},amount:{},refundSetMap:{}",
                    tradeNoStr, tradeNoModel, rechargeFormWriteOffAmount, amount, refundSetMap);
            //如果已有学生核销记录
            if (rechargeFormWriteOffAmount != null) {
                //核销后金额扣除提成百分比后成为实际退款金额，然后从待退款金额中扣除
                Long refundAmountAndDealCharge = Math.max(0L, t.getPayAmount() + rechargeFormWriteOffAmount);
                //实际退款金额
                Long refundAmount = refundAmountAndDealCharge -
                        (refundAmountAndDealCharge * rechargeFormWithdrawRatio / 100);
                //元
                t.setRecordAmount(MoneyUtils.fen2Yuan(refundAmount));
                //没有操作日志或退款失败的才需要扣除退款金额
                if (tradeNoModel == null || tradeNoModel.getStatus().equals(RecordTradeNoStatusEnum.FAIL.getCode())) {
                    // Only trades with no status record, or a FAIL status, reduce the remaining
                    // amount. They take off the whole payAmount when the write-off magnitude
                    // exceeds it, and refundAmount otherwise.
                    amount = amount - (Math.abs(rechargeFormWriteOffAmount) > t.getPayAmount() ? t.getPayAmount() : refundAmount);
                }
            } else if (refundSetMap.size() > 0) {
                //使用mongo中为该充值单设置的退款金额  元
                RefundSetAmountRecord set = refundSetMap.get(tradeNoStr);
                Optional.ofNullable(set).ifPresent(s -> {
                    t.setRecordAmount(set.getAmout());
                });
            } else {
                // Allocation runs in list order, and each trade takes payAmount minus commission,
                // capped by what remains. For example, with remaining 8000 and ratio 0, trades
                // paying 5000, 5000 and 5000 get 50.0, 30.0 and 0.0. Trades already refunded have
                // payAmount 0 and get 0.0.
                if (t.getAmount() > 0 && t.getPayAmount() > 0) {
                    Integer withdrawRatio = rechargeFormWithdrawRatio;
                    //扣除提成部分
                    long needToSet = t.getPayAmount() - t.getPayAmount() * withdrawRatio / 100;
                    if (needToSet > amount) {
                        t.setRecordAmount(MoneyUtils.fen2Yuan(amount));
                        amount = 0L;
                    } else {
                        t.setRecordAmount(MoneyUtils.fen2Yuan(needToSet));
                        amount = (long) MoneyUtils.subtractMoney(amount, needToSet);
                    }
                    log.info("--->withdrawRatio:{},needToSet:{},amount:{}", withdrawRatio, needToSet, amount);
                } else {
                    t.setRecordAmount(0.0D);
                }
            }
            log.info("calNotSuccessRefundOrder,t:{}", t);
        }
    }

    /**
     * 获取与退款账户相关的充值单，已退款成功的充值单剩余可退为0
     *
     * @return
     */
    private List<ThirdChannelTradeDto> getCanRefundChannelTrade(TWithdrawRecord tWithdrawRecord) {
        // 查询所有充值单
        List<ThirdChannelTradeDto> thirdChannelTradeList = queryThirdChannelTrade(tWithdrawRecord);
        // 获取上一次退款成功的退款时间
        Long lastRefundSuccessTime = tWithdrawRecordMapper.lastSuccessRefundTime(tWithdrawRecord.getUserId(), tWithdrawRecord.getId());
        if (Objects.nonNull(lastRefundSuccessTime)) {
            thirdChannelTradeList = thirdChannelTradeList.stream()
                    .filter(a -> a.getGmtCreate() > lastRefundSuccessTime).collect(Collectors.toList());
        }

        // 筛选和退款账户相关的充值单
        List<ThirdChannelTradeDto> myAccountThirdChannelTradeList = thirdChannelTradeList.stream().peek(t -> {
            //去除首次充值赠送的金额
            Map<String, Object> ext = JSON.parseObject(t.getExt());
            // A missing ext, or an ext without firstPayAmount, leaves amount unchanged.
            Optional.ofNullable(ext).ifPresent(e -> {
                Object firstPayAmountStr = ext.get("firstPayAmount");
                Optional.ofNullable(firstPayAmountStr).ifPresent(f -> {
                    // Going through a String lets both numeric and string JSON values parse.
                    Long firstPayAmount = Long.valueOf(String.valueOf(firstPayAmountStr));
                    t.setAmount(t.getAmount() - firstPayAmount);
                });
            });
            //充值赠送金额
            t.setGiftAmount(t.getAmount() - t.getPayAmount());
        }).filter(t -> {
            // A null bizId becomes -1 so the equals call in check has a non-null receiver.
            Long bizId = Optional.ofNullable(t.getBizId()).orElse(-1L);
            OrderType orderType = OrderType.typeOf(t.getOrderType());
            return check(orderType, bizId, tWithdrawRecord.getAccountId(), tWithdrawRecord.getAccountType());
        }).collect(Collectors.toList());


        // Keyed by the Long trade number; a duplicate trade number throws IllegalStateException.
        Map<Long, ThirdChannelTradeDto> thirdChannelTradeMap = myAccountThirdChannelTradeList.stream()
                .collect(Collectors.toMap(TThirdChannelTrade::getTradeNo, Function.identity()));
        List<TThirdChannelTradeRefundRecord> thirdChannelTradeRefundRecordList = thirdChannelTradeRefundRecordMapper.statisticSuccessRefundedRecord(thirdChannelTradeMap.keySet());
        Map<String, TThirdChannelTradeRefundRecord> thirdChannelTradeRefundRecordMap = thirdChannelTradeRefundRecordList.stream()
                .collect(Collectors.toMap(TThirdChannelTradeRefundRecord::getTradeNo, Function.identity()));

        // 已退款成功的充值单 剩余可退为0
        thirdChannelTradeMap.forEach((k, v) -> {
            // Refund records key trades by String, so the Long key is converted. The map values
            // are the same objects held in the list, so the returned list sees these changes.
            if (thirdChannelTradeRefundRecordMap.containsKey(String.valueOf(k))) {
                v.setPayAmount(0L);
                v.setRefundStatus("success");
            }
        });

        return myAccountThirdChannelTradeList;
    }

    /**
     * Puts each trade in a bracket by creation time and sums recordAmount per bracket. The index
     * starts at 1 and grows for each split date at or before the trade, comparing seconds with
     * date millis / 1000. With split dates D1 < D2, a trade before D1 is 1, one between is 2, and
     * one after D2 is 3. The loop breaks at the first later date, so the split list must be
     * ascending.
     */
    private List<Index2RefundAmountDto> calEveryIndexRefundAmount(List<ThirdChannelTradeDto> thirdChannelTrades) {
        List<Index2RefundAmountDto> list = Lists.newArrayList();
        if (CollectionUtils.isEmpty(thirdChannelTrades)) {
            return list;
        }
        Map<Integer, Double> index2Amount = Maps.newHashMap();
        // 查询时间区间定义
        List<Date> splitDateList = rateCacheService.getDateRateSplit(BuyType.PROMOTION.getType(), ChangeType.REFUND.getType());
        for (ThirdChannelTradeDto item : thirdChannelTrades) {
            Integer index = 1;
            for (int i = 0; i < splitDateList.size(); i++) {
                Date date = splitDateList.get(i);
                if (item.getGmtCreate() < (date.getTime() / 1000)) {
                    break;
                }
                index++;
            }

            Double refundAmount = index2Amount.getOrDefault(index, 0D);
            refundAmount += item.getRecordAmount();
            index2Amount.put(index, refundAmount);
        }

        // An effectively final alias of the same list, so the lambda can add to it.
        final List<Index2RefundAmountDto> finalList = list;
        index2Amount.forEach((indexKey, amount) -> finalList.add(new Index2RefundAmountDto(indexKey, amount)));
        list = finalList;

        // 按照index排序
        list = list.stream().sorted((a, b) -> Integer.compare(a.getIndex(), b.getIndex())).collect(Collectors.toList());

        return list;
    }

    /**
     * A withdraw record with a positive trade number refunds only that trade. Otherwise every
     * recharge-type trade of the user is a candidate.
     */
    private List<ThirdChannelTradeDto> queryThirdChannelTrade(TWithdrawRecord tWithdrawRecord) {
        if (Objects.nonNull(tWithdrawRecord.getThirdChannelTradeNo()) && tWithdrawRecord.getThirdChannelTradeNo() > 0) {
            TThirdChannelTrade tthirdChannelTrade = tThirdChannelTradeMapper.queryByTradeNo(tWithdrawRecord.getThirdChannelTradeNo());
            return Lists.newArrayList(new ThirdChannelTradeDto(tthirdChannelTrade));
        } else {
            List<TThirdChannelTrade> tthirdChannelTradeList = tThirdChannelTradeMapper.queryByUserIdAndTradeType(tWithdrawRecord.getUserId(), OrderType.getRechargeTypes());
            return tthirdChannelTradeList.stream().map(a -> new ThirdChannelTradeDto(a)).collect(Collectors.toList());
        }
    }

    /**
     * Unknown and non-recharge order types never match. Collage and assist-group-bargain recharges
     * match only a BALANCE refund account, whatever their bizId. Other recharge types match only
     * when bizId equals the refund's account id.
     */
    private boolean check(OrderType orderType, Long bizId, Long accountId, String accountType) {
        if (orderType == null) {
            return false;
        }
        // 充值类订单需与退款账户匹配
        if (orderType.isRechargeType()) {
            //拼团卡单购买课程,区别限制
            if (orderType == OrderType.RECHARGE_COLLAGE || orderType == OrderType.ASSIST_GROUP_BARGAIN) {
                return JyxbAccountType.BALANCE.getType().equals(accountType);
            }
            return bizId.equals(accountId);
        } else {
            return false;
        }
    }
}
