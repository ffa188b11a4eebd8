package cn.mirevo.crm.common.enums;

/**
 * 导入/新增线索时，线索当前所在的位置
 */
public enum WhereIs {

    /**
     * 新线索，系统中不存在
     */
    NEW_LEADS,
    /**
     * 在待清洗（待分配）库
     */
    SHUFFLE_LIB,
    /**
     * 在废弃库
     */
    ABANDON_LIB,
    /**
     * 在公海
     */
    PUBLIC_LIB,
    /**
     * 在部门公海
     */
    DEPT_LIB,
    /**
     * 在个人库（临时库/私有库/成交库）
     */
    PRIVATE_LIB,
}
