/*
 * Customer stages 1 to 9, from awaiting follow-up through refunded to invalid, each with a label.
 * A map built at class load resolves a stage from its label text, not from its number.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum JyxbStageEnum implements EnumService{

    STAGE_1(1, "待跟进"),
    STAGE_2(2, "意向客户"),
    STAGE_3(3, "约课客户"),
    STAGE_4(4, "已上试听课"),
    STAGE_5(5, "首充客户"),
    STAGE_6(6, "续费客户"),
    STAGE_7(7, "申请退费中"),
    STAGE_8(8, "已退费"),
    INVALID_CUSTOMER(9, "无效客户"),
    ;

    private final int value;
    private final String desc;

    JyxbStageEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    /**
     * Keyed by desc with put, so if two constants shared a label, the later one would silently
     * replace the earlier one.
     */
    private static final Map<String, JyxbStageEnum> CACHE;
    static {
        Map<String, JyxbStageEnum> map = new HashMap<>();
        for (JyxbStageEnum e : JyxbStageEnum.values()) {
            map.put(e.desc, e);
        }
        CACHE = map;
    }

    /**
     * Needs the exact label text: "意向客户" gives STAGE_2, while a number as text, extra spaces or an
     * unknown label gives null.
     */
    public static JyxbStageEnum getType(String desc){
        return CACHE.get(desc);
    }

}
