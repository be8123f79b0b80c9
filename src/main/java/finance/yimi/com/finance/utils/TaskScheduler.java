/*
 * Runs tasks now, after a delay or repeatedly on one static scheduled pool shared by all callers,
 * sized at ten threads per processor (for example 80 on an eight-core device).
 */
package finance.yimi.com.finance.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 多线程 任务调度器
 */
public class TaskScheduler {

    //获取cpu的核心数
    public static int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * 这是一个任务调度器
     * 它允许多个任务安排在给定的延迟后运行或定期执行。
     */
    private static ScheduledExecutorService executor = Executors
            .newScheduledThreadPool(CPU_COUNT * 10);


    /**
     * The returned Future is dropped, so a task's result or thrown exception never reaches the
     * caller.
     */
    public static void submit(Callable task) {
        executor.submit(task);
    }

    public static void submit(Runnable task) {
        executor.submit(task);
    }

    public static void scheduleAtFixedRate(Runnable command, int initialDelay,
                                           int delay, TimeUnit unit) {
        // delay is passed as the period between run starts: with 0 and 5 seconds, a run starts
        // every 5 s.
        executor.scheduleAtFixedRate(command, initialDelay, delay, unit);

    }

    public static void scheduleDelayed(Runnable task, int delay, TimeUnit unit) {
        executor.schedule(task, delay, unit);
    }

    @SuppressWarnings("unused")
    private void shutdownExecutor() {
        executor.shutdown();
    }

}
