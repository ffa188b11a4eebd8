/*
 * Row type mapping a mobile string to a Long user id.
 */
package cn.mirevo.crm.common.dto.jyxb;

import lombok.Data;

/**
 * 手机号与绑定员工
 */
@Data
public class Mobile2UserId {

    private String mobile;

    private Long userId;
}
