/*
 * Maps a refund channel code to its constant through a map built from values() when the class
 * loads. Codes run from -1 for unknown up to 3.
 */
package cn.mirevo.crm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @ClassName RefundChannelEnum
 * @Description 退款渠道枚举
 */
public enum RefundChannelEnum {
    /**
     * 未知
     */
    NONE(-1, "未知"),

    /**
     * 支付宝
     */
    ALIPAY(0, "支付宝"),

    /**
     * 微信
     */
    WECHAT(1, "微信"),

    /**
     * 通用余额
     */
    BALANCE(2, "通用余额"),

    /**
     * 专属余额
     */
    RELATION(3, "专属余额"),
    ;

    private Integer code;

    private String desc;

    RefundChannelEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    private static final Map<Integer, RefundChannelEnum> MAP;

    static {
        // toMap throws if two constants share a code, so the class could not load.
        MAP = Arrays.stream(values())
                .collect(Collectors.toMap(a -> a.getCode(), a -> a));
    }

    /**
     * of(-1) returns NONE, but a code with no constant, such as of(4), returns null rather than
     * NONE.
     */
    public static RefundChannelEnum of(Integer code) {
        return MAP.get(code);
    }

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

}
