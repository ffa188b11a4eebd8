/*
 * Enum of codes 1 and 2 for choosing among several adding members. A static map from code to
 * constant is built once when the class loads, and getTypeDesc reads it, returning an empty string
 * when the code is unknown.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户添加了多个企微成员时分配给谁（add_qw_user_type）
 */
public enum AddQwUserType {

    LATEST(1, "最近添加的企微成员"),
    EARLIEST(2, "最早添加的企微成员"),
    ;

    private final int value;
    private final String desc;

    /**
     * Built inside the static block, so it is complete before any lookup runs.
     */
    private static final Map<Integer, AddQwUserType> CACHE;

    static {
        Map<Integer, AddQwUserType> map = new HashMap<>();
        for (AddQwUserType e : AddQwUserType.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    AddQwUserType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    /**
     * Example: getTypeDesc(2) returns EARLIEST's description, while getTypeDesc(null) and
     * getTypeDesc(3) both return "".
     */
    public static String getTypeDesc(Integer value) {
        if (value == null || !CACHE.containsKey(value)) {
            return "";
        }
        return CACHE.get(value).desc;
    }
}
