/*
 * Holds a per-thread flag that marks whether the current thread is repairing data.
 */
package cn.mirevo.crm.statistics.utils;

/**
 * 数据修复的线程上下文：当前线程是否在修复数据中（修复时打印明细日志）
 */
public final class FixContext {

    private static final ThreadLocal<Boolean> FIXING = new ThreadLocal<>();

    private FixContext() {
    }

    /**
     * @return 当前线程是否在修复数据中，未标记时为false
     */
    public static boolean get() {
        // Comparing with Boolean.TRUE avoids unboxing null when the thread never set the flag.
        return Boolean.TRUE.equals(FIXING.get());
    }
}
