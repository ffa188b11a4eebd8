/** Stand-in for the maker's SCRM follow-record message type (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 跟进记录消息类型
 */
public enum FollowRecordMsgType {

    /** 企业微信聊天 */
    WEWORK_CHAT(1),
    /** 通话 */
    CALL(2),
    /** 短信 */
    SMS(3),
    /** 主动跟进 */
    ACTIVE_FOLLOW(4),
    ;

    private final int value;

    FollowRecordMsgType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static final Map<Integer, FollowRecordMsgType> CACHE = new HashMap<>();

    static {
        for (FollowRecordMsgType e : values()) {
            CACHE.put(e.value, e);
        }
    }

    /**
     * 按取值查找，未知或 null 返回 null
     */
    public static FollowRecordMsgType getType(Integer value) {
        return value == null ? null : CACHE.get(value);
    }
}
