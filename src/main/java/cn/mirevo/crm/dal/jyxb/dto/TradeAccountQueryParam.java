/*
 * Lookup keys for trade accounts by account id, user id and user type, built with Lombok's builder
 * or setters.
 */
package cn.mirevo.crm.dal.jyxb.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 交易账户查询条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TradeAccountQueryParam {

    private Long accountId;

    private Long userId;

    private Integer userType;
}
