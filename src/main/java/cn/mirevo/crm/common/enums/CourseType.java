/*
 * Describes course kinds, each with an integer code, a hyphenated type string and a display label,
 * and resolves either key back to a constant through two maps built at class load. The string
 * lookup returns null for unknown input, but the code lookup falls back to NONE, and the isType
 * helpers inherit these two behaviours.
 */
package cn.mirevo.crm.common.enums;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public enum CourseType {
    NONE(0, "", ""),
    OFFLINE(1, "offline-course", ""),
    ONLINE(2, "online-course", "1对1辅导"),
    CLASS(3, "class-course", "普通班课"),
    SERIES(4, "series-course", "互动小班课"),
    TEAM_CLASS(5, "team-class", "临时小班课"),
    PUBLIC(6, "public-course", "免费公开课"),
    LIVE_COURSE(7, "live-course", "精品直播课"),
    IM_COURSE(8, "im-course", "im虚拟课程"),
    SCHEDULE_ONLINE_COURSE(9, "schedule-online-course", "预约一对一课"),
    ;
    private final String type;
    private final int code;
    private final String desc;

    /**
     * A public, mutable list holding the type strings of five course kinds, in the order ONLINE,
     * SCHEDULE_ONLINE_COURSE, LIVE_COURSE, PUBLIC, TEAM_CLASS.
     */
    public static List<String> COURSE_RECORD_QUERY_PARAM = Lists.newArrayList(
            ONLINE.getType(), SCHEDULE_ONLINE_COURSE.getType(), LIVE_COURSE.getType(), PUBLIC.getType(), TEAM_CLASS.getType());

    /**
     * Collectors.toMap throws on duplicate keys, so any two constants sharing a type string would
     * stop the class from loading. NONE's empty string is a key too, so courseType("") returns
     * NONE.
     */
    private static Map<String, CourseType> typeMap = Arrays.asList(CourseType.values()).stream()
            .collect(Collectors.toMap(CourseType::getType, t -> t));
    private static Map<Integer, CourseType> codeMap = Arrays.asList(CourseType.values()).stream()
            .collect(Collectors.toMap(CourseType::getCode, t -> t));

    /**
     * The code comes first in the arguments even though type is declared first, so ONLINE(2,
     * "online-course", ...) has code 2.
     */
    CourseType(int code, String type, String desc) {
        this.code = code;
        this.type = type;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public int getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    /**
     * An unknown string such as "video-course" gives null here, not NONE.
     */
    public static CourseType courseType(String type) {
        return typeMap.get(type);
    }

    /**
     * An unknown code such as 42 gives NONE instead of null.
     */
    public static CourseType courseType(int code) {
        return Optional.ofNullable(codeMap.get(code)).orElse(CourseType.NONE);
    }

    /**
     * An unknown value resolves to null, so the result is false for every non-null type.
     */
    public static boolean isType(CourseType type, String value) {
        CourseType _type = CourseType.courseType(value);
        return _type == type;
    }

    public static boolean isType(CourseType type, int code) {
        CourseType _type = CourseType.courseType(code);
        return _type == type;
    }
    /**
     * A fixed literal naming four of the type strings; it does not follow later changes to the
     * constants.
     */
    public static final  String allowValues = "offline-course, online-course, class-course, series-course";
}
