/*
 * Stand-in for Firebase JobDispatcher's GooglePlayDriver (the library is not served here, and the
 * Google Play scheduler behind it can't be had). This driver really runs the jobs on this device:
 * each Job waits on a main-looper Handler until its trigger's window starts (at once for
 * Trigger.NOW), then its JobService is started with
 *   Intent(context, service).setAction(ACTION_EXECUTE).putExtra(EXTRA_TAG, tag).
 * A run whose service calls jobFinished(params, true) is run again after the job's RetryStrategy
 * backoff. Jobs are kept in memory, shared by every driver in the process; constraints are
 * treated as met.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GooglePlayDriver implements Driver {

    private static final String TAG = "FJD.GooglePlayDriver";

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    public static final String EXTRA_TAG = "tag";

    private static Handler sHandler;
    /** Runs waiting for their time, by tag: at most one per tag. */
    private static final Map<String, Runnable> sPendingRuns = new HashMap<>();
    private static final Map<String, JobInvocation> sPendingInvocations = new HashMap<>();
    /** Runs whose service was started but has not picked them up yet, by tag. */
    private static final Map<String, JobInvocation> sDelivered = new HashMap<>();
    /** Runs handed to onStartJob and not finished yet. */
    private static final Set<JobInvocation> sRunning = new HashSet<>();

    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public int schedule(Job job) {
        long delayMillis = 0;
        if (job.getTrigger() instanceof JobTrigger.ExecutionWindowTrigger) {
            delayMillis = ((JobTrigger.ExecutionWindowTrigger) job.getTrigger()).getWindowStart() * 1000L;
        }
        post(mContext, new JobInvocation(job, 0), delayMillis, job.shouldReplaceCurrent());
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    /**
     * Drops the waiting run with this tag, and any retry of a run in progress with this tag. A run
     * already in progress is left to finish.
     */
    @Override
    public int cancel(String tag) {
        synchronized (GooglePlayDriver.class) {
            Runnable pending = sPendingRuns.remove(tag);
            if (pending != null) {
                handler().removeCallbacks(pending);
            }
            sPendingInvocations.remove(tag);
            sDelivered.remove(tag);
            for (JobInvocation invocation : sRunning) {
                if (invocation.getTag().equals(tag)) {
                    invocation.cancelled = true;
                }
            }
        }
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    private static synchronized Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    /**
     * Queues a run. A waiting run with the same tag is replaced when replaceCurrent is true, and
     * kept (the new one dropped) otherwise.
     */
    private static void post(final Context context, final JobInvocation invocation, long delayMillis,
                             boolean replaceCurrent) {
        final String tag = invocation.getTag();
        synchronized (GooglePlayDriver.class) {
            Runnable existing = sPendingRuns.get(tag);
            if (existing != null) {
                if (!replaceCurrent) {
                    Log.d(TAG, "Job " + tag + " already scheduled, keeping it");
                    return;
                }
                handler().removeCallbacks(existing);
            }
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    start(context, invocation);
                }
            };
            sPendingRuns.put(tag, run);
            sPendingInvocations.put(tag, invocation);
            handler().postDelayed(run, delayMillis);
        }
        Log.d(TAG, "Job " + tag + " scheduled in " + delayMillis + " ms");
    }

    private static void start(Context context, JobInvocation invocation) {
        String tag = invocation.getTag();
        synchronized (GooglePlayDriver.class) {
            if (sPendingInvocations.get(tag) != invocation) {
                return;
            }
            sPendingRuns.remove(tag);
            sPendingInvocations.remove(tag);
            sDelivered.put(tag, invocation);
        }
        Log.d(TAG, "Starting job " + tag);
        context.startService(new Intent(context, invocation.job.getService())
                .setAction(ACTION_EXECUTE)
                .putExtra(EXTRA_TAG, tag));
    }

    /**
     * Called by JobService when its service is started for a run: the run with this tag, now in
     * progress, or null if it was cancelled meanwhile.
     */
    static JobInvocation takeDelivered(String tag) {
        synchronized (GooglePlayDriver.class) {
            JobInvocation invocation = sDelivered.remove(tag);
            if (invocation != null) {
                sRunning.add(invocation);
            }
            return invocation;
        }
    }

    /**
     * Called by JobService when a run ends. Returns false if that run was not in progress.
     */
    static boolean finished(Context context, JobParameters params, boolean needsReschedule) {
        JobInvocation invocation;
        synchronized (GooglePlayDriver.class) {
            if (!(params instanceof JobInvocation) || !sRunning.remove(params)) {
                return false;
            }
            invocation = (JobInvocation) params;
        }
        if (needsReschedule && !invocation.cancelled) {
            Job job = invocation.job;
            long backoff = job.getRetryStrategy().getBackoffMillis(invocation.retries);
            // A run of this tag already waiting makes the retry needless.
            post(context.getApplicationContext(), new JobInvocation(job, invocation.retries + 1), backoff, false);
        }
        return true;
    }
}
