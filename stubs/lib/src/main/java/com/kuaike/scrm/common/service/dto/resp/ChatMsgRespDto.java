/** Stand-in for the maker's SCRM DTO (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.service.dto.resp;

import java.util.Date;
import lombok.Data;

/** 联系人最近聊天 */
@Data
public class ChatMsgRespDto {

    /** 联系人id */
    private String contactId;

    /** 最近一条消息id */
    private String latestChatMsgId;

    /** 最近一条消息时间 */
    private Date latestChatTime;

    /** 最近一条收到的消息id */
    private String latestRecvChatMsgId;

    /** 最近一条收到的消息时间 */
    private Date latestRecvChatTime;
}
