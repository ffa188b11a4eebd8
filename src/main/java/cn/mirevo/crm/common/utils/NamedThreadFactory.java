/*
 * Creates normal-priority, non-daemon threads named prefix-N, where N counts up from 1 for each
 * factory instance.
 */
package cn.mirevo.crm.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 带名称前缀的线程工厂，线程名为 前缀-序号，便于在日志和线程栈中识别线程池
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    /**
     * Atomic, so concurrent newThread calls never get the same number; the prefix ioTask gives
     * ioTask-1, ioTask-2, and so on.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + "-" + threadNumber.getAndIncrement());
        // Non-daemon threads keep the JVM running until their pool is shut down.
        thread.setDaemon(false);
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    }
}
