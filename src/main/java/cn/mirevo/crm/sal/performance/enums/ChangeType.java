/*
 * Enumerates recharge-record change kinds (charge, consume, refund) by integer code and label,
 * with a code-to-constant map built at class load.
 */
package cn.mirevo.crm.sal.performance.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 充值记录变更类型
 */
public enum ChangeType {

    CHARGE(1, "充值"),
    CONSUME(2, "消耗"),
    REFUND(3, "退款"),
    ;

    private Integer type;
    private String desc;

    private static final Map<Integer, ChangeType> CACHE = Arrays.stream(values()).collect(Collectors.toMap(ChangeType::getType, x->x));

    ChangeType(Integer type, String desc){
        this.type = type;
        this.desc = desc;
    }

    /**
     * Yields null for an unmapped code such as 4, so callers must check the result.
     */
    public static ChangeType getByType(Integer type){
        return CACHE.get(type);
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
