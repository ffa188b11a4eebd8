/** Stand-in for the maker's customer center (cn.mirevo.customer.center): modules a customer's mobile came from; written from how this code uses it. */
package cn.mirevo.customer.center.enums;

/**
 * 事件来源模块（客户的手机号从哪里来）
 */
public enum ModuleType {

    /**
     * 手动录入线索
     */
    LEADS_ADD("LEADS_ADD", "录入线索"),
    /**
     * 批量导入线索
     */
    LEADS_IMPORT("LEADS_IMPORT", "导入线索"),
    /**
     * 系统对接
     */
    API("API", "系统对接"),
    /**
     * 修改备注手机号
     */
    REMARK_MOBILE("REMARK_MOBILE", "备注手机号"),
    ;

    private final String code;
    private final String desc;

    ModuleType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }
}
