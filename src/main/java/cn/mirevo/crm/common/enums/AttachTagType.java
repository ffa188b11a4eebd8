/*
 * Page-source codes 1 to 7 for batch tagging. A map built when the class loads backs getType,
 * which returns null for a null code or an unknown one, such as 8.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 批量打标签的页面来源类型
 */
public enum AttachTagType {

    TMP_LIB(1, "临时库"),
    PRIVATE_LIB(2, "私有库"),
    CONTRACT_LIB(3, "成交库"),
    DEPT_LIB(4, "部门库"),
    PUB_LIB(5, "公海"),
    GLOBAL_LIB(6, "全局搜索"),
    LEADS_SHUFFLE(7, "线索清洗"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, AttachTagType> CACHE;

    static {
        Map<Integer, AttachTagType> map = new HashMap<>();
        for (AttachTagType e : AttachTagType.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    AttachTagType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public static AttachTagType getType(Integer value) {
        if (value == null) {
            return null;
        }
        return CACHE.get(value);
    }
}
