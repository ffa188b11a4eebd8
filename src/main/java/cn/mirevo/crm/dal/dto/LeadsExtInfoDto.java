/*
 * Serializable holder of per-lead aggregate activity figures, keyed by customer and lead: call,
 * SMS, tag, follow-up and order counts, order money totals, and the time and id of the latest
 * call, chat, SMS and order. Lombok's @Data generates its accessors, equals, hashCode and
 * toString.
 */
package cn.mirevo.crm.dal.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class LeadsExtInfoDto implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible field changes.
     */
    private static final long serialVersionUID = -6474050002930790483L;

    private Long customerId;

    private Long leadsId;

    /**
     * 共通部分
     */
    private Integer callCount;

    private Integer callSuccessCount;

    private Integer tagCount;

    private Integer followCount;
    private Date lastFollowTime;

    private Integer orderCount;

    private Long orderAmount;

    private Long orderPaidAmount;

    private Long orderRefundAmount;

    private Integer leadsBindingCount;

    /**
     * 最近一次拨打时间
     */
    private Date latestCallTime;

    /**
     * Id of the call made at latestCallTime.
     */
    private String latestCallRecordId;

    /**
     * 最后一次发送微信消息
     */
    private Date latestChatTime;

    /**
     * 最后一次接收微信消息
     */
    private Date latestRecvChatTime;
    /**
     * 最后一次发送微信消息id
     */
    private String latestChatMsgId;

    /**
     * 最后一次接收微信消息id
     */
    private String latestRecvChatMsgId;

    private Integer smsCount;
    private Integer smsSuccessCount;
    private Date latestSmsTime;
    private String latestSmsId;
    /*
     * 最近下单时间
     */
    private Date latestOrderTime;
    private String latestOrderNo;

}
