/** Stand-in for the maker's SCRM stage type (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.enums;

/**
 * 客户阶段类型
 */
public enum StageType {

    /** 流转阶段 */
    FLOWING(1),
    /** 结束阶段 */
    END(2),
    ;

    private final int value;

    StageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
