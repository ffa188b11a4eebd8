/*
 * Lombok data holder for one call record. Its boxed numbers and dates may be null when a message
 * leaves them out.
 */
package cn.mirevo.crm.common.dto.call;

import java.util.Date;

import lombok.Data;

/**
 * 通话记录（通话记录 kafka 消息的 data）
 */
@Data
public class CallRecord {

    /**
     * 通话编号
     */
    private String num;

    private Long bizId;

    /**
     * 呼叫员工
     */
    private Long userId;

    /**
     * 员工所在部门
     */
    private Long nodeId;

    /**
     * 客户手机号
     */
    private String customerPhone;

    /**
     * 通话状态：1=接通
     */
    private Integer status;

    /**
     * 通话开始时间
     */
    private Date startTime;

    /**
     * 通话时长（秒）
     */
    private Integer callDuration;

    private Date createTime;
}
