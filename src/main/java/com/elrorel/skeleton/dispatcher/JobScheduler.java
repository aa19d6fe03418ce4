/*
 * Schedules the two one-shot Firebase JobDispatcher jobs that run EventReportSenderService, tagged
 * with the "new" or "failed" status they will send. Each method cancels any job with the same tag
 * before scheduling, so at most one job per tag is queued.
 */
package com.elrorel.skeleton.dispatcher;

import android.content.Context;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class JobScheduler {

    /**
     * Seconds: a job scheduled with this value runs within a 60 to 90 second window.
     */
    public static final int SCHEDULE_LATER = 60;
    /**
     * Zero is the only value treated as immediate; any other value becomes an execution window.
     */
    public static final int SCHEDULE_NOW = 0;
    private static final int SCHEDULE_WINDOW_DIFF = 30;

    private FirebaseJobDispatcher mJobDispatcher;

    public JobScheduler(Context context) {
        mJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
    }

    /**
     * Cancels any scheduled failed events job and schedules a new one to run immediately
     */
    public void scheduleFailedEventsSending() {
        // Failed batches run at once, but only on an unmetered network, and use exponential
        // backoff when the service asks for a retry.
        Job.Builder job = mJobDispatcher.newJobBuilder().
                setTag(ReportTableContract.FAILED_EVENT).
                setRecurring(false).
                setLifetime(Lifetime.FOREVER).
                setService(EventReportSenderService.class).
                setReplaceCurrent(true).
                setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL).
                setTrigger(Trigger.NOW).
                setConstraints(
                        // only run on an unmetered network
                        Constraint.ON_UNMETERED_NETWORK
        );
        mJobDispatcher.cancel(ReportTableContract.FAILED_EVENT);
        mJobDispatcher.schedule(job.build());
    }

    /**
     * Takes a delay in seconds; 60 gives a window from 60 to 90 seconds, and 0 uses Trigger.NOW.
     */
    public void scheduleNewEventsSending(int scheduleTime) {
        Job.Builder job = mJobDispatcher.newJobBuilder().
                setTag(ReportTableContract.NEW_EVENT).
                setRecurring(false).
                setLifetime(Lifetime.FOREVER).
                setService(EventReportSenderService.class).
                setReplaceCurrent(true);
        if (scheduleTime == SCHEDULE_NOW) {
            job.setTrigger(Trigger.NOW);
        } else {
            job.setTrigger(Trigger.executionWindow(scheduleTime, scheduleTime + SCHEDULE_WINDOW_DIFF));
        }
        // Cancelling first means a new schedule always replaces a queued new-events job instead of
        // adding a second one.
        mJobDispatcher.cancel(ReportTableContract.NEW_EVENT);
        mJobDispatcher.schedule(job.build());
    }
}
