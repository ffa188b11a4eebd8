/*
 * Maps t_trade_account_record, one ledger entry that names an account and a user, with a Long
 * amount and the creation time in seconds. The entry has no account type column, so the account is
 * found by accountId alone.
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
 * 交易账户流水
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("t_trade_account_record")
public class TTradeAccountRecord {

    /**
     * The database generates this key on insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 账户id
     */
    @Column(name = "account_id")
    private Long accountId;

    /**
     * 用户id
     */
    @Column(name = "user_id")
    private Long userId;

    /**
     * 金额
     */
    private Long amount;

    /**
     * 创建时间(秒)
     */
    @Column(name = "gmt_create")
    private Long gmtCreate;
}
