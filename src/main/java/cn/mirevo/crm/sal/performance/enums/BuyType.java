/*
 * Enumerates purchase types by integer code and label, and resolves a stored code back to its
 * constant through a map built once at class load.
 */
package cn.mirevo.crm.sal.performance.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 购买类型
 */
public enum BuyType {

    COMMON_CHARGE(1, "普通充值"),
    PROMOTION(2, "推广渠道充值"),
    CHANGE_LESSON_BUY(3, "换课中心购买"),
    LIVE_LESSON_BUY(4, "直播课购买"),
    TEACHER_PROMOTION(5, "老师推荐首充"),
    ;

    private Integer type;
    private String desc;

    private static final Map<Integer, BuyType> CACHE = Arrays.stream(values()).collect(Collectors.toMap(BuyType::getType, x-> x));

    BuyType(Integer type, String desc){
        this.type = type;
        this.desc = desc;
    }

    /**
     * Returns null, not an exception, for a code with no constant.
     */
    public static BuyType getByType(Integer type){
        return CACHE.get(type);
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
