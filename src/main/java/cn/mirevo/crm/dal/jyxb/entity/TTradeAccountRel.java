/*
 * Maps t_trade_account_rel, which ties one account to two users: the owner (userId, userType) and
 * a peer (peerUserId, peerUserType). The user types are Integer codes and the account type is a
 * String code, with the same column types as TTradeAccount.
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
 * 交易子账户关系（学生与老师/机构）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("t_trade_account_rel")
public class TTradeAccountRel {

    /**
     * The database generates this key for the relation row, and the account itself is referenced
     * through accountId, not through this id.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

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
     * 对方用户id（老师/机构）
     */
    @Column(name = "peer_user_id")
    private Long peerUserId;

    /**
     * 对方用户类型 @JyxbUserType
     */
    @Column(name = "peer_user_type")
    private Integer peerUserType;
}
