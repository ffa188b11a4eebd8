/*
 * Enumerates the attendance states of a booked course, from waiting to attend through attended,
 * absent and cancelled to pending or cancelled scheduling, and maps stored integer codes to
 * constants through a lookup map filled when the class loads.
 */
package cn.mirevo.crm.sal.book.enums;

import java.util.HashMap;
import java.util.Map;

public enum AttendCourseStatusEnum {

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    WAIT_ATTEND(1, "待上课"),
    ATTENDED(2, "已上课"),
    ABSENT_COURSE(3, "缺课"),
    CANCELED(4, "已取消"),
    SCHEDULED_COURSE(5, "待排课"),
    CANCAL_SCHEDULED_COURSE(6, "取消待排课"),
    ;
    private final int value;
    private final String desc;

    private static final Map<Integer, AttendCourseStatusEnum> CACHE;

    static {
        // The 4 is only an initial capacity, and the HashMap grows as needed to hold all six
        // codes.
        CACHE = new HashMap<>(4);
        for (AttendCourseStatusEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    AttendCourseStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Returns null for any code outside 1 to 6.
     */
    public static AttendCourseStatusEnum get(int status){
        return CACHE.get(status);
    }

}
