/*
 * Declares the contract each initializer follows: a per-business isInitialized check and an
 * initialize action. It also holds the step keys that InitStepService stores as done flags,
 * grouped by prefix into schema, defaults and history steps.
 */
package cn.mirevo.crm.init.service;

public interface BaseInit {


    /**
     * 初始化步骤
     */
    String SCHEMA_CREATE_DATABASE = "schema:create_database";
    String SCHEMA_GRANT = "schema:grant";
    String SCHEMA_CREATE_TABLES = "schema:create_tables";

    String DEFAULTS_LEADS_CONFIG = "defaults:leads_config";
    String DEFAULTS_TRANSFER_RULE = "defaults:leads_transfer_rules";
    String DEFAULTS_PRODUCT_LINE = "defaults:product_line";
    String DEFAULTS_SALES_AREA = "defaults:sales_area";

    String HISTORY_WEWORK_CONTACT_RELATION = "history:wework_contact_relation";
    String HISTORY_EXT_INFO = "history:leads_ext_info";

    /**
     * 是否初始化
     */
    boolean isInitialized(Long bizId);

    /**
     * 初始化
     */
    void initialize(Long bizId);
}
