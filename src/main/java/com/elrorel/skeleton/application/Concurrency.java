/*
 * Runs work either on a pool of five scheduler threads or on the thread of the looper passed at
 * construction, which the application sets to its main looper. Callers pick the target: execute
 * and submit go to the pool, while executeOnMainThread goes through the Handler. After stop, the
 * pool accepts no new tasks and rejects them with RejectedExecutionException.
 */
package com.elrorel.skeleton.application;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Handle the background and foreground threading demands of the application.
 *
 */
public class Concurrency {
    private volatile ScheduledExecutorService mPool;
    private static final int POOL_SIZE = 5;
    private Handler mMainHandler;

    Concurrency(Looper mainLooper) {
        // Built once here; stop is the only other place that changes the pool's state.
        mPool = Executors.newScheduledThreadPool(POOL_SIZE);
        mMainHandler = new Handler(mainLooper);
    }
    void stop() {
        if(!mPool.isShutdown()) {
            // Tasks already queued or scheduled still run; only new submissions are refused.
            mPool.shutdown();
        }
    }
    public boolean isOnMainThread() {
        // A pool thread has no looper, so Looper.myLooper() returns null and the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
    public void execute(Runnable runnable) {
        mPool.execute(runnable);
    }
    public void execute(Runnable runnable, long delay) {
        execute(runnable, delay, TimeUnit.MILLISECONDS);
    }
    public void execute(Runnable runnable,long delay, TimeUnit timeUnit) {
        mPool.schedule(runnable, delay, timeUnit);
    }
    public <T> Future<T> submit(Runnable task, T returnValue) {
        return mPool.submit(task, returnValue);
    }
    public <T> Future<T> submit(Callable<T> task) {
        return mPool.submit(task);
    }
    public void executeOnMainThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }
    public void executeOnMainThread(Runnable runnable,long delayInMillis) {
        mMainHandler.postDelayed(runnable, delayInMillis);
    }
    public void cancelRunOnMainThread(Runnable runnable) {
        // Removes only pending posts of this exact Runnable instance, so cancelling needs the same
        // object that was posted.
        mMainHandler.removeCallbacks(runnable);
    }


}
