/*
 * Six lead processing states numbered 0 to 5 in declaration order; only the number leaves the
 * enum, through getValue.
 */
package cn.mirevo.crm.common.enums;

/**
 * 线索处理状态（leads_lib 的 status）
 */
public enum LeadsStatus {

    NOT_PROCESS(0, "未处理"),
    AUTO_ALLOC(1, "待自动分配"),
    ALLOC_FINISH(2, "分配完成"),
    PRIVATE(3, "分配到个人"),
    DEPARTMENT(4, "分配到部门"),
    ABANDON(5, "已废弃"),
    ;

    private final int value;
    private final String desc;

    LeadsStatus(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
