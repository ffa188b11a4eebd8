/*
 * Table column groups, each keyed by a group name from TableGroupConstants and carrying a display
 * label and a seq from 1 to 9. A map from group name to constant is built from all constants once
 * at class load, and getTableGroupByName reads it.
 */
package cn.mirevo.crm.common.enums;

import cn.mirevo.crm.common.constants.TableGroupConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * 表格列数据分组（name 为 {@link TableGroupConstants} 中的分组名）
 */
public enum TableGroup {

    CUSTOMER_INFO(TableGroupConstants.CUSTOMER_INFO, "客户信息", 1),
    RESOURCE_INFO(TableGroupConstants.RESOURCE_INFO, "资源信息", 2),
    BUSINESS_INFO(TableGroupConstants.BUSINESS_INFO, "业务信息", 3),
    WX_CHANNEL(TableGroupConstants.WX_CHANNEL, "公众号渠道信息", 4),
    BIND_INFO(TableGroupConstants.BIND_INFO, "绑定信息", 5),
    FOLLOW_RECORD(TableGroupConstants.FOLLOW_RECORD, "跟进记录", 6),
    FOLLOW_STATISTICS(TableGroupConstants.FOLLOW_STATISTICS, "跟进统计", 7),
    CUSTOMER_TAGS(TableGroupConstants.CUSTOMER_TAGS, "客户标签", 8),
    ORDER_INFO(TableGroupConstants.ORDER_INFO, "订单信息", 9),
    ;

    private final String name;
    private final String cnName;
    private final int seq;

    /**
     * Keyed by group name. If two constants shared a name, the later put would replace the earlier
     * one in the map.
     */
    private static final Map<String, TableGroup> CACHE;

    static {
        Map<String, TableGroup> map = new HashMap<>();
        for (TableGroup e : TableGroup.values()) {
            map.put(e.name, e);
        }
        CACHE = map;
    }

    TableGroup(String name, String cnName, int seq) {
        this.name = name;
        this.cnName = cnName;
        this.seq = seq;
    }

    public String getName() {
        return name;
    }

    public String getCnName() {
        return cnName;
    }

    /**
     * seq runs 1 for CUSTOMER_INFO through 9 for ORDER_INFO, in declaration order.
     */
    public int getSeq() {
        return seq;
    }

    /**
     * Matches the exact group name string, not the enum constant name or cnName. A null or unknown
     * name gives null.
     */
    public static TableGroup getTableGroupByName(String name) {
        if (name == null) {
            return null;
        }
        return CACHE.get(name);
    }
}
