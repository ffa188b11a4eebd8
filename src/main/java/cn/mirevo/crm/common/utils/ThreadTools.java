/*
 * Lazily builds one shared thread pool for IO-bound work and registers it with the thread pool
 * monitor.
 */
package cn.mirevo.crm.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 公共线程池
 */
public final class ThreadTools {

    /**
     * IO 密集型任务的线程数：CPU 核数的两倍
     */
    private static final int IO_THREADS = Runtime.getRuntime().availableProcessors() * 2;

    /**
     * Volatile for the double-checked creation in getIoTaskThreadPool.
     */
    private static volatile ExecutorService ioTaskThreadPool;

    private ThreadTools() {
    }

    /**
     * IO 密集型任务（查库、远程调用）的公共线程池；队列满时由调用线程执行
     */
    public static ExecutorService getIoTaskThreadPool() {
        if (ioTaskThreadPool == null) {
            synchronized (ThreadTools.class) {
                if (ioTaskThreadPool == null) {
                    // Fixed at twice the CPU count (8 cores give 16 threads), with a 1000-slot
                    // queue; when the queue is full, the submitting thread runs the task itself
                    // instead of the task being rejected.
                    ThreadPoolExecutor pool = new ThreadPoolExecutor(IO_THREADS, IO_THREADS, 60L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(1000), new NamedThreadFactory("ioTask"),
                            new ThreadPoolExecutor.CallerRunsPolicy());
                    // Lets even core threads exit after 60 s idle, so an unused pool holds no
                    // threads.
                    pool.allowCoreThreadTimeOut(true);
                    ThreadPoolMonitorUtils.addToMonitor("ioTask", pool);
                    // Assigned last, so other threads only ever see a fully configured pool.
                    ioTaskThreadPool = pool;
                }
            }
        }
        return ioTaskThreadPool;
    }
}
