/*
 * Keeps a registry from name to pool and, once the first pool is registered, starts one background
 * scheduler that logs every registered pool each minute. addToMonitor fills the registry and
 * starts the scheduler lazily. report reads the registry on the scheduler thread, drops pools that
 * have terminated and logs the rest.
 */
package cn.mirevo.crm.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程池监控：登记的线程池每分钟在日志中输出一次运行状态（活跃线程、队列长度、完成任务数等）
 */
public final class ThreadPoolMonitorUtils {
    private static final Logger log = LoggerFactory.getLogger(ThreadPoolMonitorUtils.class);

    /**
     * 输出间隔（秒）
     */
    private static final long PERIOD_SECONDS = 60L;

    /**
     * A concurrent map, because registration runs on caller threads while report iterates over the
     * map on the scheduler thread.
     */
    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    /**
     * Volatile, so the unlocked check in startIfNecessary sees a scheduler published by another
     * thread.
     */
    private static volatile ScheduledExecutorService scheduler;

    private ThreadPoolMonitorUtils() {
    }

    /**
     * 登记一个线程池，同名的后登记者覆盖先登记者
     */
    public static void addToMonitor(String name, ExecutorService pool) {
        // A null name or pool is ignored without any error.
        if (name == null || pool == null) {
            return;
        }
        POOLS.put(name, pool);
        startIfNecessary();
    }

    private static void startIfNecessary() {
        if (scheduler != null) {
            return;
        }
        // Double-checked: the second check under the class lock stops two first callers from each
        // starting a scheduler.
        synchronized (ThreadPoolMonitorUtils.class) {
            if (scheduler != null) {
                return;
            }
            // A single daemon thread, so reports never overlap and the monitor never keeps the JVM
            // alive.
            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "threadPoolMonitor");
                thread.setDaemon(true);
                return thread;
            });
            // The first report comes one period (60 s) after the first registration.
            service.scheduleAtFixedRate(ThreadPoolMonitorUtils::report, PERIOD_SECONDS, PERIOD_SECONDS,
                    TimeUnit.SECONDS);
            // Published only after scheduling, so no caller sees a half-built scheduler.
            scheduler = service;
        }
    }

    private static void report() {
        try {
            // Terminated pools are removed, so they stop being logged and are no longer referenced
            // from here.
            POOLS.entrySet().removeIf(entry -> entry.getValue().isTerminated());
            POOLS.forEach((name, pool) -> {
                // Only ThreadPoolExecutor exposes sizes and counts; any other pool logs just its
                // shutdown flag.
                if (pool instanceof ThreadPoolExecutor) {
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) pool;
                    log.info("threadPool:{}, core:{}, max:{}, poolSize:{}, active:{}, largest:{}, queue:{}, "
                                    + "remainingCapacity:{}, taskCount:{}, completed:{}, shutdown:{}",
                            name, executor.getCorePoolSize(), executor.getMaximumPoolSize(), executor.getPoolSize(),
                            executor.getActiveCount(), executor.getLargestPoolSize(), executor.getQueue().size(),
                            executor.getQueue().remainingCapacity(), executor.getTaskCount(),
                            executor.getCompletedTaskCount(), executor.isShutdown());
                } else {
                    log.info("threadPool:{}, shutdown:{}", name, pool.isShutdown());
                }
            });
        } catch (Exception e) {
            // Caught here because an exception escaping a fixed-rate task cancels all of its later
            // runs.
            log.error("thread pool monitor error", e);
        }
    }
}
