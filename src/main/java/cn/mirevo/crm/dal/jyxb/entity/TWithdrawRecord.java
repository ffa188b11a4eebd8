/*
 * Maps t_withdraw_record, one withdrawal or refund request against an account. It names the user
 * and the account with their type codes, and holds a trade number, the original recharge number,
 * and the amount and handling charge as Long values. It also keeps a status code, a JSON string
 * for extra data, and two times in seconds: when the request was made and when it was executed.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 退款（提现）记录
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("t_withdraw_record")
public class TWithdrawRecord {

    /**
     * The database generates this key; tradeNo is a separate String number and thirdChannelTradeNo
     * is a Long, so neither can stand in for this key.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 用户id
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 用户类型 @JyxbUserType
     */
    @Column(name = "user_type")
    private Integer userType;

    /**
     * 账户id
     */
    @Column(name = "account_id")
    private Long accountId;

    /**
     * 账户类型 @JyxbAccountType
     */
    @Column(name = "account_type")
    private String accountType;

    /**
     * 交易号
     */
    @Column(name = "trade_no")
    private String tradeNo;

    /**
     * 原充值单号
     */
    @Column(name = "third_channel_trade_no")
    private Long thirdChannelTradeNo;

    /**
     * 退款金额
     */
    private Long amount;

    /**
     * 手续费
     */
    @Column(name = "deal_charge")
    private Long dealCharge;

    /**
     * 状态 @WithdrawStatus
     */
    private String status;

    /**
     * 扩展信息(json)
     */
    private String ext;

    /**
     * 申请时间(秒)
     */
    @Column(name = "create_time")
    private Long createTime;

    /**
     * 执行时间(秒)
     */
    @Column(name = "exec_time")
    private Long execTime;
}
