/** Stand-in for the maker's customer center (cn.mirevo.customer.center): types of customer events; written from how this code uses it. */
package cn.mirevo.customer.center.enums;

/**
 * 客户事件类型（customer_event.event_type）
 */
public enum EventType {

    /**
     * 新增手机号
     */
    ADD_MOBILE("ADD_MOBILE", "新增手机号"),
    ;

    private final String code;
    private final String desc;

    EventType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }
}
