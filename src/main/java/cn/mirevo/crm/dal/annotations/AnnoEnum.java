/*
 * Lists six creator, updater, timestamp and id fields, and each constant carries a camel-case name
 * string that getAnnoType returns.
 */
package cn.mirevo.crm.dal.annotations;

/**
 * 注解赋值
 */
public enum AnnoEnum {

    CREATE_BY("createBy"),
    UPDATE_BY("updateBy"),
    CREATE_TIME("createTime"),
    UPDATE_TIME("updateTime"),
    BIZ_ID("bizId"),
    CORP_ID("corpId");

    private String annoType;

    AnnoEnum(String annoType) {
        this.annoType = annoType;
    }

    public String getAnnoType() {
        return annoType;
    }
}
