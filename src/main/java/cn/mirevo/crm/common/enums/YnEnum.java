/*
 * Yes/no flag with NO as 0 and YES as 1, returned as a boxed Integer by getValue.
 */
package cn.mirevo.crm.common.enums;

/**
 * 是/否（0/1 标志）
 */
public enum YnEnum {

    NO(0, "否"),
    YES(1, "是"),
    ;

    private final Integer value;
    private final String desc;

    YnEnum(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getValue() {
        return value;
    }
}
