/*
 * Maps withdrawal status strings to enum constants. A static block fills a lookup table once from
 * every constant's status, getByStatus reads that table, and getStatus gives the string back.
 */
package cn.mirevo.crm.jyxb.enums;

import java.util.HashMap;
import java.util.Map;

public enum WithdrawStatus {
    /**
     * 成功
     */
    SUCCESS("success", "成功"),
    /**
     * 审核
     */
    VERIFY("verify", "审核"),
    /**
     * 审核不通过
     */
    FAILED("failed", "审核不通过"),
    /**
     * 取消
     */
    CANCELED("canceled", "取消"),
    /**
     * 自动取消
     */
    AUTO_CANCEL("auto_canceled", "自动取消"),
    /**
     * 待审核
     */
    APPLY("apply", "待审核"),
    /**
     * 待打款
     */
    PROCESSING("processing", "待打款");

    private final String status;
    private final String desc;

    private static final Map<String, WithdrawStatus> CACHE;

    static {
        Map<String, WithdrawStatus> map = new HashMap<>();
        for (WithdrawStatus e : values()) {
            map.put(e.status, e);
        }
        CACHE = map;
    }

    /**
     * The parameter named type is stored as the status string, which is the key used in the lookup
     * table.
     */
    WithdrawStatus(String type, String desc) {
        this.status = type;
        this.desc = desc;
    }

    /**
     * Matching is exact and case-sensitive. AUTO_CANCEL is found by "auto_canceled", not by its
     * constant name, and unknown or null input gives null.
     */
    public static WithdrawStatus getByStatus(String status) {
        return CACHE.get(status);
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
