/*
 * Stand-in for Firebase JobDispatcher's JobService (the library is not served here). The app's
 * subclass is a started android.app.Service declared in the manifest; GooglePlayDriver starts it
 * with ACTION_EXECUTE and the job's tag. The run is handed to onStartJob on the main thread; it
 * ends when onStartJob returns false, or when jobFinished is called for it (from any thread).
 * The service stops itself once none of its runs is left in progress.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public abstract class JobService extends Service {

    private static final String TAG = "FJD.JobService";

    /** Runs of this service in progress; touched on the main thread only. */
    private final Set<JobParameters> mRunning = new HashSet<>();
    private int mLastStartId;

    /**
     * @return true if work goes on in the background and jobFinished will be called for it,
     * false if the job is done
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * @return true if the job should be retried
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        if (intent != null && GooglePlayDriver.ACTION_EXECUTE.equals(intent.getAction())) {
            JobInvocation invocation = GooglePlayDriver.takeDelivered(intent.getStringExtra(GooglePlayDriver.EXTRA_TAG));
            if (invocation != null) {
                mRunning.add(invocation);
                if (!onStartJob(invocation)) {
                    finish(invocation, false);
                }
            }
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Ends a run started by onStartJob. With needsReschedule true the job runs again after its
     * RetryStrategy backoff. A run that already ended (e.g. onStartJob returned false) is ignored.
     */
    public final void jobFinished(final JobParameters job, final boolean needsReschedule) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            finish(job, needsReschedule);
            stopIfIdle();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finish(job, needsReschedule);
                    stopIfIdle();
                }
            });
        }
    }

    private void finish(JobParameters job, boolean needsReschedule) {
        if (!mRunning.remove(job) || !GooglePlayDriver.finished(this, job, needsReschedule)) {
            Log.w(TAG, "jobFinished called for a job that is not running: " + job.getTag());
        }
    }

    private void stopIfIdle() {
        if (mRunning.isEmpty()) {
            stopSelf(mLastStartId);
        }
    }
}
