/*
 * Names four list filters under codes 1 to 4, each with a Chinese label; getByType converts a
 * numeric code into its constant.
 */
package cn.mirevo.crm.teacher.enums;

import java.util.HashMap;
import java.util.Map;

public enum TeacherListType {

    COLLECT(1, "我收藏的"),

    SCHEDULE(2, "我排过课的"),

    CALL(3, "我外呼过的"),

    BIND(4, "我绑定的");

    private final int type;
    private final String desc;

    private static final Map<Integer, TeacherListType> CACHE;

    static {
        // Keys are the type codes, so each code must stay unique: a duplicate would overwrite the
        // earlier constant and hide it from getByType.
        Map<Integer, TeacherListType> map = new HashMap<>();
        for (TeacherListType e : TeacherListType.values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    TeacherListType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public static TeacherListType getByType(int type) {
        return CACHE.get(type);
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
