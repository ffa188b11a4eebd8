/*
 * Lookup keys for trade sub-accounts: account id, user id and user type, plus the peer user's
 * type, built with Lombok's builder.
 */
package cn.mirevo.crm.dal.jyxb.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 交易子账户查询条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelTradeAccountQueryParam {

    private Long accountId;

    private Long userId;

    private Integer userType;

    private Integer peerUserType;
}
