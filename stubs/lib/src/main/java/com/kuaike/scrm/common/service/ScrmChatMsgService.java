/** Stand-in for the maker's SCRM chat message service (com.kuaike.scrm): 企微聊天记录, answered from the scrm database of stubs/sql. */
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.resp.ChatMsgRespDto;

import java.util.List;

public interface ScrmChatMsgService {

    /** 各联系人最近一条消息和最近一条收到的消息 */
    List<ChatMsgRespDto> queryChatMsgByContactId(Long bizId, List<String> contactIds);
}
