/*
 * Numbers the ways a lead enters the system, each with a display text, a channel code and an
 * explanation, where the code and explanation may be empty. A map from number to constant is built
 * once at class load. getType reads that map, and getTypeDesc and getTypeExplain build on getType.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 线索来源类型（录入方式，leads_lib / raw_leads_lib 的 source_type）。
 * 取值 >= 2 的都属于系统对接；code 为系统对接渠道在 SCRM 中的渠道编号，有 code 的来源才有渠道分配规则。
 */
public enum SourceType {

    MANUAL(0, "手动录入", "", ""),
    BATCH_IMPORT(1, "批量导入", "", ""),
    API(2, "系统对接", "", ""),
    SCRM_SYNC(3, "系统对接-企微获客", "scrm_sync", "通过企业微信添加的客户"),
    TRADE_SYNC(4, "系统对接-成交码获客", "trade_sync", "通过成交码下单的客户"),
    AD_SYNC(5, "系统对接-广告获客", "ad_sync", "通过广告投放获取的客户"),
    DYNAMIC_FORM_SYNC(6, "系统对接-动态表单", "dynamic_form_sync", "通过动态表单提交的客户"),
    LIVE_COMMERCE(7, "系统对接-直播带货", "live_commerce", "通过直播带货下单的客户"),
    /**
     * APPLET_SHOP, like API and JYXB, is at 2 or above yet has an empty code, so by the class
     * comment it has no channel allocation rules.
     */
    APPLET_SHOP(8, "系统对接-商品链接", "", "通过小程序商品链接下单的客户"),
    JYXB(9, "家有学霸", "", ""),
    ;

    private final int value;
    private final String desc;
    private final String code;
    private final String explain;

    private static final Map<Integer, SourceType> CACHE;

    static {
        Map<Integer, SourceType> map = new HashMap<>();
        for (SourceType e : SourceType.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    SourceType(int value, String desc, String code, String explain) {
        this.value = value;
        this.desc = desc;
        this.code = code;
        this.explain = explain;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public String getCode() {
        return code;
    }

    public static SourceType getType(Integer value) {
        if (value == null) {
            return null;
        }
        return CACHE.get(value);
    }

    /**
     * Unlike HandleTypeEnum.getTypeDesc, this returns null, not an empty text, for a null or
     * unknown number such as 10.
     */
    public static String getTypeDesc(Integer value) {
        SourceType type = getType(value);
        return type == null ? null : type.desc;
    }

    /**
     * Returns null for an unknown number. It returns an empty text for MANUAL, BATCH_IMPORT, API
     * and JYXB, whose explanation is empty.
     */
    public static String getTypeExplain(Integer value) {
        SourceType type = getType(value);
        return type == null ? null : type.explain;
    }
}
