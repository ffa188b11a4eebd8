/*
 * Processing outcomes for order performance, with integer statuses 0 (success), 1 (processing) and
 * 2 (failure). A status-to-constant map built once at class load lets a stored status be turned
 * back into its constant.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum OrderPerformanceDealStatus {
    SUCCESS(0, "成功"),
    PROCESSING(1, "处理中"),
    FAILD(2, "失败"),
    ;
    private Integer status;
    private String desc;
    private static final Map<Integer, OrderPerformanceDealStatus> CACHE;

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    static {
        Map<Integer, OrderPerformanceDealStatus> map = new HashMap<Integer, OrderPerformanceDealStatus>();
        for (OrderPerformanceDealStatus e : OrderPerformanceDealStatus.values()) {
            map.put(e.status, e);
        }
        CACHE = map;
    }

    OrderPerformanceDealStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    /**
     * The int is boxed to match the Integer keys, so get(1) yields PROCESSING, and an unlisted
     * status such as get(3) yields null.
     */
    public static OrderPerformanceDealStatus get(int status) {
        return CACHE.get(status);
    }
}
