/*
 * Records named time segments in two index-aligned lists and logs them all in one line through the
 * logger the caller supplies. Starting a new segment ends a running one automatically. Nothing
 * here is synchronized, so one instance belongs to one thread at a time.
 */
package cn.mirevo.crm.common.utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * 分段计时器：start(任务名) / stop() 记录每段耗时，print() 把各段耗时写到调用方的日志里。
 * 未 stop 就 start 下一段时，上一段自动结束；enabled 为 false 时不记录也不打印。
 */
public class StopWatchDto {

    private final String id;
    private final boolean enabled;
    private final Logger logger;

    /**
     * Taken at construction; print() measures the total from here, so gaps between segments count
     * toward it.
     */
    private final long createTime;
    /**
     * taskNames and taskMillis grow together in stop(), so index i in both lists describes the
     * same segment.
     */
    private final List<String> taskNames = new ArrayList<>();
    private final List<Long> taskMillis = new ArrayList<>();

    /**
     * Null means no segment is running.
     */
    private String currentTaskName;
    private long currentStartTime;

    public StopWatchDto(String id, boolean enabled, Logger logger) {
        this.id = id;
        this.enabled = enabled;
        this.logger = logger;
        this.createTime = System.currentTimeMillis();
    }

    /**
     * 开始一段计时
     */
    public void start(String taskName) {
        if (!enabled) {
            return;
        }
        if (currentTaskName != null) {
            // e.g. start("query") at 0 ms followed by start("render") at 30 ms records query as 30
            // ms and leaves render running.
            stop();
        }
        currentTaskName = taskName;
        currentStartTime = System.currentTimeMillis();
    }

    /**
     * 结束当前这段计时；没有进行中的计时则忽略
     */
    public void stop() {
        // Calling stop() twice is harmless, because the second call finds no running segment.
        if (!enabled || currentTaskName == null) {
            return;
        }
        taskNames.add(currentTaskName);
        taskMillis.add(System.currentTimeMillis() - currentStartTime);
        currentTaskName = null;
    }

    /**
     * 打印各段耗时（进行中的一段按到现在为止的耗时打印）
     */
    public void print() {
        // A null logger switches printing off without affecting recording.
        if (!enabled || logger == null) {
            return;
        }
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("StopWatch '").append(id).append("': total ").append(now - createTime).append(" ms");
        for (int i = 0; i < taskNames.size(); i++) {
            sb.append("; ").append(taskNames.get(i)).append(" ").append(taskMillis.get(i)).append(" ms");
        }
        if (currentTaskName != null) {
            // A running segment is shown with its time so far but is not added to the lists.
            sb.append("; ").append(currentTaskName).append(" ").append(now - currentStartTime).append(" ms (running)");
        }
        logger.info(sb.toString());
    }

    @Override
    public String toString() {
        return "StopWatchDto(" + id + ")";
    }
}
