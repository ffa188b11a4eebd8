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
 * 交易账户
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("t_trade_account")
public class TTradeAccount {

    /**
     * 账户id
     */
    @TableId(value = "account_id", type = IdType.AUTO)
    @Column(name = "account_id")
    private Long accountId;

    /**
     * 账户类型 @JyxbAccountType
     */
    @Column(name = "account_type")
    private String accountType;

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
     * 余额
     */
    private Long balance;
}
