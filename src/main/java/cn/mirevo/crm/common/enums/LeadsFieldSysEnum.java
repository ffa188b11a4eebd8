/*
 * Lists the built-in lead fields with their configured snake-case column name, display name,
 * order, editability and config type, plus the camel-case names that header and rule expressions
 * use for them. A map keyed by the column name is built from all constants when the class loads,
 * and getByFieldName reads it.
 */
package cn.mirevo.crm.common.enums;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 线索系统字段（leads_config 中 is_system=1 的字段）。
 * fieldName 为字段配置中的名称（下划线），relateFields 为表头/规则表达式中与之对应的字段名（驼峰）。
 */
public enum LeadsFieldSysEnum {

    /**
     * NAME and MOBILE are the only entries marked not editable. NAME passes no related names, so
     * its list is empty.
     */
    NAME("name", "姓名", 0, false, 0),
    MOBILE("mobile", "手机号", 1, false, 0, "mobiles"),
    ID_NUM("id_num", "身份证号", 2, true, 0, "idNum"),
    AREA_ID("area_id", "所在城市", 3, true, 0, "areaId", "area"),
    GENDER("gender", "性别", 4, true, 0),
    QQ("qq", "QQ", 5, true, 0),
    WECHAT("wechat", "微信", 6, true, 0),
    MAIL("mail", "邮箱", 7, true, 0),
    AGE("age", "年龄", 8, true, 0),
    GRADUATED("graduated", "毕业院校", 9, true, 0),
    EDUCATION("education", "学历", 10, true, 0),
    MAJOR("major", "专业", 11, true, 0),
    /**
     * MARKET_USER_ID is the only entry with configType 1 and the only one whose seq is beyond 11.
     */
    MARKET_USER_ID("market_user_id", "推广人", 20, true, 1, "marketUserId", "marketUserName"),
    ;

    private final String fieldName;
    private final String name;
    private final int seq;
    private final boolean editable;
    /**
     * @see ConfigType
     */
    private final int configType;
    private final List<String> relateFields;

    private static final Map<String, LeadsFieldSysEnum> CACHE;

    static {
        Map<String, LeadsFieldSysEnum> map = new HashMap<>();
        for (LeadsFieldSysEnum e : LeadsFieldSysEnum.values()) {
            map.put(e.fieldName, e);
        }
        CACHE = map;
    }

    LeadsFieldSysEnum(String fieldName, String name, int seq, boolean editable, int configType, String... relateFields) {
        this.fieldName = fieldName;
        this.name = name;
        this.seq = seq;
        this.editable = editable;
        this.configType = configType;
        // Copies the varargs into a new list and wraps it read-only, so add or remove through
        // getRelateFields throws UnsupportedOperationException instead of changing the shared
        // constant.
        this.relateFields = Collections.unmodifiableList(Lists.newArrayList(relateFields));
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getName() {
        return name;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isEditable() {
        return editable;
    }

    public int getConfigType() {
        return configType;
    }

    public List<String> getRelateFields() {
        return relateFields;
    }

    /**
     * Matches the snake-case column name only. 'id_num' finds ID_NUM, while the camel-case 'idNum'
     * returns null.
     */
    public static LeadsFieldSysEnum getByFieldName(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        return CACHE.get(fieldName);
    }
}
