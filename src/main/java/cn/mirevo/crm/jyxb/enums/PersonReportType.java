/*
 * Names four report periods (today, yesterday, this week and this month), coded 1 to 4, and turns
 * a code back into its constant through a map built when the class loads.
 */
package cn.mirevo.crm.jyxb.enums;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum PersonReportType {
    TODAY(1, "今日"),
    YESTERDAY(2, "昨日"),
    THIS_WEEK(3, "本周"),
    THIS_MONTH(4, "本月"),
    ;

    private final int type;
    private final String desc;

    private static final Map<Integer, PersonReportType> CACHE;
    static {
        Map<Integer, PersonReportType> map = new HashMap<>();
        for (PersonReportType e : values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    PersonReportType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public static PersonReportType getByType(int type) {
        return  CACHE.get(type);
    }

    /**
     * Returns the cache's live key view, holding codes 1 to 4, in HashMap iteration order.
     */
    public static Set<Integer> getTypes(){ return CACHE.keySet(); }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
