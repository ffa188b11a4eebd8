/*
 * Maps each lead field type to an integer code and a lowercase text name, with codes running 0 to
 * 6 in declaration order.
 */
package cn.mirevo.crm.common.dto.conf;

public enum LeadsConfigDataType {
    TEXT(0,"text"),INT(1,"int"),FLOAT(2,"float"),
    DATE(3,"date"),SELECT(4,"select"),MULTI_SELECT(5,"multi_select"),
    DATETIME(6,"datetime");
    private int value;
    private String desc;

    public int getValue() {
        return value;
    }

    public String getDesc(){
        return desc;
    }

    LeadsConfigDataType(int i, String desc) {
        this.value = i;
        this.desc = desc;
    }
}
