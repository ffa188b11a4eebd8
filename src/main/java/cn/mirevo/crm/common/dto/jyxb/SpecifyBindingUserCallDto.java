/*
 * Per-mobile row with two latest-call timestamps, either of which may be null.
 */
package cn.mirevo.crm.common.dto.jyxb;

import java.util.Date;

import lombok.Data;

/**
 * 指定绑定员工对客户的通话情况
 */
@Data
public class SpecifyBindingUserCallDto {

    private String mobile;

    /**
     * 绑定员工最近一次接通时间
     */
    private Date assignRecentSuccessCallTime;

    /**
     * 绑定员工最近一次未接通时间
     */
    private Date assignRecentUnSuccessCallTime;
}
