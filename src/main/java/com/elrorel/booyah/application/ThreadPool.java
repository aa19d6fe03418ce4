package com.elrorel.booyah.application;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper class for a ScheduledExecutorService
 */
public class ThreadPool {
    /**
     * At most five jobs run at once, and further jobs wait in the queue.
     */
    private static final int POOL_SIZE = 5;
    /**
     * Shared by every instance. Each construction replaces it with a new pool of POOL_SIZE
     * threads.
     */
    private static volatile ScheduledExecutorService pool;

    ThreadPool() {
        pool = Executors.newScheduledThreadPool(POOL_SIZE);
    }

    void stop() {
        // After shutdown, the executor rejects further execute, schedule and submit calls.
        if (!pool.isShutdown()) pool.shutdown();
    }

    /**
     * Schedules to execute a runnable job on the pool
     *
     * @param runnable the job to execute
     */
    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    /**
     * Schedules to execute a runnable job on the pool after a given delay.
     *
     * @param runnable the job to execute
     * @param delay    the delay in milliseconds
     */
    public void execute(Runnable runnable, long delay) {
        execute(runnable, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules to execute a runnable job on the pool after a given delay.
     *
     * @param runnable the job to execute
     * @param delay    the delay
     * @param timeUnit the delay time unit
     */
    public void execute(Runnable runnable, long delay, TimeUnit timeUnit) {
        // Runs once after the delay and does not repeat.
        pool.schedule(runnable, delay, timeUnit);
    }

    /**
     * Schedules to execute a runnable job on the pool. Pass result to keep track of a running task.
     *
     * @param runnable a runnable object
     * @param result   a {@code T} result object
     * @param <T>      T result (for example void)
     * @return a Future object on a runnable job scheduled to execute
     */
    public <T> Future<T> submit(Runnable runnable, T result) {
        return pool.submit(runnable, result);
    }

    /**
     * Schedules to execute a callable job.
     *
     * @param callable a callable object
     * @param <T>      the result type of the callable
     * @return a Future object on a job scheduled to execute
     */
    public <T> Future<T> submit(Callable<T> callable) {
        return pool.submit(callable);
    }
}
