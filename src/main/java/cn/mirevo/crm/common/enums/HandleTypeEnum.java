/*
 * Maps the numeric handle_type of a channel allocation rule to one of six handling modes with a
 * display text. The static block indexes every constant by its number once, when the class loads.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 渠道分配规则的处理方式（leads_channel_alloc_rules 的 handle_type）
 */
public enum HandleTypeEnum {

    TO_SYSTEM(1, "系统自动分配"),
    TO_WECHAT(2, "分配给客户添加的企微成员"),
    TO_DEALER(3, "分配给成交人"),
    TO_SHARER(4, "分配给分享人"),
    TO_FOLLOWER(5, "分配给跟进人"),
    TO_LEADS_CLEAN(6, "进入线索清洗"),
    ;

    private final int value;
    private final String desc;

    /**
     * Filled only in the static block, which runs after all constants exist, and not changed
     * afterwards.
     */
    private static final Map<Integer, HandleTypeEnum> CACHE;

    static {
        Map<Integer, HandleTypeEnum> map = new HashMap<>();
        for (HandleTypeEnum e : HandleTypeEnum.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    HandleTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public static String getTypeDesc(Integer value) {
        // A null or unknown number, such as 7, yields an empty description rather than null.
        if (value == null || !CACHE.containsKey(value)) {
            return "";
        }
        return CACHE.get(value).desc;
    }
}
