/*
 * Declares trade lookups that support performance calculation: the peer id of an account in a
 * named database, the account types behind a recharge's parent account, a student's first charges
 * with matching withdrawal amounts, the latest recharge for an account type, and refund amounts
 * split by stage.
 */
package cn.mirevo.crm.sal.performance.service;

import cn.mirevo.crm.dal.jyxb.entity.V3ParentAccount;
import cn.mirevo.crm.sal.performance.dto.AccountDto;
import cn.mirevo.crm.sal.performance.dto.ChargeType2Withdraw;
import cn.mirevo.crm.sal.performance.dto.resp.Index2RefundAmountDto;

import java.util.List;

public interface TradeUtilService {
    /**
     * 根据accountId查询对应accountType的peerId
     */
    Long getPeerIdByAccountIdAndAccountType(Long accountId, Long accountType, String dbName);

    /**
     * 查询充值记录父账户对应的账户类型
     */
    List<AccountDto> getRechargeAccountTypeByTradeNo(String tradeNo);

    /**
     * 查询用户首充及对应提现金额
     */
    List<ChargeType2Withdraw> queryFirstChargeAndChargeWithdrawAmount(Long studentId);

    /**
     * 查询用户首充及对应提现金额
     */
    List<ChargeType2Withdraw> queryFirstChargeAndChargeWithdrawAmount(Long studentId, Long resellerId, String appIds, Double minAmount);

    /**
     * 通过用户ID以及账户TYPE查询最近的充值记录
     */
    V3ParentAccount queryLatestChargeRecord(Long studentId, Long accountType);

    /**
     * 查询退款各阶段的退款金额
     */
    List<Index2RefundAmountDto> queryRefundAmountEveryIndex(Long refundId);
}
