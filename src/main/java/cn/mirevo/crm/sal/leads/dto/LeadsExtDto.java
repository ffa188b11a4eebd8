/*
 * Per-lead contact statistics: call and SMS attempt counts, success counts, and the time and id of
 * the latest call and message. The counts are boxed Integers, so they are null until populated.
 */
package cn.mirevo.crm.sal.leads.dto;

import lombok.Data;

import java.util.Date;

@Data
public class LeadsExtDto {

    /**
     * 呼叫通话次数
     */
    private Integer callCount;

    /**
     * 呼叫通话应答次数
     */
    private Integer callSuccessCount;

    /**
     * 最近一次通话的时间
     */
    private Date latestCallTime;

    /**
     * 最近一次通话 的ID
     */
    private String latestCallRecordId;


    /**
     *  短信次数
     */
    private Integer smsCount;


    /**
     *  短信发送成功次数
     */
    private Integer smsSuccessCount;

    /**
     *  最近一次发送短信 时间
     */
    private Date latestSmsTime;

    /**
     *  最近一次发送短信ID
     */
    private String latestSmsId;

}
