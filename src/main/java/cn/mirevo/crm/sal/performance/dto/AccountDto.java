package cn.mirevo.crm.sal.performance.dto;

import lombok.Data;

/**
 * 充值单的收款账户
 */
@Data
public class AccountDto {

    /** 账户ID */
    private Long accountId;

    /** 账户类型 */
    private String accountType;

    /** 老师账户为老师ID，机构账户为机构ID（未找到为0），否则为账户的用户ID */
    private Long id;
}
