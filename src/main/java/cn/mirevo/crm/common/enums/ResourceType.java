/*
 * Two resource classes, codes 1 and 2, each with a label, resolved from a code through a public
 * map built when the class loads.
 */
package cn.mirevo.crm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 资源类型
 */
public enum ResourceType {

    A(1, "a类"),
    C(2, "c类");

    private int type;
    private String desc;

    ResourceType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Reads MAP, which the static block fills before any call can run, so getByType(2) yields C
     * and an unknown code yields null.
     */
    public static ResourceType getByType(int type){
        return MAP.get(type);
    }

    public static final Map<Integer,ResourceType> MAP;

    static {
        MAP = Arrays.stream(values()).collect(Collectors.toMap(a -> a.getType(), a -> a));
    }

}
