/*
 * Initializer that creates a business's CRM database, grants a user access to it, and creates its
 * tables.
 */
package cn.mirevo.crm.init.service;

public interface SchemaService extends BaseInit {

    /**
     * 创建CRM库
     */
    void createDatabase(String database);

    /**
     * 授权
     */
    void grant(String database, String user);

    /**
     * 创建表
     */
    void createTables(String database);

}
