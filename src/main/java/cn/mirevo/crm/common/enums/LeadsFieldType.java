/*
 * Two lead field data types, text as 0 and integer as 1; only the number is exposed, through
 * getValue.
 */
package cn.mirevo.crm.common.enums;

/**
 * 线索字段数据类型（与 LeadsConfigDataType 取值一致）
 */
public enum LeadsFieldType {

    TEXT(0, "文本"),
    INTEGER(1, "整数"),
    ;

    private final int value;
    private final String desc;

    LeadsFieldType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
