/*
 * Maps the integer class-type codes 1 to 5 to enum constants, each carrying a display description;
 * getByType turns a stored code back into its constant through a map filled once when the class
 * loads.
 */
package cn.mirevo.crm.jyxb.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 老师授课授权的授课对象类型
 */
public enum ClassType {
    ONE_TO_ONE_FEE_CLASS(1, "1对1正价课"),
    ONE_TO_ONE_TRIAL_CLASS(2, "1对1试听课"),

    ONLINE_LARGE_CLASS(3, "直播大班课"),

    TEMP_SMALL_CLASS(4, "临时小班课"),

    FREE_PUBLIC_CLASS(5, "免费公开课")
    ;

    private final int type;
    private final String desc;

    private static final Map<Integer, ClassType> CACHE;
    static {
        Map<Integer, ClassType> map = new HashMap<>();
        for (ClassType e : values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    ClassType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Unknown codes such as 0 or 6 return null rather than throwing, so callers must check for
     * null.
     */
    public static ClassType getByType(int type) {
        return  CACHE.get(type);
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
