/*
 * Holds two pieces of state for choosing per-business table names. One is a process-wide catalog
 * name set by initCatalog at startup, and the other is a per-thread bizId. getCatalog joins them
 * into a backquoted schema name, and getSuffer builds a table suffix. Callers put a bizId before
 * the data access and clear it afterwards, because a pooled thread would otherwise keep the
 * previous business's id.
 */
package cn.mirevo.crm.dal.util;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用来控制表是表名
 *
 */
public final class BizTableContext {

    private static final Logger log = LoggerFactory.getLogger(BizTableContext.class);
    /**
     * Static and shared by all threads, unlike the bizId. It is written by initCatalog.
     */
    public static String catalog;

    private BizTableContext() {
    }

    /**
     * 初始化catalog，应用启动时调用
     * @param catalog catalog名称
     */
    public static void initCatalog(String catalog) {
        BizTableContext.catalog = catalog;
    }

    private static final ThreadLocal<Long> CONTEXT = new ThreadLocal<>();

    /**
     * 将bizId放入ThreadLocal
     *
     * @param bizId
     */
    public static void putBizId(Long bizId) {
        CONTEXT.set(bizId);
    }

    /**
     * 清除ThreadLocal
     */
    public static void clear() {
        CONTEXT.remove();
    }

    /**
     * 获取ThreadLocal的bizId
     *
     * @return
     */
    public static Long getBizId() {
        return CONTEXT.get();
    }

    /**
     * 获取catalog+bizId
     *
     * @return
     */
    public static String getCatalog() {
        Long bizId = CONTEXT.get();
        if (bizId == null) {
            return null;
        }
        if (StringUtils.isBlank(catalog)) {
            return null;
        }
        // With catalog crm, a bizId of 0 gives `crm` and a bizId of 7 gives `crm_7`.
        if (bizId == 0) {
            return String.format("`%s`", catalog);
        }
        return String.format("`%s_%d`", catalog, bizId);
    }

    /**
     * 获取"_bizId"形式的后缀
     *
     * @return
     */
    public static String getSuffer() {
        Long bizId = CONTEXT.get();
        if (bizId == null) {
            return null;
        }
        // With a bizId of 7 this gives "_7". Unlike getCatalog, it ignores the catalog and does
        // not special-case 0, so 0 gives "_0".
        return String.format("_%d", bizId);
    }
}
