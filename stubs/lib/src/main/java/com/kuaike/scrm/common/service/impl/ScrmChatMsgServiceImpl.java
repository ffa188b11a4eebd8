/**
 * Stand-in for the maker's SCRM chat message service (com.kuaike.scrm): answers from scrm.chat_msg (企微会话消息: 联系人,
 * 是否客户发来, 时间) of stubs/sql/scrm.sql.
 */
package com.kuaike.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.kuaike.scrm.common.service.ScrmChatMsgService;
import com.kuaike.scrm.common.service.dto.resp.ChatMsgRespDto;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Service
public class ScrmChatMsgServiceImpl implements ScrmChatMsgService {

    private final NamedParameterJdbcTemplate jdbc;

    public ScrmChatMsgServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbc = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    @Override
    public List<ChatMsgRespDto> queryChatMsgByContactId(Long bizId, List<String> contactIds) {
        if (bizId == null || contactIds == null) {
            return Lists.newArrayList();
        }
        List<String> ids = contactIds.stream().filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
        if (ids.isEmpty()) {
            return Lists.newArrayList();
        }
        Map<String, ChatMsgRespDto> result = new LinkedHashMap<>();
        // 按时间升序读, 后读到的覆盖先读到的, 即得最近一条
        jdbc.query("SELECT msg_id, contact_id, is_recv, send_time FROM scrm.chat_msg WHERE biz_id = :bizId AND contact_id IN (:ids)"
                        + " ORDER BY send_time, id",
                new MapSqlParameterSource("bizId", bizId).addValue("ids", ids), rs -> {
                    String contactId = rs.getString("contact_id");
                    ChatMsgRespDto dto = result.computeIfAbsent(contactId, k -> {
                        ChatMsgRespDto d = new ChatMsgRespDto();
                        d.setContactId(k);
                        return d;
                    });
                    Timestamp sendTime = rs.getTimestamp("send_time");
                    Date time = sendTime == null ? null : new Date(sendTime.getTime());
                    dto.setLatestChatMsgId(rs.getString("msg_id"));
                    dto.setLatestChatTime(time);
                    if (rs.getInt("is_recv") == 1) {
                        dto.setLatestRecvChatMsgId(rs.getString("msg_id"));
                        dto.setLatestRecvChatTime(time);
                    }
                });
        return new ArrayList<>(result.values());
    }
}
